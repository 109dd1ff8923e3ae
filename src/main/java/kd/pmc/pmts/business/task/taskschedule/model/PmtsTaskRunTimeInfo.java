/*
 * Holds the calculation log id and project id of one project's run within a schedule calculation.
 * Both are fixed at construction and cannot change.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

/**
 * 一次排程运算中一个项目的运行信息：计算日志 id 与项目 id。
 */
public class PmtsTaskRunTimeInfo {
    private final long calcLogId;
    private final long projectId;

    public PmtsTaskRunTimeInfo(long calcLogId, long projectId) {
        this.calcLogId = calcLogId;
        this.projectId = projectId;
    }

    public long getCalcLogId() {
        return calcLogId;
    }

    public long getProjectId() {
        return projectId;
    }
}
