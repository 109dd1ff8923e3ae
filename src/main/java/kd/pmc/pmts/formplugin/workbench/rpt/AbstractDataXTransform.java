/*
 * Base of the report data transforms: keeps the report context the engine creates the transform
 * with; each transform says which big-table columns it needs and reshapes the big table.
 */
package kd.pmc.pmts.formplugin.workbench.rpt;

import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;

public abstract class AbstractDataXTransform implements IDataXTransform {

    protected final ReportDataCtx ctx;

    protected AbstractDataXTransform(ReportDataCtx ctx) {
        this.ctx = ctx;
    }
}
