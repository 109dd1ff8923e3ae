package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目团队成员工具类
 */
public class PmtsProjectTeamUtils {
    /** The users of the project's team entry, each once; empty when the project has no team. */
    public static List<Long> getPersonByProject(long projectId) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project", "team.user as user",
                new QFilter("id", "=", projectId).toArray())) {
            long user = row.getLong("user");
            if (user != 0L && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }
}
