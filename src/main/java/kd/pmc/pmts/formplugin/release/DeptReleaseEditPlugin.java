/*
 * Drives the department release bill form. It narrows three pickers: the maintenance task order by
 * entry row, daily type and current project; the license group by the project's issuebody list;
 * and the department by the creator's department entries. Picking an order fills the project from
 * the order row. A project change clears the order, and the license group is filled when the
 * project lists exactly one. New bills get the organization name and address and the creator's
 * first department; copied bills get only the organization fields.
 */
package kd.pmc.pmts.formplugin.release;

import java.util.EventObject;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.RefBillEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 部门放行单表单插件
 */
public class DeptReleaseEditPlugin extends AbstractBillPlugIn {

    /**
     * 单据体标识
     */
    private static final String ENTRYENTITY = "treeentryentity";

    /**
     * Wires the pickers to their handlers; without these the license group, order and department
     * pickers would open unfiltered and picking an order would not fill the project.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit licGroup = this.getControl("licensegroup");
        licGroup.addBeforeF7SelectListener(this::licGroupBeforeF7);

        RefBillEdit mroorder = this.getControl("mroorder");
        mroorder.addBeforeF7SelectListener(this::mroorderBeforeF7);

        // 选择维修任务单后带出项目
        mroorder.addAfterF7SelectListener(this::mroorderAfterF7);

        BasedataEdit dept = this.getControl("dept");
        dept.addBeforeF7SelectListener(this::deptBeforeF7);
    }

    /**
     * Handles two ways of choosing an order: typed input, queried by header id, and a list row,
     * queried by entry id because the picker selects at entry level. For example, a typed "1001"
     * becomes 1001L and is matched on id.
     */
    private void mroorderAfterF7(AfterF7SelectEvent event) {
        Object selectPk = event.getInputValue();
        String queryField = "id";
        // 输入值可能为字符串
        if (selectPk instanceof String) {
            selectPk = Long.valueOf((String)selectPk);
        }
        ListSelectedRow listSelectedRow = event.getListSelectedRow();
        if (listSelectedRow != null) {
            // A list row overrides typed input, so the project comes from the exact entry row
            // picked, not from any row of the bill.
            queryField = "treeentryentity.id";
            selectPk = listSelectedRow.getEntryPrimaryKeyValue();
        }
        if (selectPk == null) {
            return;
        }
        QFilter qFilter = new QFilter(queryField, "=", selectPk);
        // Only the first matching row is read; get(0) is the single selected field, the entry's
        // project.
        DynamicObject orderRow = QueryServiceHelper.queryOne("pom_mroorder", "treeentryentity.project", qFilter.toArray());
        if (orderRow != null) {
            // 设置项目
            this.getModel().beginInit();
            this.getModel().setValue("project", orderRow.get(0));
            this.getModel().endInit();
            this.getView().updateView("project");
            // 设置项目，带出发证机构信息
            setLicGroup((DynamicObject)this.getModel().getValue("project"));
        }
    }

    /**
     * Makes the order list pick entry rows, keeps only daily expense type 0, and narrows to the
     * current project when one is set.
     */
    private void mroorderBeforeF7(BeforeF7SelectEvent event) {
        ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
        ListFilterParameter listFilterParameter = listShowParameter.getListFilterParameter();
        listFilterParameter.setSelectEntity(ENTRYENTITY);
        listFilterParameter.setFilter(new QFilter("dailyexptype", "=", 0L));
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project != null) {
            listFilterParameter.getQFilters().add(new QFilter("treeentryentity.project", "=", project.getPkValue()));
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only the first change set entry is used, so each change is handled as a single-row edit.
        String key = e.getProperty().getName();
        if (StringUtils.equals("mroorder", key)) {
            mroorderChange();// MRO维修任务单
        }
        if (StringUtils.equals("project", key)) {
            projectChange(e.getChangeSet()[0]);// 项目
        }
    }

    /**
     * 项目设置，需要清空MRO维修任务单并设置发证机构
     * @param changeData
     */
    private void projectChange(ChangeData changeData) {
        // 项目改变，清空MRO维修任务单
        this.getModel().beginInit();
        // Cleared inside beginInit/endInit so that clearing the order raises no further change
        // handling.
        this.getModel().setValue("mroorder", null);
        this.getModel().endInit();
        this.getView().updateView("mroorder");

        // 项目设置，带出发证机构
        DynamicObject project = (DynamicObject) changeData.getNewValue();
        // The new project may be null, and setLicGroup then does nothing, so the old license group
        // stays.
        setLicGroup(project);
    }

