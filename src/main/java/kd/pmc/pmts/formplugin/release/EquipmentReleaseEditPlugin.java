/*
 * Drives the equipment overhaul release bill form. A device change rebuilds the engine detail rows
 * from the device's material maintenance engine entries. Clicking the resource plan number opens a
 * list of resource plan project rows; the row picked returns through closedCallBack and fills the
 * plan id, plan number, license group, the project set and the main project. A project change
 * fills the engine and model manufacturer fields. The license group picker is limited to the
 * groups on the stored plan, so it needs resplanid set first.
 */
package kd.pmc.pmts.formplugin.release;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mmc.fmm.common.util.CommonFilterConditionUtil;
import kd.pmc.pmts.business.helper.ReleaseHelper;

/**
 * 设备大修放行单表单插件
 * Title:EquipmentReleaseEditPlugin
 * Description:设备大修放行单表单插件
 */
public class EquipmentReleaseEditPlugin extends AbstractBillPlugIn {

    /** 发动机明细 */
    private static final String ENTRYENTITY = "entryentity";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Makes clicks on the resplannum field reach click, which opens the plan list rather than
        // a normal picker.
        addClickListeners("resplannum");
        BasedataEdit licGroup = this.getControl("licensegroup");
        licGroup.addBeforeF7SelectListener(this::licGroupBeforeF7);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set entry is read, so each change is handled as a single-row edit.
        String key = e.getProperty().getName();
        if (StringUtils.equals("device", key)) {
            deviceChanged(e);// 发动机编码
        } else if (StringUtils.equals("resplannum", key)) {
            resourcePlanChanged(e); // 检修主资源计划
        }else if (StringUtils.equals("project", key)) {
            projectChanged(e); // 项目
        }
    }

    /**
     * 发动机编码 变更事件
     * @param e
     */
    protected void deviceChanged(PropertyChangedArgs e) {
        // 最新值
        DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
        AbstractFormDataModel dataModel = (AbstractFormDataModel) getModel();
        // 清空明细
        dataModel.deleteEntryData(ENTRYENTITY);
        if (newValue == null) {
            return;
        }
        Object deviceId = newValue.getPkValue();
        // 查询明细信息
        DynamicObjectCollection engineRows = queryDeviceDetial(deviceId);
        // Column order must match the query's field order, since each row copies values by
        // position 0 to 5.
        TableValueSetter tableValueSetter =
            new TableValueSetter(new String[]{"engineseq", "location", "egcreater", "egcreatedate", "egmodifier", "egmodifydate"});
        for (DynamicObject engineRow : engineRows) {
            tableValueSetter.addRow(new Object[]{engineRow.get(0), engineRow.get(1), engineRow.get(2), engineRow.get(3), engineRow.get(4), engineRow.get(5)});
        }
        // 批量创建明细行
        dataModel.beginInit();
        dataModel.batchCreateNewEntryRow(ENTRYENTITY, tableValueSetter);
        dataModel.endInit();
        getView().updateView(ENTRYENTITY);
    }

    /**
     * 查询发动机明细
     *
     * @param pk
     * @return
     */
    protected DynamicObjectCollection queryDeviceDetial(Object pk) {
        QFilter qFilter = new QFilter("id", QCP.equals, pk);
        // Rows come sorted by engine entry seq, so detail rows follow the source order.
        return QueryServiceHelper.query("mpdm_materialmtcinfo",
            "engineentry.engineseq,engineentry.location,engineentry.egcreater,engineentry.egcreatedate,engineentry.egmodifier ,engineentry.egmodifydate",
            qFilter.toArray(), "engineentry.seq");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 组织信息
        initOrgInfo();
    }

    @Override
    public void afterCopyData(EventObject e) {
        initOrgInfo();
    }

    protected void initOrgInfo() {
        // Takes the organization from the current request context, not from a field on the bill,
        // to fill the name and contact address.
        DynamicObject org = this.getModel().loadReferenceData(EntityMetadataCache.getDataEntityType("bos_org"), RequestContext.get().getOrgId());
        if (org != null) {
            getModel().setValue("coname", org.get("name"));
            getModel().setValue("coaddress", org.get("contactaddress"));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Dispatches by control key; only resplannum opens the plan list.
        Control c = (Control)evt.getSource();
        String key = c.getKey();
        if (StringUtils.equals("resplannum", key)) {
            showResourcePlanForm();
        }
    }

    /**
     * 显示检修主资源计划单据
     */
    private void showResourcePlanForm() {
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmpd_resourceplan_pro", false);
        // The action id resplannum is what closedCallBack checks to route the returned selection.
        showParameter.setCloseCallBack(new CloseCallBack(this, "resplannum"));
        showParameter.getListFilterParameter().setFilter(CommonFilterConditionUtil.getResourcePlanFilterConditon());
        // Selects at the entry_project level, so returned rows are project rows of a plan.
        showParameter.setSelectedEntity("entry_project");
        showParameter.setAppId("pmpd");
        showParameter.setCustomParam("ServiceAppId", "pmpd");
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        if (StringUtils.equals("resplannum", actionId)) {
            resourcePlanCloseBack(event); // 检修主资源计划
        }
    }

    /**
     * 检修主资源计划，勾选后返回事件
     *
     * @param event
     */
    private void resourcePlanCloseBack(ClosedCallBackEvent event) {
        // Closing without choosing returns null or an empty list, and nothing changes.
        ListSelectedRowCollection selectedRows = (ListSelectedRowCollection)event.getReturnData();
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        // 获取带入的检修主资源计划主键
        Object pk = selectedRows.get(0).getPrimaryKeyValue();
        // 查询检修主资源计划
        DynamicObject resPlan = BusinessDataServiceHelper.loadSingle(pk, "pmpd_resourceplan", "id,billno,entry_project.projcet,lisgroup");
        // The plan's lisgroup and entry_project collections drive the license group and project
        // fields.
        setResPlanData(resPlan.get("id"), resPlan.get("billno"), null, null, null,
            resPlan.getDynamicObjectCollection("lisgroup"), resPlan.getDynamicObjectCollection("entry_project"));
    }

    /**
     * 设值检修主资源计划及项目与发证机构信息
     *
     * @param resplaid
     * @param resplannum
     * @param overdevice
     * @param model
     * @param customer
     * @param licGroups
     * @param projects
     */
    public void setResPlanData(Object resplaid, Object resplannum, Object overdevice, Object model, Object customer,
        DynamicObjectCollection licGroups, DynamicObjectCollection projects) {
        IDataModel dataModel = this.getModel();
        // The plan number is written only when given, while resplanid is always written, so a null
        // id clears the stored plan.
        if (resplannum != null) {
            dataModel.setValue("resplannum", resplannum);
        }
        dataModel.setValue("resplanid", resplaid);

        // Sets the license group only when the plan has exactly one; otherwise the current value
        // stays.
        if (licGroups != null && licGroups.size() == 1) {
            dataModel.setValue("licensegroup", licGroups.get(0).get("fbasedataid"));
        }

        // With no projects, both the project set and the single project are cleared and nothing
        // else is done.
        if (CollectionUtils.isEmpty(projects)) {
            dataModel.setValue("projects", null);
            dataModel.setValue("project", null);
            return;
        }

        // 检修专业项目主键
        Object[] projectPks = projects.stream().map(i -> i.get("projcet_id")).toArray();
        // Stores the project ids as a multi-select value; it is read back at once to get the
        // loaded project objects.
        dataModel.setValue("projects", projectPks);

        // 获取检修项目
        DynamicObjectCollection pros = (DynamicObjectCollection)dataModel.getValue("projects");
        // 主营项目
        DynamicObject project = null;
        // Takes the first project flagged ismain. For example, with A (not main) then B (main), B
        // is chosen; if none is flagged, the first entry, A, is used.
        for (DynamicObject pro : pros) {
            DynamicObject proj = pro.getDynamicObject("fbasedataid");
            if (proj.getBoolean("ismain")) {
                project = proj;
                break;
            }
        }
        if (project == null) {
            project = pros.get(0).getDynamicObject("fbasedataid");
        }
        dataModel.setValue("project", project);
    }

    /**
     * 检修主资源计划变更事件
     *
     * @param e
     */
    private void resourcePlanChanged(PropertyChangedArgs e) {
        // Handles only clearing: an empty number resets the plan data. Non-empty values arrive
        // through the list callback.
        String resPlanNum = (String)e.getChangeSet()[0].getNewValue();
        if (StringUtils.isEmpty(resPlanNum)) {
            setResPlanData(null, null, null, null, null, null, null);
        }
    }

    /**
     * 发证机构控制逻辑
     */
    private void licGroupBeforeF7(BeforeF7SelectEvent event) {
        // 获取检修主资源计划Id
        Long resplanId = (Long)getModel().getValue("resplanid");
        // Both null and 0 mean no plan has been chosen, and the picker is cancelled with a prompt.
        if (resplanId == null || resplanId == 0L) {
            // 不允许打开发证机构页面
            this.getView().showTipNotification(ResManager.loadKDString("请选择检修主资源计划。",
                "EquipmentReleaseEditPlugin_0", "mmc-pmts-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }
        // Loads the license groups fresh from the plan each time, not from the values set when the
        // plan was chosen.
        DynamicObject resPlan = BusinessDataServiceHelper.loadSingle(resplanId, "pmpd_resourceplan", "lisgroup");
        DynamicObjectCollection licGroups = resPlan.getDynamicObjectCollection("lisgroup");
        // A plan with no license groups cancels the picker rather than showing all groups.
        if (CollectionUtils.isEmpty(licGroups)) {
            // 不允许打开发证机构页面
            this.getView().showTipNotification(ResManager.loadKDString("请维护检修主资源计划的发证机构信息。",
                "EquipmentReleaseEditPlugin_1", "mmc-pmts-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        // 获取发证机构Ids
        Set<Object> licGroupPks = licGroups.stream().map(i -> i.get("fbasedataid_id")).collect(Collectors.toSet());
        // 过滤发证机构ID
        event.addCustomQFilter(new QFilter("id", QCP.in, licGroupPks));
    }

    /**
     * 项目变更事件
     */
    private void projectChanged(PropertyChangedArgs e) {
        // A cleared project leaves both manufacturer fields as they were.
        DynamicObject project = (DynamicObject) e.getChangeSet()[0].getNewValue();
        if(project == null){
            return;
        }
        DynamicObject enginetype = project.getDynamicObject("enginetype");
        if (enginetype != null) {
            // The engine manufacturer comes from the project's engine type; the model manufacturer
            // comes from its equipment model, and each is skipped when its source is empty.
            getModel().setValue("engmodelct", ReleaseHelper.queryEngineManufacturer(enginetype.getPkValue()));
        }
        DynamicObject model = project.getDynamicObject("engineequipmodel");
        if (model == null) {
            return;
        }
        getModel().setValue("manufactur", ReleaseHelper.queryModelManufacturer(model.getPkValue()));
    }

}
