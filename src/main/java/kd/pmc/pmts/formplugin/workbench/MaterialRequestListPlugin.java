/*
 * Drives the material requirement list edit form. It sets which fields are required from a
 * manufacturing system parameter, and it prefills project, WBS, task, accounting org and ship type
 * from the custom params passed when a new bill is opened. The user can pick a source contract or
 * sale order line, and that line's data is copied back into the form. When the source type is A or
 * B, materialplan may only come from that source list: beforeF7Select redirects the F7 button to
 * showBillList, closedCallBack fills the fields while fillingFromSourceBill is set, and
 * propertyChanged resets a value that arrives any other way. After a successful generate it
 * simulates the matching push button, and push results are shown as notifications.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.manusys.ManuSysParamUtils;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mmc.fmm.common.util.StringDateUtils;
import kd.pmc.pmts.business.helper.MaterialAutoBotpHelper;
import kd.pmc.pmts.business.helper.MaterialRequestListHelper;

/**
 * @description: 物料需求清单 form plugin
 **/
public class MaterialRequestListPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, HyperLinkClickListener, ClickListener {

    /**
     * True only while fillSourceBillInfo is writing fields. propertyChanged reads it so that a
     * materialplan value copied from the chosen source line is kept, not cleared as an entry made
     * outside the source list.
     */
    private boolean fillingFromSourceBill = false;

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // 根据系统参数设置必录字段
        setFieldMustInputByParam();
        // 如果是从项目交付界面进入的，设置发货类型为只读，来源类型只显示销售合同和销售订单
        Object fromPrjDelivery = getView().getFormShowParameter().getCustomParams().get("from_prjdelivery");
        // Boolean.TRUE.equals treats a missing or non-Boolean parameter as false, so an ordinary
        // opening leaves shiptype and sourcetype editable and unchanged.
        if (Boolean.TRUE.equals(fromPrjDelivery)) {
            getView().setEnable(Boolean.FALSE, "shiptype");
            // 当shiptype为B时，sourcetype设为只读
            Object shiptype = getView().getFormShowParameter().getCustomParams().get("shiptype");
            // With shiptype B the source type is locked; for any other value, including null, the
            // combo is restricted to the two source types below.
            if ("B".equals(shiptype)) {
                getView().setEnable(Boolean.FALSE, "sourcetype");
            } else {
                ComboEdit sourceTypeCombo = this.getView().getControl("sourcetype");
                List<ComboItem> items = new ArrayList<>();
                // 添加销售合同选项
                ComboItem contractItem = new ComboItem();
                contractItem.setValue("A");
                contractItem.setCaption(new LocaleString(ResManager.loadKDString("销售合同", "MaterialRequestListPlugin_4", "mmc-pmts-formplugin", new Object[0])));
                items.add(contractItem);
                // 添加销售订单选项
                ComboItem saleItem = new ComboItem();
                saleItem.setValue("B");
                saleItem.setCaption(new LocaleString(ResManager.loadKDString("销售订单", "MaterialRequestListPlugin_5", "mmc-pmts-formplugin", new Object[0])));
                items.add(saleItem);
                // Replaces the whole item list on the control, so any other source types defined
                // on the field are no longer offered in this view.
                sourceTypeCombo.setComboItems(items);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 1. 生单成功：执行转单操作
        if ("generate".equals(operateKey) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            this.botpOperation();
        }
        // 2. 单据转换按钮列表（处理转单操作的成功/失败提示）
        else if (pushButtonList().contains(operateKey)) {
            boolean success = afterDoOperationEventArgs.getOperationResult().isSuccess();
            if (success) {
                this.getView().showTipNotification(ResManager.loadKDString( "操作成功。", "MaterialRequestListPlugin_0", "mmc-pmts-formplugin", new Object[0]));
            } else {
                String message = afterDoOperationEventArgs.getOperationResult().getMessage();
                this.getView().showErrorNotification(message);
            }
        }
    }

    /**
     * Operation keys whose result this plugin reports; a new push operation must be added here to
     * get the success tip or the error message. The list is rebuilt on every call.
     */
    private List<String> pushButtonList() {
        List<String> result = new ArrayList<>(2);
        result.add("pushoutsrcorder");
        result.add("pushprodorder");
        result.add("pushpurchaserequest");
        result.add("pushandsvpurchase");
        result.add("pushandsvoutsrcorder");
        result.add("pushandsvprodorder");
        return result;
    }

    /**
     * 根据物料属性模拟点击对应的转单按钮
     */
    private void botpOperation() {
        // Both materialplan and a non-blank materialproperty are needed; the helper chooses which
        // button in the toolbar tbmain to simulate from the materialproperty value.
        DynamicObject materialplan = (DynamicObject) this.getModel().getValue("materialplan");
        // 物料需求计划字段必须有值，才执行转单
        if (materialplan != null) {
            String materialattr = (String) getModel().getValue("materialproperty");
            if (StringUtils.isNotBlank(materialattr)) { // 避免空指针异常
                MaterialAutoBotpHelper.simulateButtonClick(materialattr, getView(), "tbmain");
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Values are copied exactly as passed, so a missing parameter sets the field to null.
        this.getModel().setValue("project", customParams.get("newadd_param_project"));
        this.getModel().setValue("wbs", customParams.get("newadd_param_wbs"));
        // 根据WBS的会计组织赋值
        fillAccountingOrgFromWbs(customParams);
        Object taskObject = customParams.get("newadd_param_task");
        // A task parameter whose string form is "0" counts as no task; for example a value of 0L
        // gives "0" and the task block is skipped.
        if (taskObject != null && !StringUtils.equals(taskObject.toString(), "0")) {
            this.getModel().setValue("task", taskObject);
            DynamicObject task = (DynamicObject) getModel().getValue("task");
            this.getModel().setValue("reqtimetype", task.getString("reqtimetype"));
            // Must come after task and reqtimetype are set, because reqTimeTypeChanged reads both
            // back from the model to compute reqdate.
            this.reqTimeTypeChanged();
        }
        // 从项目交付界面进入时，设置发货类型
        Object fromPrjDelivery = customParams.get("from_prjdelivery");
        if (Boolean.TRUE.equals(fromPrjDelivery)) {
            Object shiptype = customParams.get("shiptype");
            if (shiptype != null) {
                this.getModel().setValue("shiptype", shiptype);
            }
        }
        // 如果有来源单据行，自动带出来源单据序号
        fillSourceSeqFromSourceBill();
        // 根据系统参数，设置 WBS、任务、发货组织的必录状态
        setMustInputByParamForNew();
    }

    /**
     * 根据WBS的会计组织赋值
     */
    private void fillAccountingOrgFromWbs(Map<String, Object> customParams) {
        // An accountorg that already has a value wins, and the WBS is not looked up.
        Object existingAccountOrg = this.getModel().getValue("accountorg");
        if (existingAccountOrg != null) {
            return;
        }
        Object wbsParam = customParams.get("newadd_param_wbs");
        if (wbsParam == null) {
            return;
        }
        // The parameter may be a Long or any value whose string parses as a long; for example
        // "123" becomes 123L. Zero is treated as no WBS.
        Long wbsId = (wbsParam instanceof Long) ? (Long) wbsParam : Long.valueOf(wbsParam.toString());
        if (wbsId.longValue() == 0L) {
            return;
        }
        // Loads only the accountingorg field of the pmts_wbs record; a missing record or an empty
        // org leaves accountorg unset.
        DynamicObject wbsFull = BusinessDataServiceHelper.loadSingle(wbsId, "pmts_wbs", "accountingorg");
        if (wbsFull != null) {
            DynamicObject accountingOrg = wbsFull.getDynamicObject("accountingorg");
            if (accountingOrg != null) {
                this.getModel().setValue("accountorg", accountingOrg.getPkValue());
            }
        }

    }

    /**
     * 如果有来源单据行，自动带出来源单据序号
     */
    private void fillSourceSeqFromSourceBill() {
        Object sourceEntryIdObj = this.getModel().getValue("sourceentryid");
        Object sourceTypeObj = this.getModel().getValue("sourcetype");
        if (null == sourceEntryIdObj || null == sourceTypeObj) {
            return;
        }
        // The helper is queried with a one-element list and the result is looked up by the same
        // id; if that id has no entry, sourceseq keeps its current value.
        Long entryId = (Long) sourceEntryIdObj;
        // 调用 Helper 的通用方法，传入来源类型和单据行ID集合
        Map<Long, Map<String, Object>> resultMap = MaterialRequestListHelper.querySourceBillInfoByType(
                (String) sourceTypeObj, Collections.singletonList(entryId));
        Map<String, Object> infoMap = resultMap.get(entryId);
        if (null != infoMap) {
            this.getModel().setValue("sourceseq", infoMap.get("sourceseq"));
        }
    }

    /**
     * Derives reqdate from the task plan dates. Type A uses planstartdate and type B uses
     * planenddate, each shifted by deviationdays; for example, a plan start date D with
     * deviationdays 5 gives D shifted by 5 days. If the task, deviationdays or the chosen date is
     * missing, or the type is neither A nor B, reqdate is set to null and the previous value is
     * overwritten.
     */
    private void reqTimeTypeChanged() {
        String reqtimeType = (String) this.getModel().getValue("reqtimetype");
        DynamicObject task = (DynamicObject) this.getModel().getValue("task");
        Date reqtime = null;
        if (task != null) {
            Date planStartDate = task.getDate("planstartdate");
            Date planEndDate = task.getDate("planenddate");
            Integer deviationDays = (Integer) this.getModel().getValue("deviationdays");
            if (deviationDays != null) {
                if ("A".equals(reqtimeType) && planStartDate != null) {
                    reqtime = StringDateUtils.getAfterXDaysData(planStartDate, deviationDays);
                } else if ("B".equals(reqtimeType) && planEndDate != null) {
                    reqtime = StringDateUtils.getAfterXDaysData(planEndDate, deviationDays);
                }
            }
        }
        this.getModel().setValue("reqdate", reqtime);
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 给来源单据编号文本框绑定点击监听器
        TextEdit sourcebillno = this.getControl("sourcebillno");
        // The click listener opens the source bill list; the hyperlink listener opens the already
        // chosen source bill.
        sourcebillno.addClickListener(this);
        sourcebillno.addHyperClickListener(this);
        // 给物料需求计划字段注册原生F7选择监听
        BasedataEdit materialplanEdit = this.getControl("materialplan");
        // Without this registration beforeF7Select is never called, and the native material
        // selector could not be redirected to the source list.
        materialplanEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void click(EventObject evt) {
        // 判断点击的是哪个控件
        Control sourceField = (Control) evt.getSource();
        // The control key is checked so that clicks from any other control that shares this
        // listener do nothing.
        if (StringUtils.equals("sourcebillno", sourceField.getKey())) {
            this.showBillList();
        }
    }

    /**
     * 显示合同/销售订单列表
     */
    protected void showBillList() {
        // 来源类型：A 表示销售合同，B 表示销售订单
        Object sourceTypeObj = this.getModel().getValue("sourcetype");
        // Source type is checked before project. Each failed check shows an error and opens no
        // list.
        if (StringUtils.isBlank(sourceTypeObj)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择来源类型。", "MaterialRequestListPlugin_1", "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        Object projectObj = this.getModel().getValue("project");
        if (StringUtils.isBlank(projectObj)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请选择项目。", "MaterialRequestListPlugin_2", "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        String sourceType = (String) sourceTypeObj;
        DynamicObject project = (DynamicObject) projectObj;
        // 准备参数Map
        Map<String, Object> paramMap = new HashMap<>(16);
        paramMap.put("sourcetype", sourceType);
        // The project is passed as the DynamicObject held in the model; the cast above assumes the
        // field holds a basedata value.
        paramMap.put("project", project);
        paramMap.put("view", this.getView());
        paramMap.put("callBackListener", this.getClass().getName());
        // A source type other than A or B opens nothing and shows no message.
        switch (sourceType) {
            case "A":
                // 调用Helper显示销售合同汇总列表
                MaterialRequestListHelper.showContractF7DemandSource(paramMap);
                break;
            case "B":
                // 调用Helper显示销售订单汇总列表
                MaterialRequestListHelper.showSaleOrderF7DemandSource(paramMap);
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // 返回值为 ListSelectedRowCollection，解析逻辑在 Helper 中
        switch (actionId) {
            // Only the action ids for source types A and B are handled; any other closed form is
            // ignored.
            case "sourcetype\uff1aA":
            case "sourcetype\uff1aB":
                // The helper turns the selected rows and the action id into a field map. A null
                // map makes fillSourceBillInfo return without changing anything.
                ListSelectedRowCollection rows = (ListSelectedRowCollection) closedCallBackEvent.getReturnData();
                Map<String, Object> infoMap = MaterialRequestListHelper.resolveSourceBillInfo(rows, actionId);
                fillSourceBillInfo(infoMap);
                break;
            default:
                break;
        }
    }

    /**
     * 回填所选来源单据的信息
     *
     * @param infoMap 来源单据信息
     */
    private void fillSourceBillInfo(Map<String, Object> infoMap) {
        if (null == infoMap) {
            return;
        }
        // The flag is set before the first setValue. The finally block clears it even if a
        // setValue throws; otherwise later materialplan entries would never be rejected.
        this.fillingFromSourceBill = true;
        try {
            this.getModel().setValue("sourcebillno", infoMap.get("sourcebillno"));
            this.getModel().setValue("sourcebillid", infoMap.get("sourcebillid"));
            this.getModel().setValue("sourceseq", infoMap.get("sourceseq"));
            this.getModel().setValue("sourceentryid", infoMap.get("sourceentryid"));
            this.getModel().setValue("planshipqty", infoMap.get("planshipqty"));
            this.getModel().setValue("shipdate", infoMap.get("shipdate"));
            // reqdate receives the same value as shipdate.
            this.getModel().setValue("reqdate", infoMap.get("shipdate"));
            Object requireType = infoMap.get("requiretypeid");
            // requiretypeid is written only when the map holds a DynamicObject; otherwise the
            // current value is kept.
            if (requireType instanceof DynamicObject) {
                this.getModel().setValue("requiretypeid", requireType);
            }
            this.getModel().setValue("baseunit", infoMap.get("baseunit"));
            // 数量为空时默认为0
            Object qtyObj = infoMap.get("quantity");
            // A missing quantity becomes 0 here. Other missing keys become null.
            this.getModel().setValue("quantity", qtyObj != null ? qtyObj : BigDecimal.ZERO);
            // 物料赋值
            this.getModel().setValue("materialplan", infoMap.get("materialplan"));
            // 匹配发货类型
            String shipmentInvoice = (String) infoMap.get("shipmentinvoice");
            String shipType = MaterialRequestListHelper.resolveShipTypeByShipmentInvoice(shipmentInvoice);
            // A null ship type leaves shiptype and its enabled state unchanged. A resolved type
            // locks the field until sourcetype changes, and propertyChanged then re-enables it.
            if (shipType != null) {
                this.getModel().setValue("shiptype", shipType);
                // 发货类型确定后，设置为不可修改
                this.getView().setEnable(Boolean.FALSE, "shiptype");
            }
        } finally {
            this.fillingFromSourceBill = false;
        }
    }

    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        switch (fieldName) {
            case "sourcebillno":
                this.showSourceBill();
                break;
            default:
                break;
        }
    }

    /**
     * 打开来源单据详情页
     */
    private void showSourceBill() {
        final Object sourcebillid = this.getModel().getValue("sourcebillid");
        // 使用工具方法获取来源单据实体
        String sourceBillEntity = MaterialRequestListHelper.getSourceBillEntity(this.getModel().getValue("sourcetype"));
        // Nothing opens when there is no source bill id or when no entity is found for the current
        // source type.
        if (sourcebillid != null && StringUtils.isNotBlank(sourceBillEntity)) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(sourceBillEntity);
            showParameter.setPkId(sourcebillid);
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // The source bill opens read-only in a new main tab, so it cannot be edited from here.
            showParameter.setStatus(OperationStatus.VIEW);
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        final String fieldKey = e.getProperty().getName();
        // A new source type invalidates everything copied from the previous source line, so those
        // fields are cleared and shiptype is unlocked.
        if (StringUtils.equals(fieldKey, "sourcetype")) {
            // 来源类型变化时，清空物料及来源单据带出的字段
            this.getModel().setValue("materialplan", null);
            this.getModel().setValue("sourcebillno", null);
            this.getModel().setValue("sourcebillid", null);
            this.getModel().setValue("sourceseq", null);
            this.getModel().setValue("sourceentryid", null);
            this.getModel().setValue("planshipqty", null);
            this.getModel().setValue("shipdate", null);
            this.getModel().setValue("baseunit", null);
            this.getModel().setValue("quantity", null);
            // 清空带出来的发货类型，恢复可编辑
            this.getModel().setValue("shiptype", null);
            this.getView().setEnable(Boolean.TRUE, "shiptype");
            this.getModel().setValue("reqdate", null);
        }
        // 直运需求变化时，更新执行组织的必录状态
        if (StringUtils.equals(fieldKey, "dirdemand")) {
            boolean wtoMustInput = ManuSysParamUtils.isWtoMustInputEnabled();
            // 直运需求：changeSet[0].getNewValue() 是 Boolean 类型
            boolean isDirectDemand = Boolean.TRUE.equals(e.getChangeSet()[0].getNewValue());
            // 执行组织必录条件：开关开启 且 直运需求开启，同时满足时才必录
            setMustInput("executingorg", wtoMustInput && isDirectDemand);
        }
        // 物料变化时：如果为空，清空来源单据信息；如果有值且来源类型为销售合同/销售订单，只允许通过F7选择
        if (StringUtils.equals(fieldKey, "materialplan")) {
            Object newValue = e.getChangeSet()[0].getNewValue();
            // An empty material also clears remainqty, which a source type change does not clear.
            if (newValue == null) {
                // 清空来源单据信息及带出的字段
                this.getModel().setValue("sourcebillno", null);
                this.getModel().setValue("sourcebillid", null);
                this.getModel().setValue("sourceseq", null);
                this.getModel().setValue("sourceentryid", null);
                this.getModel().setValue("reqdate", null);
                this.getModel().setValue("quantity", null);
                this.getModel().setValue("remainqty", null);
                this.getModel().setValue("planshipqty", null);
                this.getModel().setValue("shipdate", null);
                this.getModel().setValue("baseunit", null);
            } else {
                Object sourceType = this.getModel().getValue("sourcetype");
                // The value is kept when it was filled from a source line or when the source type
                // is not A or B. F7 button clicks were already cancelled in beforeF7Select, so a
                // value that reaches this point with A or B came from elsewhere and is reset.
                if (this.fillingFromSourceBill || !isContractOrSaleSourceType(sourceType)) {
                    return;
                }
                // F7选物料后由 beforeF7Select拦截，此处由已填充标识放行，只剩下粘贴、接口等非F7场景
                this.getModel().setValue("materialplan", null);
                this.getView().showTipNotification(
                        ResManager.loadKDString("来源类型为项目销售合同或项目销售订单时，请根据F7选择物料。",
                                "MaterialRequestListPlugin_6", "mmc-pmts-formplugin", new Object[0]));
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "materialplan":
                // 来源类型为销售合同/销售订单时，拦截原生F7，改为走来源单据列表
                Object sourcetypeObj = this.getModel().getValue("sourcetype");
                if (isContractOrSaleSourceType(sourcetypeObj)) {
                    BasedataEdit materialplanEdit = this.getControl("materialplan");
                    // isF7Click separates a click on the lookup button from other ways of starting
                    // the selector; only the button click is cancelled and redirected to the
                    // source list.
                    if (materialplanEdit.isF7Click()) {
                        beforeF7SelectEvent.setCancel(true);
                        this.showBillList();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * 新增时根据系统参数设置 WBS、任务、发货组织的必录状态
     */
    private void setMustInputByParamForNew() {
        // For new bills, executingorg is always made optional whatever dirdemand holds, unlike
        // setFieldMustInputByParam.
        boolean wtoMustInput = ManuSysParamUtils.isWtoMustInputEnabled();
        setMustInput("wbs", wtoMustInput);
        setMustInput("task", wtoMustInput);
        setMustInput("shippingorg", wtoMustInput);
        // 执行组织不必录
        setMustInput("executingorg", false);
    }

    /**
     * 根据系统参数设置相关字段的必录状态
     * 开关开启时，WBS、任务、发货组织必录；否则非必录
     */
    private void setFieldMustInputByParam() {
        boolean wtoMustInput = ManuSysParamUtils.isWtoMustInputEnabled();
        setMustInput("wbs", wtoMustInput);
        setMustInput("task", wtoMustInput);
        setMustInput("shippingorg", wtoMustInput);
        // 执行组织：开关开启 且 当前直运需求开启，同时满足时才必录
        boolean isDirectDemand = Boolean.TRUE.equals(this.getModel().getValue("dirdemand"));
        setMustInput("executingorg", wtoMustInput && isDirectDemand);
    }

    /**
     * 设置字段必录标识
     *
     * @param key       字段 key
     * @param mustInput 是否必录
     */
    private void setMustInput(String key, boolean mustInput) {
        // Returns without changes if the view has no control with this key. The control must be a
        // basedata editor.
        BasedataEdit edit = this.getView().getControl(key);
        if (edit == null) {
            return;
        }
        // 字段属性和控件同时设置
        BasedataProp prop = (BasedataProp) edit.getProperty();
        // Setting both the property and the control keeps field validation and the on-screen
        // required mark the same; updateView then sends the change to the client.
        prop.setMustInput(mustInput);
        edit.setMustInput(mustInput);
        this.getView().updateView(key);
    }

    /**
     * 来源类型是否为项目销售合同（A）或项目销售订单（B）
     *
     * @param sourceType 来源类型
     * @return true 表示来源类型为 A 或 B，false 表示为null或其他类型
     */
    private boolean isContractOrSaleSourceType(Object sourceType) {
        if (sourceType == null) {
            return false;
        }
        // toString lets a String or any other value type be compared; for example "A" gives true,
        // "C" gives false, and null returned false above.
        String type = sourceType.toString();
        return "A".equals(type) || "B".equals(type);
    }
}