    /**
     * 项目设置，带出发证机构
     * @param project
     */
    private void setLicGroup(DynamicObject project) {
        // 如果项目不为空
        if (project != null) {
            // 获取项目的发证机构
            DynamicObjectCollection licGroups = project.getDynamicObjectCollection("issuebody");
            // 发证机构只有一条时，自动带出
            if (licGroups != null && licGroups.size() == 1) {
                // Fills the license group only when the project lists exactly one; with zero or
                // several the field is left for the user to pick.
                this.getModel().setValue("licensegroup", licGroups.get(0).get("fbasedataid"));
            }
        }
    }

    protected void mroorderChange(){
    }

    @Override
    public void click(EventObject evt) {
    }

    private void showMroorderNoForm() {
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        event.getActionId();
    }

    private void mroorderNoCloseBack(ClosedCallBackEvent event) {
    }

    /**
     * Only a new bill takes the creator's default department; afterCopyData keeps the copied
     * department.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置组织名称与地址
        initOrgInfo();

        // 默认申请部门从创建人的部门信息中带入
        initDeptInfo();
    }

    @Override
    public void afterCopyData(EventObject e) {
        initOrgInfo();
    }

    /**
     * Reads the bill's own org field and loads the full organization record to get its name and
     * contact address; with no org set nothing changes.
     */
    protected void initOrgInfo() {
        DynamicObject corg = (DynamicObject)getModel().getValue("org");
        if (corg == null) {
            return;
        }

        DynamicObject org = this.getModel().loadReferenceData(EntityMetadataCache.getDataEntityType("bos_org"), corg.getPkValue());
        if(org != null) {
            getModel().setValue("coname", org.get("name"));
            getModel().setValue("coaddress", org.get("contactaddress"));
        }
    }

    /**
     * 发证机构控制逻辑
     */
    private void licGroupBeforeF7(BeforeF7SelectEvent event) {
        // Without a project the picker is cancelled with a prompt, because its choices come from
        // the project.
        DynamicObject project = (DynamicObject) getModel().getValue("project");
        if (project == null) {
            // 不允许打开发证机构页面
            this.getView().showTipNotification(getProjectMsg());
            event.setCancel(true);
            return;
        }

        // The project's issuebody entries list the allowed license groups; an empty list cancels
        // the picker rather than showing every group.
        DynamicObjectCollection licGroups = project.getDynamicObjectCollection("issuebody");
        if (CollectionUtils.isEmpty(licGroups)) {
            // 不允许打开发证机构页面
            this.getView().showTipNotification(ResManager.loadKDString("请维护项目的发证机构信息。",
                "DeptReleaseEditPlugin_1", "mmc-pmts-formplugin", new Object[0]));
            event.setCancel(true);
            return;
        }

        // 获取发证机构Ids
        Set<Object> licGroupPks = licGroups.stream().map(i -> i.get("fbasedataid_id")).collect(Collectors.toSet());
        // 过滤发证机构ID
        event.addCustomQFilter(new QFilter("id", QCP.in, licGroupPks));
    }

    /**
     * 返回项目错误信息
     *
     */
    public String getProjectMsg() {
        // Shared prompt text, loaded from the resource key DeptReleaseEditPlugin_0.
        return ResManager.loadKDString("请选择项目。",
            "DeptReleaseEditPlugin_0", "mmc-pmts-formplugin", new Object[0]);
    }

    /**
     * Limits the department picker to the departments in the creator's department entries; when
     * there are none the picker is left unfiltered.
     */
    private void deptBeforeF7(BeforeF7SelectEvent event) {
        // 个人部门
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        // 部门明细
        DynamicObjectCollection depts = creator.getDynamicObjectCollection("entryentity");

        if (CollectionUtils.isEmpty(depts)) {
            return;
        }

        // Collects department ids into a set, so duplicate rows give one id in the in filter.
        Set<Object> deptPks = depts.stream().map(i -> i.get("dpt_id")).collect(Collectors.toSet());
        // 过滤部门ID
        event.getCustomQFilters().add(new QFilter("id", QCP.in, deptPks));
    }

    /**
     * 引入个人部门
     *
     */
    private void initDeptInfo() {
        // 个人部门
        DynamicObject creator = (DynamicObject) getModel().getValue("creator");
        // 部门明细
        DynamicObjectCollection depts = creator.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(depts)) {
            return;
        }
        // Uses the first department row as the default; the order of the creator's rows decides
        // which department is chosen.
        getModel().setValue("dept", depts.get(0).get("dpt"));
    }
}
