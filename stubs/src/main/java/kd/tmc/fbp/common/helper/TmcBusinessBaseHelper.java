/* Stand-in of the treasury framework's id-list helper: ids joined by commas for an SQL "in (...)". */
package kd.tmc.fbp.common.helper;

import java.util.List;
import java.util.stream.Collectors;

public final class TmcBusinessBaseHelper {

    public static String idListToString(List<Long> ids) {
        return ids.stream().map(String::valueOf).collect(Collectors.joining(","));
    }
}
