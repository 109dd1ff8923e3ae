/*
 * Reads the WBS nodes of a project that plan revenue is broken down on: every pmts_wbs of the
 * project, flat, in number order.
 */
package kd.pmc.pmts.business.planrevenue;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class WbsQueryService {
    /** Rows with id, number and name; empty when the project has no WBS. */
    public List<DynamicObject> queryBillableWbs(Object projectId) {
        return new ArrayList<>(QueryServiceHelper.query("pmts_wbs", "id, number, name",
                new QFilter[] {new QFilter("projectnum", "=", projectId)}, "number"));
    }
}
