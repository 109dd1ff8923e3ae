/*
 * Drives the project demand list bill form, saved under entity key "pmts_demand_list". It
 * registers itself as the F7 listener on the project, WBS, task, unit and BOM fields. Each lookup
 * list is narrowed just before it opens. Project, WBS and task filtering, and the syncing after a
 * pick, are handed to ProjectWbsTaskHelper, while the unit and BOM filters are built here from the
 * chosen material. New bills get the current date as apply date. Push, delete and unaudit are
 * checked first: any rule failure becomes an OperateErrorInfo, is shown to the user, and cancels
 * the operation.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.ProjectWbsTaskHelper;

/**
 * 项目需求清单单据插件
 */
public class ProjectDemandBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Call the base class first so its own registrations stay in place before this plugin adds
        // its listeners.
        super.registerListener(e);
        BasedataEdit wbs = this.getView().getControl("wbs");
        // Each control is null-checked because the field may be missing from the form layout.
        // Registering both listeners sends the lookup events to beforeF7Select and afterF7Select
        // below.
        if (wbs != null) {
            wbs.addBeforeF7SelectListener(this);
            wbs.addAfterF7SelectListener(this);
        }

        BasedataEdit project = this.getView().getControl("project");
        if (project != null) {
            project.addBeforeF7SelectListener(this);
            project.addAfterF7SelectListener(this);
        }

        BasedataEdit task = this.getView().getControl("task");
        if (task != null) {
            task.addBeforeF7SelectListener(this);
            task.addAfterF7SelectListener(this);
        }

        BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
            unit.addAfterF7SelectListener(this);
        }

        // The BOM field gets only the before-select listener, so picking a BOM runs no
        // after-select sync.
        BasedataEdit bom = this.getControl("bom");
        if (bom != null) {
            bom.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //根据字段Key分别设置F7过滤条件
        String sourceID = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        // The entity key is passed along so the helper can build the project, WBS and task filters
        // for this bill type.
        if (sourceID.equals("project") || sourceID.equals("wbs") ||
                sourceID.equals("task")) {
            //为项目、WBS、任务设置过滤条件
            DynamicObject dataEntity = this.getModel().getDataEntity();
            ProjectWbsTaskHelper.beforeF7Select(sourceID, dataEntity, showParameter, "pmts_demand_list");
        } else if (sourceID.equals("unit")) {
            // The unit list is built from the material on the header, so a material must be chosen
            // first.
            DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "ProjectDemandBillPlugin_0", "mmc-pmts-formplugin"));
                // Cancelling stops the unit list from opening at all while no material is chosen.
                evt.setCancel(true);
            } else {
                // The multi-unit table is keyed by the master material, so the material's masterid
                // is matched, not its own id.
                Object masterMaterial = material.get("masterid");
                DynamicObject baseunit = material.getDynamicObject("baseunit");
                QFilter qFilter = new QFilter("materialid", "=", masterMaterial);
                DynamicObjectCollection dynamicObjects = QueryServiceHelper
                        .query("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
                // Example: if the table holds units 101 and 102 for the material and its base unit
                // is 100, the list allows ids 101, 102 and 100. A base unit already in the table
                // just appears twice in the in-list.
                List<Long> unitIds = dynamicObjects.stream().map(o -> o.getLong("measureunitid"))
                        .collect(Collectors.toList());
                if (baseunit != null) {
                    unitIds.add(baseunit.getLong("id"));
                }
                qFilter = new QFilter("id", "in", unitIds);
                // The filter is appended to the list's existing filters, not put in their place.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
        // This is a separate if, not an else-if. "bom" matches none of the keys above, so the
        // branches never overlap.
        if ("bom".equals(sourceID)) {
            DynamicObject material = (DynamicObject) this.getModel().getValue("materiel");
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "ProjectDemandBillPlugin_0", "mmc-pmts-formplugin"));
                evt.setCancel(true);
                // Return at once so no BOM filter is added to a cancelled lookup.
                return;
            }
            List<QFilter> filters = new ArrayList<>();
            // Keeps BOMs whose material's master id equals the primary key of the chosen material.
            filters.add(new QFilter("material.masterid", "=", material.getPkValue()));
            // 审核状态
            filters.add(new QFilter("status", "=", "C"));
            showParameter.getListFilterParameter().getQFilters().addAll(filters);
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // Every field registered for after-select lands here. The helper gets the model so it can
        // update the related fields.
        ProjectWbsTaskHelper.afterF7Select(evt, this.getModel());
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Date now = new Date();
        // Runs only when a new bill is created, so reopened bills keep their saved apply date.
        this.getModel().setValue("applydate", now);

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String oprKey = operate.getOperateKey();
        List<OperateErrorInfo> errorInfoes = new ArrayList<>();
        // Errors are gathered first and the result is shown once, so one dialog can list every
        // failure.
        OperationResult result = new OperationResult();
        if (StringUtils.equals(oprKey, "push")) {
            String billStatus = (String) this.getModel().getValue("billstatus");
            // Push needs billstatus "C". Any other status, including empty, adds an error that
            // names the bill number.
            if (!StringUtils.equals(billStatus, "C")) {
                setErrorInfo(String.format(ResManager.loadKDString("项目需求清单%s未审核，无法下推。", "ProjectDemandBillPlugin_1", "mmc-pmts-formplugin"),
                        this.getModel().getValue("billno")), errorInfoes);
            }
        } else if (StringUtils.equals(oprKey, "delete") || StringUtils.equals(oprKey, "unaudit")) {
            String billNo = (String) this.getModel().getValue("billno");
            String message = StringUtils.equals(oprKey, "delete") ? String.format(ResManager.loadKDString("项目需求清单“%s”已生成项目采购清单，不允许删除。", "ProjectDemandBillPlugin_2", "mmc-pmts-formplugin"), billNo)
                    : String.format(ResManager.loadKDString("项目需求清单“%s”已生成项目采购清单，不允许反审核。", "ProjectDemandBillPlugin_3", "mmc-pmts-formplugin"), billNo);
            // ispush marks a bill that has already been pushed on. Delete and unaudit are both
            // refused then, and only the wording differs by operation key.
            Boolean ispush = (Boolean) this.getModel().getValue("ispush");
            if (ispush) {
                setErrorInfo(message, errorInfoes);
            }
        }

        // Showing the result and setting cancel together means the user sees why, and the
        // operation never runs.
        if (errorInfoes.size() > 0) {
            result.setAllErrorInfo(errorInfoes);
            this.getView().showOperationResult(result);
            args.setCancel(true);
        }
    }

    /**
     * 构造当前单据的错误信息并加入列表
     *
     * @param msg 错误信息
     * @param errorInfoes 错误信息列表
     */
    private void setErrorInfo(String msg, List<OperateErrorInfo> errorInfoes) {
        // The error is tied to this entity key and to the current bill's id, so the result dialog
        // shows it against this bill, with a fixed code and level "Error".
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(msg);
        error.setEntityKey("pmts_demand_list");
        error.setErrorCode("errorcode_001");
        error.setErrorLevel("Error");
        error.setPkValue(this.getModel().getValue("id"));
        errorInfoes.add(error);
    }

}
