// Stands in for the ERP platform's request context: one per thread, a default user when none was set.
package kd.bos.context;

import java.util.UUID;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private long userId = 1L;
    private String userName = "admin";
    private String traceId = UUID.randomUUID().toString();
    private String requestId = UUID.randomUUID().toString();
    private Object lang = "zh_CN";

    /** The current thread's context; a default one (user 1, "admin") is created when none was set. */
    public static RequestContext get() {
        RequestContext rc = CURRENT.get();
        if (rc == null) {
            rc = new RequestContext();
            CURRENT.set(rc);
        }
        return rc;
    }

    /** Stand-in only: installs the current thread's context (null drops it). */
    public static void set(RequestContext rc) {
        if (rc == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(rc);
        }
    }

    public String getUserId() {
        return String.valueOf(userId);
    }

    public long getCurrUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    /**
     * Returns the plain string "zh_CN" here, unlike the platform's RequestContext, whose getLang
     * returns a Lang value.
     */
    public Object getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }
}
