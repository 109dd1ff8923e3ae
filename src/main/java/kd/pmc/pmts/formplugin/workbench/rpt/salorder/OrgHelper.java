/*
 * Gets the ids of the organizations a user may access for an entity under an organization view
 * type, and supplies the sales view type code. For view type 05 it also collects the org of every
 * im_invstart record whose startstatus is B.
 */
package kd.pmc.pmts.formplugin.workbench.rpt.salorder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.bos.util.CollectionUtils;

public class OrgHelper {
	public static List<Long> getHasPermissionOrg(String entityName, String orgViewType) {
		List<Map<String, String>> hasPermissionOrgs = null;

		hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(entityName, orgViewType);

		// Returns null rather than an empty list when no permitted organizations are found.
		if (CollectionUtils.isEmpty(hasPermissionOrgs))
			return null;

		Map<Object, DynamicObject> tempInvStart = null;
		ArrayList<Long> orgIDs = new ArrayList();
		if (("05").equals(orgViewType)) {

			final QFilter qFilter = new QFilter("startstatus", "=", "B");
			tempInvStart = BusinessDataServiceHelper.loadFromCache("im_invstart", new QFilter[] { qFilter });
			try (DataSet ds = QueryServiceHelper.queryDataSet("querystart", "im_invstart", "id,org,startdate",
					new QFilter[] { qFilter }, null)) {
				for (Row d : ds) {
					orgIDs.add(d.getLong("org"));
				}
			}

		}
		List orgs = new ArrayList();

        for (Map<String, String> tempOrg : hasPermissionOrgs) {

            // Ids arrive as strings under the key id and are parsed with Long.valueOf, so a
            // missing or non-numeric id throws NumberFormatException.
            Long tempOrgId = Long.valueOf(tempOrg.get("id"));
            if ((tempInvStart != null) && (orgIDs != null) && (orgIDs.size() >= 1) && (!orgIDs.contains(tempOrgId))) {
                continue;
            }

            orgs.add(tempOrgId);
        }
		return orgs;
	}

	/**
	 * 获取销售组织类型
	 *
	 * @return viewType
	 */
	public static String getFisSaleViewType() {
		return OrgViewTypeEnum.IS_SALE.getViewType();
	}
}
