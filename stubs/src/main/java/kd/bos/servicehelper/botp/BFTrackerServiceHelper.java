/* Stand-in of the host platform's conversion link tracker: answers from the links the stand-in push stored. */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import kd.bos.stub.Botp;

public class BFTrackerServiceHelper {

    public static Map<String, HashSet<Long>> findTargetBills(String entityName, Long[] ids) {
        return Botp.linked(entityName, new HashSet<>(Arrays.asList(ids)), true);
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entityName, Long[] ids) {
        return Botp.linked(entityName, new HashSet<>(Arrays.asList(ids)), false);
    }
}
