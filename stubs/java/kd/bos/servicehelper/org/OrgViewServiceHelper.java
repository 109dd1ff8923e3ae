// Stand-in for the host platform's OrgViewServiceHelper: the organisations of a view type that the
// current user may use (every one: no permission is revoked here), from bos_org; a user's chat open
// id is the bos_user field useropenid.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;

public class OrgViewServiceHelper {
    /** One map per organisation, its id as a string under "id". */
    public static List<Map<String, String>> getAllPermissionOrgs(String entityNumber, String viewType) {
        List<Map<String, String>> orgs = new ArrayList<>();
        for (OrgViewTypeEnum view : OrgViewTypeEnum.values()) {
            if (!view.getViewType().equals(viewType)) {
                continue;
            }
            for (DynamicObject org : QueryServiceHelper.query("bos_org", "id", new QFilter[] {new QFilter(view.getOrgFlag(), "=", true)})) {
                Map<String, String> map = new HashMap<>();
                map.put("id", org.getString("id"));
                orgs.add(map);
            }
        }
        return orgs;
    }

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
