package kd.bos.context;

/**
 * Stand-in for the platform's request context: the current user, set by the host.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();
    private long userId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
