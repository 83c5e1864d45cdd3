/* Stand-in of the host platform's permission constants. */
package kd.bos.permission.constant;

public class PermApiConst {

    /** Permission entry id of the security-administrator role under the three-role strategy. */
    public static final Long THREE_STRATEGY_3_SECURITY_ENTRYID = 3L;
}
