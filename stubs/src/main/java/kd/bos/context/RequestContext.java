// Stand-in for the platform's request context: the current user and org, set by the run file.
package kd.bos.context;

import java.util.Date;

public class RequestContext {
    private static RequestContext current = new RequestContext();
    private long userId = 1L;
    private long orgId = 100L;
    private String userName = "user";
    private Date now;

    public static RequestContext get() {
        return current;
    }

    /** Starts a new context (stand-in: one per run). */
    public static RequestContext reset() {
        current = new RequestContext();
        return current;
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public void setCurrUserId(long userId) {
        this.userId = userId;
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

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getTenantId() {
        return "tenant";
    }

    public String getTraceId() {
        return "trace";
    }

    /** The fixed time of the run, or null for the machine clock. */
    public Date getNow() {
        return now;
    }

    public void setNow(Date now) {
        this.now = now;
    }
}
