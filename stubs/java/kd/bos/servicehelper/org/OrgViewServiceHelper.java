// Stand-in for the host platform's OrgViewServiceHelper: a user's chat open id is the bos_user
// field useropenid.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class OrgViewServiceHelper {
    /** The open ids of the stored users among the given ids, in their order (blank when unset). */
    public static List<String> getOpenIdByUserId(List<Long> userIds) {
        List<String> openIds = new ArrayList<>();
        for (Long id : userIds) {
            DynamicObject user = Store.get().load("bos_user", id);
            if (user != null) {
                openIds.add(user.getString("useropenid"));
            }
        }
        return openIds;
    }
}
