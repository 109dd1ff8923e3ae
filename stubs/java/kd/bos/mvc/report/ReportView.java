// Stand-in for the host platform's report view: the filter panel is the form's model; a query
// (the search button or the refresh operation) runs verifyQuery and beforeQuery on the report
// form plug-ins, then the query plug-in named in the metadata (or, for a report described under
// "scmcReport", the report engine), and keeps the returned rows.
package kd.bos.mvc.report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.FormMeta;
import kd.bos.mvc.form.FormView;
import kd.bos.report.IReportView;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bplat.scmc.report.core.ReportDataCtx;
import kd.bplat.scmc.report.core.ReportDataHandle;

public class ReportView extends FormView implements IReportView {
    private final List<Row> rows = new ArrayList<>();

    public ReportView(FormMeta meta, FormShowParameter parameter, FormView parent) {
        super(meta, parameter, parent);
    }

    /** Runs the report query; false when a plug-in's verifyQuery refused it. */
    public boolean query() {
        Map<String, Object> values = new HashMap<>();
        for (DynamicProperty p : meta.getEntityType().getProperties()) {
            values.put(p.getName(), getModel().getValue(p.getName()));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(new FilterInfo(values));
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin && !((AbstractReportFormPlugin) p).verifyQuery(param)) {
                return false;
            }
        }
        for (AbstractFormPlugin p : plugins) {
            if (p instanceof AbstractReportFormPlugin) {
                ((AbstractReportFormPlugin) p).beforeQuery(param);
            }
        }
        rows.clear();
        try (DataSet data = meta.getString("scmcReport") != null ? engineQuery() : pluginQuery(param)) {
            for (Row row : data) {
                rows.add(row);
            }
        } catch (Throwable e) {
            throw new IllegalStateException("Report query failed", e);
        }
        return true;
    }

    /** The rows of the query plug-in named under "reportQuery". */
    private DataSet pluginQuery(ReportQueryParam param) throws Throwable {
        return ((AbstractReportListDataPlugin) Class.forName(meta.getString("reportQuery")).getDeclaredConstructor()
                .newInstance()).query(param, null);
    }

    /** The report engine's rows for a report described under "scmcReport". */
    private DataSet engineQuery() {
        DataSetX data = ReportDataHandle.query(new ReportDataCtx(meta.getNumber()));
        List<Object[]> values = new ArrayList<>();
        for (RowX row : data.getRows()) {
            Object[] v = new Object[data.getRowMeta().getFieldCount()];
            for (int i = 0; i < v.length; i++) {
                v[i] = row.get(i);
            }
            values.add(v);
        }
        return new DataSet(data.getRowMeta(), values);
    }

    @Override
    protected void doOperation(String type, OperationResult result) {
        if ("refresh".equals(type)) {
            query();
            result.setSuccess(true);
        } else if ("reset".equals(type)) {
            super.doOperation("new", result);
        } else {
            super.doOperation(type, result);
        }
    }

    public List<Row> getRows() {
        return rows;
    }
}
