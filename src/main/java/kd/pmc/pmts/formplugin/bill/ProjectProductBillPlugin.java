/*
 * Drives the project production list bill form, saved under entity key "pmts_production_list". It
 * listens for F7 lookups on the project, WBS, task and unit fields. Project, WBS and task
 * filtering and the syncing after a pick go through ProjectWbsTaskHelper. The unit list is limited
 * to the chosen material's units. Push, delete and unaudit are checked first: errors are collected
 * into OperateErrorInfo entries, shown in one result, and the operation is cancelled.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.ArrayList;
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
 * 项目生产清单单据插件
 */
public class ProjectProductBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // Call the base class first so its registrations are kept before this plugin's listeners
        // are added.
        super.registerListener(e);
        BasedataEdit wbs = this.getView().getControl("wbs");
        // Unlike the demand list plugin, no control is null-checked here, so all four fields must
        // be present on the form for registration to succeed.
        wbs.addBeforeF7SelectListener(this);
        wbs.addAfterF7SelectListener(this);

        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7SelectListener(this);
        project.addAfterF7SelectListener(this);

        BasedataEdit task = this.getView().getControl("task");
        task.addBeforeF7SelectListener(this);
        task.addAfterF7SelectListener(this);

        BasedataEdit unit = this.getView().getControl("unit");
        unit.addBeforeF7SelectListener(this);
        unit.addAfterF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //根据字段Key分别设置F7过滤条件
        String sourceID = evt.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
        if (sourceID.equals("project") || sourceID.equals("wbs") ||
                sourceID.equals("task")) {
            //为项目、WBS、任务设置过滤条件
            DynamicObject dataEntity = this.getModel().getDataEntity();
            // The production list entity key lets the helper apply the filters for this bill type.
            ProjectWbsTaskHelper.beforeF7Select(sourceID, dataEntity, showParameter, "pmts_production_list");
        } else if (sourceID.equals("unit")) {
            // The material is read from "materialno", and it must be set before a unit can be
            // chosen.
            DynamicObject material = (DynamicObject) this.getModel().getValue("materialno");
            if (material == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择物料信息。", "ProjectProductBillPlugin_0", "mmc-pmts-formplugin"));
                // Cancelling keeps the unit list closed until a material is chosen.
                evt.setCancel(true);
            } else {
                // Here masterid is read as a referenced object and its id is taken, because the
                // multi-unit table is keyed by the master material.
                DynamicObject masterMaterial = material.getDynamicObject("masterid");
                // The manufacturing unit "mftunit" is what gets added as the extra allowed unit.
                DynamicObject mftUnit = material.getDynamicObject("mftunit");
                QFilter qFilter = new QFilter("materialid", "=", masterMaterial.get("id"));
                DynamicObjectCollection dynamicObjects = QueryServiceHelper
                        .query("bd_multimeasureunit", "measureunitid", new QFilter[]{qFilter});
                // Example: multi-unit rows 201 and 202 plus mftunit 200 give the filter id in
                // (201, 202, 200). With no rows, only the mftunit stays.
                List<Long> unitIds = dynamicObjects.stream().map(o -> o.getLong("measureunitid"))
                        .collect(Collectors.toList());
                if (mftUnit != null) {
                    unitIds.add(mftUnit.getLong("id"));
                }
                qFilter = new QFilter("id", "in", unitIds);
                // Appended to the list's existing filters rather than put in their place.
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
            }

        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        // All four registered fields come here after a pick, and the helper updates the related
        // model fields.
        ProjectWbsTaskHelper.afterF7Select(evt, this.getModel());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String oprKey = operate.getOperateKey();
        List<OperateErrorInfo> errorInfoes = new ArrayList<>();
        OperationResult result = new OperationResult();
        if (StringUtils.equals(oprKey, "push")) {
            String billStatus = (String) this.getModel().getValue("billstatus");
            // Push is refused unless billstatus is "C". The message names the bill by its number.
            if (!StringUtils.equals(billStatus, "C")) {
                setErrorInfo(String.format(ResManager.loadKDString("项目生产清单%s未审核，无法下推。", "ProjectProductBillPlugin_1", "mmc-pmts-formplugin"),
                        this.getModel().getValue("billno")), errorInfoes);
            }
        } else if (StringUtils.equals(oprKey, "delete") || StringUtils.equals(oprKey, "unaudit")) {
            String billNo = (String) this.getModel().getValue("billno");
            String message = StringUtils.equals(oprKey, "delete") ? String.format(ResManager.loadKDString("项目生产清单“%s”已生成生产工单，不允许删除。", "ProjectProductBillPlugin_2", "mmc-pmts-formplugin"), billNo)
                    : String.format(ResManager.loadKDString("项目生产清单“%s”已生成生产工单，不允许反审核。", "ProjectProductBillPlugin_3", "mmc-pmts-formplugin"), billNo);
            // Once the bill has been pushed on, as shown by ispush, both delete and unaudit are
            // refused, with wording chosen by the operation key.
            Boolean ispush = (Boolean) this.getModel().getValue("ispush");
            if (ispush) {
                setErrorInfo(message, errorInfoes);
            }
        }

        // On any error the result is shown and the event is cancelled, so the operation does not
        // run.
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
        // Ties the error to the production list entity and the current bill id, with a fixed code
        // and level, so the dialog shows it against this bill.
        OperateErrorInfo error = new OperateErrorInfo();
        error.setMessage(msg);
        error.setEntityKey("pmts_production_list");
        error.setErrorCode("errorcode_001");
        error.setErrorLevel("Error");
        error.setPkValue(this.getModel().getValue("id"));
        errorInfoes.add(error);
    }
}
