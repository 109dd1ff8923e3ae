/*
 * Carries the settings of a schedule calculation as a serializable object handed to the task
 * executor under the "params" key. The executor reads the project id, data date, organisation,
 * delay type and calculation log id from it.
 */
package kd.pmc.pmts.business.task.taskschedule.model;

import java.io.Serializable;

/**
 * 排程计算参数：随实时调度任务传给排程执行器（参数键 "params"）。
 */
public class PmtsTaskScheduleParamter implements Serializable {
    /**
     * A fixed serial version id means the class's computed default is not used when the task's
     * parameters are deserialized.
     */
    private static final long serialVersionUID = 1L;

    /** 数据日期（毫秒）。 */
    private long datatime;
    /** 计划方案 id。 */
    private long planparam;
    /** 按小时计算。 */
    private boolean calbyhour;
    /**
     * Project whose tasks are rescheduled; the executor loads pmts_task rows whose projectnum
     * equals this id.
     */
    private long projectid;
    /**
     * Organisation passed to the working-day lookup of the project calendar when the delay type is
     * "2".
     */
    private long orgid;
    /** 延误检查方式（方案 calendargroup）："2" 按项目日历的工作日。 */
    private String delaytype;
    private String logictype;
    private boolean isusehopetime;
    private String crossgroup;
    private long startTime;
    /**
     * Boxed and possibly null; the executor passes it directly into its filter on calclog when it
     * looks up the detail record.
     */
    private Long callogid;
    private long planTypeid;

    /**
     * Epoch milliseconds; the executor turns this into the date that no task may start before.
     */
    public long getDatatime() {
        return datatime;
    }

    public void setDatatime(long datatime) {
        this.datatime = datatime;
    }

    public void setPlanparam(long planparam) {
        this.planparam = planparam;
    }

    public void setCalbyhour(boolean calbyhour) {
        this.calbyhour = calbyhour;
    }

    public long getProjectid() {
        return projectid;
    }

    public void setProjectid(long projectid) {
        this.projectid = projectid;
    }

    public long getOrgid() {
        return orgid;
    }

    public void setOrgid(long orgid) {
        this.orgid = orgid;
    }

    public String getDelaytype() {
        return delaytype;
    }

    public void setDelaytype(String delaytype) {
        this.delaytype = delaytype;
    }

    public void setLogictype(String logictype) {
        this.logictype = logictype;
    }

    public void setIsusehopetime(boolean isusehopetime) {
        this.isusehopetime = isusehopetime;
    }

    public void setCrossgroup(String crossgroup) {
        this.crossgroup = crossgroup;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public Long getCallogid() {
        return callogid;
    }

    public void setCallogid(Long callogid) {
        this.callogid = callogid;
    }

    public void setPlanTypeid(long planTypeid) {
        this.planTypeid = planTypeid;
    }
}
