/*
 * Stand-in of the host platform's request context: the current user, tenant and account of the one
 * in-memory session, as the runner's data file gives them ("$context"); unset ones are 0 / null.
 */
package kd.bos.context;

public class RequestContext {

    private static volatile RequestContext current = new RequestContext();

    private long currUserId;
    private String userName;
    private String tenantId;
    private String accountId;

    public static RequestContext get() {
        return current;
    }

    /** Stand-in plumbing: the runner starts each run with the context of its data file. */
    public static void stubSet(long currUserId, String userName, String tenantId, String accountId) {
        RequestContext context = new RequestContext();
        context.currUserId = currUserId;
        context.userName = userName;
        context.tenantId = tenantId;
        context.accountId = accountId;
        current = context;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public String getTenantId() {
        return tenantId;
    }

    public String getAccountId() {
        return accountId;
    }
}
