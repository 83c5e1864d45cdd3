/* Stand-in of the host platform's string check. */
package kd.bos.ksql.util;

import kd.bos.dataentity.utils.StringUtils;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return StringUtils.isBlank(s);
    }
}
