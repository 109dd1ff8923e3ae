// Stand-in for the report engine's IReportDataHandle: a report data plug-in.
package kd.bplat.scmc.report.core.tpl;

import java.util.Set;

import kd.bplat.scmc.report.core.ReportDataCtx;

public interface IReportDataHandle {
    /** Adjusts the columns of the report's big table. */
    void handleBigtableCols(Set<String> bigTableCols, ReportDataCtx ctx);
}
