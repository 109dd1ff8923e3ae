/*
 * Drives the project purchase list bill form. It narrows the F7 lists for project, WBS, task and
 * unit, building the filters here from the other fields already filled in rather than through a
 * shared helper. When a WBS or task is chosen, propertyChanged fills in the matching project, and
 * for a task the matching WBS too, on the same row. So the three fields stay in step whichever one
 * the user picks first. Two tag text fields are copied into shorter fields, cut to 255 characters.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目采购清单单据插件
 */
public class ProjectPurchesBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //申请组织
        BasedataEdit applyorg = this.getView().getControl("org");
        if (applyorg != null) {
            applyorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit project = this.getView().getControl("project");
        if (project != null) {
            project.addBeforeF7SelectListener(this);
        }

        BasedataEdit wbs = this.getView().getControl("wbs");
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
        }

        BasedataEdit task = this.getView().getControl("task");
        if (task != null) {
            task.addBeforeF7SelectListener(this);
        }

        // The unit control is fetched through the plugin rather than the view, and is still
        // null-checked.
        BasedataEdit unit = this.getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        String sourceID = evt.getProperty().getName();
        // For a WBS lookup a chosen task with a WBS wins: the list is pinned to that task's own
        // WBS. Otherwise it is limited to WBS records of the chosen project. With neither, no
        // filter is set.
        if (StringUtils.equals("wbs", sourceID)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject project = dataEntity.getDynamicObject("project");
            DynamicObject task = dataEntity.getDynamicObject("task");
            if (null != task && null != task.getDynamicObject("wbs")) {
                DynamicObject wbs = task.getDynamicObject("wbs");
                Object pkValue = wbs.getPkValue();
                QFilter qfilter = new QFilter("id", "=", Long.parseLong(pkValue.toString()));
                // setFilter puts this in place of any list filter already there, while the unit
                // branch adds to the filter list instead.
                showParameter.getListFilterParameter().setFilter(qfilter);
            } else if (null != project) {
                Object pkValue = project.getPkValue();
                QFilter qfilter = new QFilter("projectnum.id", "=", Long.parseLong(pkValue.toString()));
                showParameter.getListFilterParameter().setFilter(qfilter);
            }
        } else if (StringUtils.equals("project", sourceID)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject wbs = dataEntity.getDynamicObject("wbs");
            DynamicObject task = dataEntity.getDynamicObject("task");
            // For a project lookup, the project comes from the task if one is set, otherwise from
            // the WBS. Either way the list shows exactly that one project.
            if (null != task) {
                DynamicObject projectnum = task.getDynamicObject("projectnum");
                Object pkValue = projectnum.getPkValue();
                QFilter qfilter = new QFilter("id", "=", Long.parseLong(pkValue.toString()));
                showParameter.getListFilterParameter().setFilter(qfilter);
            } else if (null != wbs) {
                DynamicObject projectnum = wbs.getDynamicObject("projectnum");
                Object pkValue = projectnum.getPkValue();
                QFilter qfilter = new QFilter("id", "=", Long.parseLong(pkValue.toString()));
                showParameter.getListFilterParameter().setFilter(qfilter);
            }
        } else if (StringUtils.equals("task", sourceID)) {
            DynamicObject dataEntity = this.getModel().getDataEntity();
            DynamicObject wbs = dataEntity.getDynamicObject("wbs");
            DynamicObject project = dataEntity.getDynamicObject("project");
            // Task lookup cases: project only filters by project, WBS only filters by that WBS's
            // project, and both set filters by project AND WBS. Example: project 5 and WBS 9 give
            // projectnum.id = 5 and wbs.id = 9. With neither, the list is not narrowed.
            if (null != project && null == wbs) {
                Object pkValue = project.getPkValue();
                QFilter qfilter = new QFilter("projectnum.id", "=", Long.parseLong(pkValue.toString()));
                showParameter.getListFilterParameter().setFilter(qfilter);
            } else if (null == project && null != wbs) {
                DynamicObject projectnum = wbs.getDynamicObject("projectnum");
                Object pkValue = projectnum.getPkValue();
                QFilter qfilter = new QFilter("projectnum.id", "=", Long.parseLong(pkValue.toString()));
                showParameter.getListFilterParameter().setFilter(qfilter);
            } else if (null != project && null != wbs) {
                Object wbspk = wbs.getPkValue();
                Object projectpk = project.getPkValue();
                QFilter projectqfilter = new QFilter("projectnum.id", "=", Long.parseLong(projectpk.toString()));
                QFilter wbsqfilter = new QFilter("wbs.id", "=", Long.parseLong(wbspk.toString()));
                showParameter.getListFilterParameter().setFilter(projectqfilter.and(wbsqfilter));
            }
        }else if ("unit".equals(sourceID)) {
            // The unit lookup reads "materielno" and is cancelled with a tip while no material is
            // chosen.
            DynamicObject material = (DynamicObject) this.getModel().getValue("materielno");
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "ProjectPurchesBillPlugin_0", "mmc-pmts-formplugin"));
                evt.setCancel(true);
            } else {
                // The "_id" properties read the referenced ids straight from the material. The
                // purchase unit is added as the extra allowed unit.
                long masterid = material.getLong("masterid_id");
                long purchaseUnitId = material.getLong("purchaseunit_id");
                // try-with-resources closes the DataSet once the rows have been read.
                try (DataSet ds = QueryServiceHelper.queryDataSet("queryunit",
                        "bd_multimeasureunit", "measureunitid", new QFilter[]{
                                new QFilter("materialid", "=", masterid)
                        }, null)){
                    List<Object> unitIds = new ArrayList<>(16);
                    // The purchase unit goes first. Example: purchase unit 300 and multi-unit rows
                    // 301 and 302 give id in (300, 301, 302).
                    unitIds.add(purchaseUnitId);
                    for (Row d : ds) {
                        unitIds.add(d.get("measureunitid"));
                    }
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", unitIds));
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        ChangeData[] changeSet = e.getChangeSet();
        String propertyName = property.getName();
        // Only the first change is used, and its row index lets the values written back land on
        // the same entry row.
        ChangeData changeData = changeSet[0];
        int rowIndex = changeData.getRowIndex();

        if (StringUtils.equals("wbs", propertyName)) {
            Object newValueObj = changeData.getNewValue();
            // Clearing the WBS returns early, so the project already filled in is kept.
            if (null == newValueObj) {
                return;
            }
            DynamicObject newValue = (DynamicObject) newValueObj;
            QFilter qfilter = new QFilter("id", "=", Long.parseLong(newValue.getPkValue().toString()));
            // The WBS record is looked up to read its projectnum, which comes back as an id and is
            // parsed to a long before being set as the project.
            DynamicObjectCollection query = QueryServiceHelper.query("pmts_wbs", "projectnum", new QFilter[]{qfilter});
            DynamicObject wbs = query.get(0);
            Object projectnum = wbs.get("projectnum");
            this.getModel().setValue("project", Long.parseLong(projectnum.toString()), rowIndex);
        } else if (StringUtils.equals("task", propertyName)) {
            Object newValueObj = changeData.getNewValue();
            if (null != newValueObj) {
                DynamicObject task = (DynamicObject) newValueObj;
                // A chosen task copies its WBS and project onto the row, each only when present.
                // Clearing the task changes neither.
                DynamicObject wbs = task.getDynamicObject("wbs");
                DynamicObject projectnum = task.getDynamicObject("projectnum");
                if (null != wbs) {
                    Object wbspk = wbs.getPkValue();
                    this.getModel().setValue("wbs", wbspk, rowIndex);
                }
                if (null != projectnum) {
                    Object projectnumpk = projectnum.getPkValue();
                    this.getModel().setValue("project", projectnumpk, rowIndex);
                }
            }
        } else if (StringUtils.equals("configstand_tag", propertyName)) {
            // The full text in each tag field is copied into its shorter field through setOutline.
            setOutline("configstand", (String) changeData.getNewValue());
        }else if (StringUtils.equals("techparams_tag", propertyName)) {
            setOutline("techparams", (String) changeData.getNewValue());
        }
    }

    private void setOutline(String ctrlKey, String largeStr){
        // 截断大文本字段以适应大纲控件
        if (largeStr != null && largeStr.length() > 255) {
            // 257 - 5 = 252 characters are kept plus "...", giving 255 in total. A 300-character
            // text becomes 255 characters, while one of exactly 255 is stored unchanged.
            largeStr = largeStr.substring(0, 257 - 5) + "...";
        }
        // No row index is passed, so the value is set on the bill header rather than on an entry
        // row.
        this.getModel().setValue(ctrlKey, largeStr);
    }
}
