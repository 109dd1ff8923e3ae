/*
 * Loads every task of the project and the detail record for this run, then places tasks in
 * dependency order: a task is taken once every predecessor that belongs to this project has been
 * placed. Each placed task starts no earlier than the latest of the data date and its
 * predecessors' ends. It keeps its length either as elapsed time or, with a project calendar, as
 * working days. Its new dates are appended to the detail's entries. Tasks and detail are saved
 * only after the loop ends, so a dependency cycle leaves nothing saved.
 */
package kd.pmc.pmts.business.task.taskschedule.schedule.steps;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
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
    /**
     * Delay type value that switches task lengths from elapsed time to the project calendar's
     * working days.
     */
    private static final String WORK_CALENDAR = "2";

    @Override
    public void execute(RequestContext ctx, Map<String, Object> params) {
        // The parameter object must be stored under "params"; a missing one fails when the project
        // id is read.
        PmtsTaskScheduleParamter param = (PmtsTaskScheduleParamter) params.get("params");
        long projectId = param.getProjectid();
        Date dataDate = new Date(param.getDatatime());
        // The calendar is looked up once per run. Null means elapsed time, either because of the
        // delay type or because the project has no calendar.
        WorkCalendar calendar = WORK_CALENDAR.equals(param.getDelaytype()) ? WorkCalendar.of(projectId, param.getOrgid()) : null;
        DynamicObject[] tasks = BusinessDataServiceHelper.load("pmts_task",
                "planstartdate,planenddate,prepositiontaskentry.prepositiontask", new QFilter("projectnum", "=", projectId).toArray());
        // The detail may be absent; tasks are still rescheduled and saved, but no entries are
        // written.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle("pmts_taskschedule_detail", "entryentity",
                new QFilter[] {new QFilter("calclog", "=", param.getCallogid()), new QFilter("project", "=", projectId)});
        // New end date of each placed task, keyed by id. It serves both as the set of done tasks
        // and as the source of predecessor end dates.
        Map<Long, Date> ends = new HashMap<>();
        List<DynamicObject> remaining = new ArrayList<>(java.util.Arrays.asList(tasks));
        // Ids of this project's tasks; a predecessor outside this set never blocks a task.
        Set<Long> ids = new HashSet<>();
        for (DynamicObject task : tasks) {
            ids.add(task.getLong("id"));
        }
        while (!remaining.isEmpty()) {
            DynamicObject next = null;
            // Each pass takes the first ready task in load order, so every placement rescans the
            // remaining list.
            for (DynamicObject task : remaining) {
                if (predecessorsDone(task, ids, ends)) {
                    next = task;
                    break;
                }
            }
            // If tasks remain but none is ready, the remaining tasks depend on each other in a
            // loop.
            if (next == null) {
                throw new IllegalStateException("项目任务的前置关系有循环。");
            }
            remaining.remove(next);
            schedule(next, earliestStart(next, dataDate, ends), calendar);
            // The end is recorded even when schedule left a task untouched because a date was
            // null. This keeps successors from blocking, and a null end then adds no constraint on
            // them.
            ends.put(next.getLong("id"), next.getDate("planenddate"));
            // Tasks without a start date get no detail row.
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
            // Only this project's tasks that have not been placed yet count as unfinished
            // predecessors.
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
            // A placed predecessor gives its new end. A predecessor not in ends, which is one
            // outside this project, gives its stored planenddate.
            Date end = pre == null ? null : ends.containsKey(pre.getLong("id")) ? ends.get(pre.getLong("id")) : pre.getDate("planenddate");
            // Example: with a data date of day 1 and predecessors ending on day 3 and day 5, the
            // earliest start is day 5 at that predecessor's end time.
            if (end != null && end.after(earliest)) {
                earliest = end;
            }
        }
        return earliest;
    }

    private static void schedule(DynamicObject task, Date earliest, WorkCalendar calendar) {
        Date start = task.getDate("planstartdate");
        Date end = task.getDate("planenddate");
        if (start == null || end == null) {
            return;
        }
        // A task that already starts at or after the earliest date keeps its start; tasks only
        // move later, never earlier.
        Date newStart = start.before(earliest) ? earliest : start;
        Date newEnd;
        if (calendar == null) {
            // Elapsed-time mode keeps the length to the millisecond. A task running from day 1
            // 08:00 to day 3 17:00 that is moved to day 5 08:00 ends on day 7 17:00.
            newEnd = new Date(newStart.getTime() + end.getTime() - start.getTime());
        } else {
            int workDays = 0;
            // Counts the working days of the original span by calendar date, including both end
            // days and ignoring the time of day.
            for (Date d = day(start); !d.after(day(end)); d = plusDays(d, 1)) {
                workDays += calendar.isOff(d) ? 0 : 1;
            }
            // The new start is cut to midnight and pushed to the first working day, so calendar
            // mode drops the time of day.
            newStart = calendar.nextWorkDay(day(newStart));
            newEnd = newStart;
            // Each further working day steps to the next working day after the previous end. With
            // 3 working days, a Friday start and Saturday and Sunday off, the end falls on
            // Tuesday. With 0 or 1 working days the end equals the start.
            for (int i = 1; i < workDays; i++) {
                newEnd = calendar.nextWorkDay(plusDays(newEnd, 1));
            }
        }
        task.set("planstartdate", newStart);
        task.set("planenddate", newEnd);
    }

    /** 项目的工作日历（CalendarHelper 的日期类型 "3"、"4" 为非工作日）。 */
    private static final class WorkCalendar {
        private final Long orgId;
        private final Long calendarId;
        /** 已查过的日期：每天只向 CalendarHelper 问一次。 */
        private final Map<Date, Boolean> offByDay = new HashMap<>();

        private WorkCalendar(Long orgId, Long calendarId) {
            this.orgId = orgId;
            this.calendarId = calendarId;
        }

        /** 项目无日历时为 null，按自然日。 */
        static WorkCalendar of(long projectId, long orgId) {
            // Loads only the project's pjcale field. A missing project or an empty calendar gives
            // null, and the run then uses elapsed time.
            DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "pmpd_project", "pjcale");
            DynamicObject calendar = project == null ? null : project.getDynamicObject("pjcale");
            return calendar == null ? null : new WorkCalendar(orgId, (Long) calendar.getPkValue());
        }

        boolean isOff(Date day) {
            return offByDay.computeIfAbsent(day, d -> {
                String type = CalendarHelper.getWorkDateType(orgId, "A", "C", calendarId, d);
                // Any other type, including null, counts as a working day.
                return "3".equals(type) || "4".equals(type);
            });
        }

        Date nextWorkDay(Date day) {
            Date d = day;
            // Returns the given day itself when it is a working day.
            while (isOff(d)) {
                d = plusDays(d, 1);
            }
            return d;
        }
    }

    /**
     * Cuts the time to midnight in the default time zone, so days compare and cache by calendar
     * date.
     */
    private static Date day(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    /**
     * Adds calendar days and keeps the time of day, so midnight inputs stay at midnight.
     */
    private static Date plusDays(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }
}
