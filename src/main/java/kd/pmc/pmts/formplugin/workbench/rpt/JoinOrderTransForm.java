/*
 * Adds a regrouping step to report data when the report configuration has both a sm_salorder block
 * and a conm_salcontract block; the regrouping is done by JoinOrderFunction. transform finds the
 * two blocks and passes the function four things built by the private helpers: a select-column
 * string, a combined filter and the big-table fields of each block. Those helpers all start from
 * the same big-table column set, which is rebuilt from the context and its plugins on every call.
 * validFields accepts a field list only when it holds both entryid_c and conbillentryid_o.
 */
package kd.pmc.pmts.formplugin.workbench.rpt;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algox.DataSetX;
import kd.bos.orm.query.QFilter;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;
import kd.pmc.pmts.formplugin.workbench.rpt.salsynthesis.JoinOrderFunction;

public class JoinOrderTransForm extends AbstractDataXTransform {

    public JoinOrderTransForm(ReportDataCtx ctx) {
        super(ctx);
    }

    @Override
    public boolean validFields(List<String> fields) {
        // Returns false as soon as one required field is missing, so an empty list gives false.
        boolean allPresent = true;
        final String[] mustFields = {"entryid_c", "conbillentryid_o"};
        for (String field : mustFields) {
            if (!fields.contains(field)) {
                allPresent = false;
                break;
            }
        }
        return allPresent;
    }

    @Override
    public DataSetX transform(DataSetX srcData) {
        List<SrcBlockConf> srcBlockConf = ctx.getReportConf().getSrcBlockConf();
        SrcBlockConf orderBlockConf = null;
        SrcBlockConf conBlockConf = null;
        // If several blocks share one source entity, the last one wins, because each match
        // overwrites the variable.
        for (SrcBlockConf blockConf : srcBlockConf) {
            if ("sm_salorder".equals(blockConf.getSrcEntity())) {//销售订单
                orderBlockConf = blockConf;
            }
            if ("conm_salcontract".equals(blockConf.getSrcEntity())) {//销售合同
                conBlockConf = blockConf;
            }
        }
        // With either block missing, the input dataset is returned unchanged.
        if (orderBlockConf != null && conBlockConf != null) {
            // getRowMeta is read from the incoming dataset before srcData is reassigned, so the
            // function gets the metadata of the rows it will group.
            srcData = srcData.reduceGroup(new JoinOrderFunction(srcData.getRowMeta(),
                    buildSelectCols(orderBlockConf),
                    getOrderQFilter(orderBlockConf),
                    getShowFields(orderBlockConf),
                    getShowFields(conBlockConf)));
        }
        return srcData;
    }

    private QFilter getOrderQFilter(SrcBlockConf orderBlockConf) {
        // Starts from an always-true condition, so the result is usable even when no block adds a
        // filter.
        QFilter orderQfilter = QFilter.of("1=1", new Object[0]);
        // Reloads the configuration from the report entity instead of using ctx.getReportConf().
        // Every block with the same source entity as the order block adds its data filter.
        ReportConf reportConf = ReportDataHandle.loadReportConf(ctx.getReportEntity());
        for (SrcBlockConf blockConf : reportConf.getSrcBlockConf()) {
            if (orderBlockConf.getSrcEntity().equals(blockConf.getSrcEntity())) {
                orderQfilter.and(blockConf.getDataFs());
            }
        }
        return orderQfilter;
    }

    /**
     * 构建扫描字段
     */
    private String buildSelectCols(SrcBlockConf block) {
        Set<String> fields = getBigTableFields(ctx);
        Map<String, String> repoColSrcColMap = block.getRepoColFullSrcColMap();
        int i = 0;
        StringBuilder selectCols = new StringBuilder();

        for (Map.Entry<String, String> entry : repoColSrcColMap.entrySet()) {
            if (fields.contains(entry.getKey())) {//大表存在的字段
                // i counts the columns already appended, so a comma goes before every column but
                // the first. For example, keys qty and unit mapped to billentry.qty and
                // billentry.unit give "billentry.qty qty,billentry.unit unit". Column order
                // follows the map's iteration order.
                if (i++ != 0) {
                    selectCols.append(',');
                }
                selectCols.append(entry.getValue()).append(' ').append(entry.getKey());
            }
        }
        return selectCols.toString();
    }


    private Set<String> getBigTableFields(ReportDataCtx ctx) {
        Set<String> bigTableCols = new HashSet<>(32);
        // Starts with the context's shown key and quantity columns, then each configured plugin
        // adjusts the same set in turn through handleBigtableCols.
        bigTableCols.addAll(ctx.getShowKeyCols());
        bigTableCols.addAll(ctx.getShowQtyCols());
        ReportConf reportConf = ctx.getReportConf();
        for (IReportDataHandle plugin : reportConf.getPlugins()) {
            plugin.handleBigtableCols(bigTableCols, ctx);
        }
        return bigTableCols;
    }

    /**
     * 获取来源块中在大表存在的字段
     */
    private String[] getShowFields(SrcBlockConf blockConf) {
        Set<String> showFields = new HashSet<>(16);
        // The set is rebuilt on each call, so one transform builds it three times. Keys not in it
        // are dropped, and because a HashSet is used the order of the returned array is
        // unspecified.
        Set<String> allFields = getBigTableFields(ctx);
        Map<String, String> repoColSrcColMap = blockConf.getRepoColFullSrcColMap();
        for (String key : repoColSrcColMap.keySet()) {//行字段设置的
            if (allFields.contains(key)) {//大表存在的字段
                showFields.add(key);
            }
        }
        return showFields.toArray(new String[showFields.size()]);
    }
}
