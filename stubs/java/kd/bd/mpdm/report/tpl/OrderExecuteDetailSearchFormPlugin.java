// Stand-in for the manufacturing reports' OrderExecuteDetailSearchFormPlugin: keeps the order
// entity (custom parameter "order") the order execution detail report searches.
package kd.bd.mpdm.report.tpl;

import java.util.EventObject;

import kd.bos.report.plugin.AbstractReportFormPlugin;

public class OrderExecuteDetailSearchFormPlugin extends AbstractReportFormPlugin {
    private String order;

    @Override
    public void afterCreateNewData(EventObject e) {
        order = (String) getView().getFormShowParameter().getCustomParam("order");
    }

    public String getOrder() {
        return order;
    }
}
