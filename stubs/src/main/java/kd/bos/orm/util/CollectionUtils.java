/* Stand-in of the host platform's collection checks. */
package kd.bos.orm.util;

/** The same checks as kd.bos.util.CollectionUtils. */
public class CollectionUtils extends kd.bos.util.CollectionUtils {
}
