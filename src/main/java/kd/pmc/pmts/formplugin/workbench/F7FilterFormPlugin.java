/*
 * Narrows the lookup lists that open from five base-data fields on a form. registerListener
 * attaches this plugin to each field's control, so beforeF7Select runs each time a user opens one
 * of those lookups. It reads the field key and sets the list filter on the pending list show
 * parameter. Plan and requirement type get fixed status and enable values. WBS and task are
 * narrowed to the chosen project, WBS or version. Base unit offers only the units of the chosen
 * material, so that material must be picked first.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class F7FilterFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    private static final String KEY_MATERIALPLAN = "materialplan";
    private static final String KEY_REQUIREMENTTYPEID = "requiretypeid";

    private static final String KEY_WBS = "wbs";
    private static final String KEY_TASK = "task";
    private static final String KEY_BASEUNIT = "baseunit";


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each of the five keys must resolve to a control on the form; if getControl returns null,
        // the following addBeforeF7SelectListener call throws NullPointerException.
        BasedataEdit materialplan = this.getView().getControl(KEY_MATERIALPLAN);
        materialplan.addBeforeF7SelectListener(this);

        BasedataEdit requiretypeid = this.getView().getControl(KEY_REQUIREMENTTYPEID);
        requiretypeid.addBeforeF7SelectListener(this);

        BasedataEdit wbs = this.getView().getControl(KEY_WBS);
        wbs.addBeforeF7SelectListener(this);

        BasedataEdit task = this.getView().getControl(KEY_TASK);
        task.addBeforeF7SelectListener(this);

        BasedataEdit baseunit = this.getView().getControl(KEY_BASEUNIT);
        baseunit.addBeforeF7SelectListener(this);

    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent arg) {
        String fieldKey = arg.getProperty().getName();
        // The cast assumes every lookup handled here opens a list form; any other show parameter
        // type would throw ClassCastException.
        ListShowParameter showParameter = (ListShowParameter) arg.getFormShowParameter();
        if (StringUtils.equals(fieldKey, KEY_MATERIALPLAN) || StringUtils.equals(fieldKey, KEY_REQUIREMENTTYPEID)) {
            // Both fields share one filter: only records with status C and enable 1 are listed.
            QFilter qFilter = new QFilter("status", QCP.equals, "C");
            qFilter.and(new QFilter("enable", QCP.equals, "1"));
            showParameter.getListFilterParameter().setFilter(qFilter);
        } else if (StringUtils.equals(fieldKey, KEY_WBS)) {
            // If no project is chosen, no filter is set and the WBS lookup shows its unfiltered
            // list.
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            if (project != null) {
                QFilter qFilter = new QFilter("projectnum", QCP.equals, project.get("id"));
                showParameter.getListFilterParameter().setFilter(qFilter);
                String versionId = this.getView().getFormShowParameter().getCustomParam("versionId");

                // The version comes from the custom parameters this form was opened with. A blank
                // or missing versionId becomes 0L instead of being skipped, and a non-numeric one
                // throws NumberFormatException.
                QFilter vfilter = new QFilter("version.id", QCP.equals, StringUtils.isBlank(versionId) ? 0L : Long.parseLong(versionId));
                // The list filter holds only the project condition, while the tree pane gets both
                // the project and the version conditions.
                showParameter.getTreeFilterParameter().setQFilters(Arrays.asList(qFilter, vfilter));
            }
        } else if (StringUtils.equals(fieldKey, KEY_TASK)) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("project");
            DynamicObject wbs = (DynamicObject) this.getModel().getValue(KEY_WBS);
            if (project != null) {
                showParameter.getListFilterParameter().setFilter(new QFilter("projectnum", QCP.equals, project.get("id")));
            }
            // Each setFilter call sets the single list filter, so when a WBS is chosen its
            // condition replaces the project condition set just above.
            if (wbs != null) {
                showParameter.getListFilterParameter().setFilter(new QFilter("wbs", QCP.equals, wbs.get("id")));
            }
        } else if (StringUtils.equals(fieldKey, KEY_BASEUNIT)) {
            DynamicObject material = (DynamicObject) this.getModel().getValue(KEY_MATERIALPLAN);
            // With no material chosen, a tip is shown and the event is cancelled, so the unit
            // lookup never opens.
            if (material == null) {
                this.getView().showTipNotification(
                        ResManager.loadKDString("请选择物料信息。", "F7FilterFormPlugin_0", "mmc-pmts-formplugin", new Object[0]));
                arg.setCancel(true);
                return;
            }
            // Unit rows in bd_multimeasureunit are matched on the material's masterid, not on its
            // own id.
            Object masterMaterial = material.get("masterid");
            DynamicObject baseunit = material.getDynamicObject("baseunit");
            QFilter qFilter = new QFilter("materialid", QCP.equals, masterMaterial);
            DynamicObjectCollection unitRows = QueryServiceHelper.query("bd_multimeasureunit", "measureunitid",
                    new QFilter[]{qFilter});

            // Example: unit rows 11 and 12 plus base unit 10 give the id list [11, 12, 10]. The
            // base unit is appended because it may have no row of its own in bd_multimeasureunit.
            List<Long> unitIds = unitRows.stream().map(o -> o.getLong("measureunitid")).collect(Collectors.toList());
            if (baseunit != null) {
                unitIds.add(baseunit.getLong("id"));
            }
            // This replaces the earlier materialid filter, reusing the variable for the final
            // id-based list filter.
            qFilter = new QFilter("id", QCP.in, unitIds);
            showParameter.getListFilterParameter().setFilter(qFilter);
        }
    }
}
