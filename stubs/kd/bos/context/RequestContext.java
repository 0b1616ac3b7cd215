// Stand-in for the Kingdee Cosmic platform: the current user, org and account of the request (set by the start).
package kd.bos.context;

public class RequestContext {
    /**
     * One context serves every thread in this stub; the platform binds each request's context to
     * its thread.
     */
    private static volatile RequestContext current = new RequestContext();

    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "administrator";
    private String accountId = "cal";

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext ctx) {
        current = ctx;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAccountId() {
        return accountId;
    }

    public String getTraceId() {
        return Long.toHexString(Thread.currentThread().getId());
    }
}
