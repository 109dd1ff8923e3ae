/*
 * Narrows a list to one project: when it is opened with a non-blank projectid custom parameter,
 * rows are filtered to that numeric project id; otherwise no filter is added.
 */
package kd.pmc.pmts.formplugin.list;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

public class PlanRevenueListPlugin extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        String projectIdStr = this.getView().getFormShowParameter().getCustomParam("projectid");
        if (StringUtils.isNotBlank(projectIdStr)) {
            // Long.parseLong throws if the parameter is not a plain decimal number, e.g. "12a".
            e.getQFilters().add(new QFilter("projectid", QCP.equals, Long.parseLong(projectIdStr)));
        }
    }
}
