package kd.pmc.pmts.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The members of a project's team (the users of the project's {@code team} entry).
 */
public class PmtsProjectTeamUtils {
    private PmtsProjectTeamUtils() {
    }

    /**
     * The ids of the users in the project's team, each once; an empty list when the team has no
     * member. Null (no restriction) when there is no such project.
     */
    public static List<Long> getPersonByProject(long projectId) {
        if (!QueryServiceHelper.exists("pmpd_project", projectId)) {
            return null;
        }
        List<Long> users = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project", "team.user",
                new QFilter[] {new QFilter("id", "=", projectId)})) {
            long user = row.getLong("team.user");
            if (user != 0L && !users.contains(user)) {
                users.add(user);
            }
        }
        return users;
    }
}
