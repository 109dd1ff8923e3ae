// Stand-in for the report engine's ReportConf: a report's source blocks, its shown columns, its
// data plug-ins and its transforms.
package kd.bplat.scmc.report.conf;

import java.util.List;

import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportConf {
    private final List<SrcBlockConf> srcBlockConf;
    private final List<IReportDataHandle> plugins;
    private final List<String> keyCols;
    private final List<String> qtyCols;
    private final List<String> transforms;

    public ReportConf(List<SrcBlockConf> srcBlockConf, List<IReportDataHandle> plugins, List<String> keyCols,
                      List<String> qtyCols, List<String> transforms) {
        this.srcBlockConf = srcBlockConf;
        this.plugins = plugins;
        this.keyCols = keyCols;
        this.qtyCols = qtyCols;
        this.transforms = transforms;
    }

    public List<SrcBlockConf> getSrcBlockConf() {
        return srcBlockConf;
    }

    public Iterable<IReportDataHandle> getPlugins() {
        return plugins;
    }

    public List<String> getKeyCols() {
        return keyCols;
    }

    public List<String> getQtyCols() {
        return qtyCols;
    }

    /** Class names of the transforms run over the big table, in order. */
    public List<String> getTransforms() {
        return transforms;
    }
}
