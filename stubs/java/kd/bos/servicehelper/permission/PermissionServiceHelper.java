// Stand-in for the host platform's permission service: the current user may do everything, in
// every org, unless a test limits the user's orgs (limitOrgs) or revokes an item (revoke).
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static List<Long> limitedOrgs;
    private static final java.util.Set<String> revoked = new java.util.HashSet<>();

    /** Takes a permission item of a form from the current user (a test's denied path). */
    public static void revoke(String entityNumber, String permItemId) {
        revoked.add(entityNumber + "/" + permItemId);
    }

    /** Gives back every revoked permission item and every org. */
    public static void grantAll() {
        revoked.clear();
        limitedOrgs = null;
    }

    /** Whether the user has the permission item on the form of the app: yes, unless a test revoked it. */
    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return !revoked.contains(entityNumber + "/" + permItemId);
    }

    /** Limits the orgs of every permission item to these (null: all orgs again). */
    public static void limitOrgs(List<Long> orgIds) {
        limitedOrgs = orgIds;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, Long appId, String formId, String permItemId) {
        return new HasPermOrgResult(limitedOrgs == null, limitedOrgs);
    }
}
