// Stand-in for the manufacturing master data's calendar helper: day types of a work calendar
// (mpdm_calendar: startdate, enddate, dateentry rows of workdate and datetype; "1" work day,
// "2" half day, "3" and "4" days off). The org and the two factor codes pick no other calendar here.
package kd.bd.mpdm.common.calendar;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class CalendarHelper {
    /** The day type of the date in the calendar; null when the calendar has no such day. */
    public static String getWorkDateType(Long orgId, String execFactor, String orgFactor, Long calendarId, Date date) {
        DynamicObject day = day(calendarId, date);
        return day == null ? null : day.getString("datetype");
    }

    /** The first work day from the date on (the date itself when includeDate and it is one); null if none. */
    public static Date getFirstWorkDate(Long orgId, String execFactor, String orgFactor, Long calendarId, Date date, boolean includeDate) {
        DynamicObject calendar = calendarId == null ? null : Store.get().load("mpdm_calendar", calendarId);
        if (calendar == null || date == null) {
            return null;
        }
        LocalDate from = local(date);
        Date first = null;
        for (DynamicObject d : calendar.getDynamicObjectCollection("dateentry")) {
            LocalDate workDate = local(d.getDate("workdate"));
            boolean after = includeDate ? !workDate.isBefore(from) : workDate.isAfter(from);
            if (after && isWorkDay(d.getString("datetype")) && (first == null || d.getDate("workdate").before(first))) {
                first = new Date(d.getDate("workdate").getTime());
            }
        }
        return first;
    }

    /** {count, data:[{id, number, startdate, enddate, dateentry:[{workdate, datetype}]}]}, days limited to from..to. */
    public static JSONObject getCalendarData(Long orgId, String execFactor, String orgFactor, Long calendarId, Date from, Date to) {
        JSONArray data = new JSONArray();
        DynamicObject calendar = calendarId == null ? null : Store.get().load("mpdm_calendar", calendarId);
        if (calendar != null) {
            JSONObject cal = new JSONObject();
            cal.put("id", calendar.getPkValue());
            cal.put("number", calendar.getString("number"));
            cal.put("startdate", calendar.getDate("startdate"));
            cal.put("enddate", calendar.getDate("enddate"));
            JSONArray days = new JSONArray();
            for (DynamicObject d : calendar.getDynamicObjectCollection("dateentry")) {
                LocalDate workDate = local(d.getDate("workdate"));
                if ((from == null || !workDate.isBefore(local(from))) && (to == null || !workDate.isAfter(local(to)))) {
                    JSONObject day = new JSONObject();
                    day.put("workdate", d.getDate("workdate"));
                    day.put("datetype", d.getString("datetype"));
                    days.add(day);
                }
            }
            cal.put("dateentry", days);
            data.add(cal);
        }
        JSONObject result = new JSONObject();
        result.put("count", data.size());
        result.put("data", data);
        return result;
    }

    private static boolean isWorkDay(String dateType) {
        return !"3".equals(dateType) && !"4".equals(dateType);
    }

    private static DynamicObject day(Long calendarId, Date date) {
        DynamicObject calendar = calendarId == null ? null : Store.get().load("mpdm_calendar", calendarId);
        if (calendar == null || date == null) {
            return null;
        }
        for (DynamicObject d : calendar.getDynamicObjectCollection("dateentry")) {
            if (local(d.getDate("workdate")).equals(local(date))) {
                return d;
            }
        }
        return null;
    }

    private static LocalDate local(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
