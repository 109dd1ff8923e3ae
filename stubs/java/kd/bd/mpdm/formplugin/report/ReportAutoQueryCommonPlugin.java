// Stand-in for the manufacturing reports' ReportAutoQueryCommonPlugin: keeps the query parameters
// (custom parameters query_*) a report was opened with (no report query runs here).
package kd.bd.mpdm.formplugin.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportAutoQueryCommonPlugin extends AbstractReportFormPlugin {
    private final Map<String, Object> queryParams = new HashMap<>();

    @Override
    public void afterCreateNewData(EventObject e) {
        getView().getFormShowParameter().getCustomParams().forEach((k, v) -> {
            if (k.startsWith("query_")) {
                queryParams.put(k, v);
            }
        });
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }
}
