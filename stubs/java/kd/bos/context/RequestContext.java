// Stand-in for the host platform's RequestContext: the signed-in user and organisation of this
// JVM (set by kd.bos.host.Host; no sign-in service).
package kd.bos.context;

public class RequestContext {
    private static RequestContext current = new RequestContext(1L, 100000L);

    private final long userId;
    private final long orgId;

    public RequestContext(long userId, long orgId) {
        this.userId = userId;
        this.orgId = orgId;
    }

    public static RequestContext get() {
        return current;
    }

    public static void set(RequestContext context) {
        current = context;
    }

    public long getCurrUserId() {
        return userId;
    }

    public long getOrgId() {
        return orgId;
    }
}
