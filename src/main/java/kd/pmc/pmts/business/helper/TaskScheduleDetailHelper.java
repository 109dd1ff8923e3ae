/*
 * Looks up the id of the pmts_taskschedule_detail record that matches both the calculation log and
 * the project carried by a PmtsTaskRunTimeInfo.
 */
package kd.pmc.pmts.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskRunTimeInfo;

/**
 * 排程计算明细查询。
 */
public class TaskScheduleDetailHelper {

    /** 该计算日志、该项目的计算明细 id；没有时为 0。 */
    public static long getDetailid(PmtsTaskRunTimeInfo info) {
        DynamicObject detail = QueryServiceHelper.queryOne("pmts_taskschedule_detail", "id",
                new QFilter[] {new QFilter("calclog", "=", info.getCalcLogId()), new QFilter("project", "=", info.getProjectId())});
        // When no detail matches, the result is 0, so callers must read 0 as "no detail" and not
        // as a record id.
        return detail == null ? 0L : detail.getLong("id");
    }
}
