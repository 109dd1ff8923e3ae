// Stand-in for the Gantt module's GanttCommandUtils: the Gantt list is to open with its default
// display scheme (no scheme service here: the show parameter is marked "dealDefaultScheme").
package kd.bd.mpdm.common.gantt.util;

import kd.bos.list.ListShowParameter;

public class GanttCommandUtils {
    public static void openGanttDealDefaultScheme(ListShowParameter parameter) {
        parameter.setCustomParam("dealDefaultScheme", "true");
    }
}
