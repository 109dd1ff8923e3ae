// Stand-in for the report engine's ReportDataCtx: the report being run, its configuration and the
// columns it shows.
package kd.bplat.scmc.report.core;

import java.util.Collection;

import kd.bplat.scmc.report.conf.ReportConf;

public class ReportDataCtx {
    private final String reportEntity;
    private final ReportConf reportConf;

    public ReportDataCtx(String reportEntity) {
        this.reportEntity = reportEntity;
        this.reportConf = ReportDataHandle.loadReportConf(reportEntity);
    }

    public String getReportEntity() {
        return reportEntity;
    }

    public ReportConf getReportConf() {
        return reportConf;
    }

    public Collection<String> getShowKeyCols() {
        return reportConf.getKeyCols();
    }

    public Collection<String> getShowQtyCols() {
        return reportConf.getQtyCols();
    }
}
