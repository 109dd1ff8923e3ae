package kd.pmc.pmrp.util;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 风险登记相关查询。
 */
public class RiskRegisterUtils {

    /** 项目团队（pmpd_project 的 team 分录）的成员用户 id。 */
    public static Set<Long> getUserForProjectTeam(Long projectId) {
        Set<Long> users = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project", "team.user as user",
                new QFilter("id", "=", projectId).toArray())) {
            long user = row.getLong("user");
            if (user != 0L) {
                users.add(user);
            }
        }
        return users;
    }
}
