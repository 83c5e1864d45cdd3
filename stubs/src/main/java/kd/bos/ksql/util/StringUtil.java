/* Stand-in of the host platform's string check. */
package kd.bos.ksql.util;

public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
