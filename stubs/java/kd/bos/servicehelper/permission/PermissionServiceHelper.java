// Stand-in for the host platform's permission service: the current user may do everything, in
// every org, unless a test limits the user's orgs through limitOrgs.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {
    private static List<Long> limitedOrgs;

    /** Limits the orgs of every permission item to these (null: all orgs again). */
    public static void limitOrgs(List<Long> orgIds) {
        limitedOrgs = orgIds;
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, Long appId, String formId, String permItemId) {
        return new HasPermOrgResult(limitedOrgs == null, limitedOrgs);
    }
}
