// Stand-in for the host platform's RequestContext: the signed-in user and organisation of this
// JVM (set by kd.bos.host.Host; no sign-in service).
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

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

    /** The name of the current user as stored in bos_user (empty when the user is not stored). */
    public String getUserName() {
        DynamicObject user = Store.get().load("bos_user", userId);
        return user == null ? "" : user.getString("name");
    }

    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.get();
    }

    public long getOrgId() {
        return orgId;
    }
}
