// Stand-in for the factory-model app's date utility.
package kd.mmc.fmm.common.util;

import java.util.Calendar;
import java.util.Date;

public class StringDateUtils {
    /** The date days calendar days later (earlier when negative). */
    public static Date getAfterXDaysData(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DATE, days);
        return c.getTime();
    }
}
