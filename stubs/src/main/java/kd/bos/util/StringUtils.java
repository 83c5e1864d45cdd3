/* Stand-in of the host platform's string helpers. */
package kd.bos.util;

/** The same checks as kd.bos.dataentity.utils.StringUtils. */
public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
