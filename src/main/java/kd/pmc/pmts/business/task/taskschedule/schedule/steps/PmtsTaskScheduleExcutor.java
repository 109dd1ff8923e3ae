package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmc.pmts.business.task.taskschedule.model.PmtsTaskScheduleParamter;

/**
 * 项目任务排程执行器（实时调度任务）：自数据日期起重排一个项目的任务计划日期。
 * 任务不早于数据日期、也不早于其前置任务完成开始，保持原计划工期；
 * 方案的延误检查方式为 "2" 且项目有日历时，工期按项目日历的工作日计。
 * 结果记入本次运算该项目的计算明细（pmts_taskschedule_detail 的分录）。
 */
public class PmtsTaskScheduleExcutor extends AbstractTask {
    private static final String WORK_CALENDAR = "2";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        PmtsTaskScheduleParamter param = (PmtsTaskScheduleParamter) params.get("params");
        long projectId = param.getProjectid();
        Date dataDate = new Date(param.getDatatime());
        Set<Date> offDays = WORK_CALENDAR.equals(param.getDelaytype()) ? offDays(projectId) : null;
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task",
                "planstartdate,planenddate,prepositiontaskentry.prepositiontask", new QFilter("projectnum", "=", projectId).toArray());
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("pmts_taskschedule_detail", "entryentity",
                new QFilter[] {new QFilter("calclog", "=", param.getCallogid()), new QFilter("project", "=", projectId)});
        Map<Long, Date> ends = new HashMap<>();
        List<DynamicObject> remaining = new ArrayList<>(java.util.Arrays.asList(tasks));
        Set<Long> ids = new HashSet<>();
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("id"));
        }
        while (!remaining.isEmpty()) {
            DynamicObject next = null;
            for (DynamicObject task : remaining) {
                if (predecessorsDone(task, ids, ends)) {
                    next = task;
                    break;
                }
            }
            if (next == null) {
                throw new IllegalStateException("项目任务的前置关系有循环。");
            }
            remaining.remove(next);
            schedule(next, earliestStart(next, dataDate, ends), offDays);
            ends.put(next.getLong("id"), next.getDate("planenddate"));
            if (detail != null && next.getDate("planstartdate") != null) {
                DynamicObject row = detail.getDynamicObjectCollection("entryentity").addNew();
                row.set("task", next.getPkValue());
                row.set("planstartdate", next.getDate("planstartdate"));
                row.set("planenddate", next.getDate("planenddate"));
            }
        }
        SaveServiceHelper.save(tasks);
        if (detail != null) {
            SaveServiceHelper.save(new DynamicObject[] {detail});
        }
    }

    private static boolean predecessorsDone(DynamicObject task, Set<Long> ids, Map<Long, Date> ends) {
        for (DynamicObject row : task.getDynamicObjectCollection("prepositiontaskentry")) {
            long pre = row.getLong("prepositiontask");
            if (ids.contains(pre) && !ends.containsKey(pre)) {
                return false;
            }
        }
        return true;
    }

    /** 数据日期与各前置任务完成日期中最晚者。 */
    private static Date earliestStart(DynamicObject task, Date dataDate, Map<Long, Date> ends) {
        Date earliest = dataDate;
        for (DynamicObject row : task.getDynamicObjectCollection("prepositiontaskentry")) {
            DynamicObject pre = row.getDynamicObject("prepositiontask");
            Date end = pre == null ? null : ends.containsKey(pre.getLong("id")) ? ends.get(pre.getLong("id")) : pre.getDate("planenddate");
            if (end != null && end.after(earliest)) {
                earliest = end;
            }
        }
        return earliest;
    }

    private static void schedule(DynamicObject task, Date earliest, Set<Date> offDays) {
        Date start = task.getDate("planstartdate");
        Date end = task.getDate("planenddate");
        if (start == null || end == null) {
            return;
        }
        Date newStart = start.before(earliest) ? earliest : start;
        Date newEnd;
        if (offDays == null) {
            newEnd = new Date(newStart.getTime() + end.getTime() - start.getTime());
        } else {
            int workDays = 0;
            for (Date d = day(start); !d.after(day(end)); d = plusDays(d, 1)) {
                workDays += offDays.contains(d) ? 0 : 1;
            }
            newStart = nextWorkDay(day(newStart), offDays);
            newEnd = newStart;
            for (int i = 1; i < workDays; i++) {
                newEnd = nextWorkDay(plusDays(newEnd, 1), offDays);
            }
        }
        task.set("planstartdate", newStart);
        task.set("planenddate", newEnd);
    }

    /** 项目日历中的非工作日（日期类型 "3"、"4"）；项目无日历时为 null，按自然日。 */
    private static Set<Date> offDays(long projectId) {
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project", "pjcale");
        DynamicObject calendar = project == null ? null : project.getDynamicObject("pjcale");
        if (calendar == null) {
            return null;
        }
        Set<Date> days = new HashSet<>();
        DynamicObjectCollection rows = calendar.getDynamicObjectCollection("dateentry");
        for (DynamicObject row : rows) {
            if ("3".equals(row.getString("datetype")) || "4".equals(row.getString("datetype"))) {
                days.add(day(row.getDate("workdate")));
            }
        }
        return days;
    }

    private static Date nextWorkDay(Date day, Set<Date> offDays) {
        Date d = day;
        while (offDays.contains(d)) {
            d = plusDays(d, 1);
        }
        return d;
    }

    private static Date day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    private static Date plusDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }
}
