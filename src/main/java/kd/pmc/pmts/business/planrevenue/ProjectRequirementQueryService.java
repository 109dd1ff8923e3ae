/*
 * Reads the demand sources of a project (its demandsourceentry): the sales contracts (type A) and
 * sales orders (type B) the project delivers, one row per source.
 */
package kd.pmc.pmts.business.planrevenue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectRequirementQueryService {
    /**
     * Rows with demandsourcetype, demandsourcebillid, demandbillno and demandbillname, in entry
     * order; a source listed twice is returned once and entry rows without a bill are left out.
     */
    public List<DynamicObject> queryRequirementSources(Object projectId) {
        List<DynamicObject> sources = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project",
                "demandsourceentry.demandsourcetype as demandsourcetype, demandsourceentry.demandsourcebillid as demandsourcebillid, "
                        + "demandsourceentry.demandbillno as demandbillno, demandsourceentry.demandbillname as demandbillname",
                new QFilter[] {new QFilter("id", "=", projectId)}, "demandsourceentry.seq")) {
            long billId = row.getLong("demandsourcebillid");
            if (billId != 0 && seen.add(row.getString("demandsourcetype") + "_" + billId)) {
                sources.add(row);
            }
        }
        return sources;
    }
}
