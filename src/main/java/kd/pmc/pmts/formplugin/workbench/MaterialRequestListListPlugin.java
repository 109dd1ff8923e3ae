/*
 * Extends the material request list with three extra flows. On submit, it checks each selected
 * bill's requirement date against the project calendar; if any date falls on a non-working day,
 * submission is paused and a Yes/No confirm is shown, and confirmCallBack then submits the bills
 * itself. After a successful upgrade operation, it checks that the selected rows share the same
 * organisation, project, WBS, task, executing organisation and shipping organisation, then opens a
 * modal upgrade form whose result returns through closedCallBack. The toolbar item queryoslog
 * opens the offset logs that reference the selected bills, and a successful generate operation
 * triggers a push driven by the bill's material property.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bd.mpdm.common.calendar.CalendarHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.pmc.pmts.business.helper.MaterialAutoBotpHelper;

/**
 * 描述 生产管理材料清单列表插件
 *
 */
public class MaterialRequestListListPlugin extends AbstractListPlugin {

    /**
     * Intercepts operations before they run, and only for submit; any other operation key passes
     * through untouched.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate op = (FormOperate) args.getSource();
        // A missing source yields an empty key, so no branch below matches.
        String key = op != null ? op.getOperateKey() : "";
        // checkDate may cancel the args, which stops the platform's own submit and leaves the
        // confirm dialog to finish the work.
        if (StringUtils.equals(key, "submit")) { // 提交
            // 提交前校验需求日期
            checkDate(args);

        }
    }

    /**
     * 调取列表工具栏点击监听 函数
     *
     * @param evt 调取列表工具栏点击监听事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Only the queryoslog toolbar item is handled here; the event is cancelled only when
        // nothing is selected.
        if (StringUtils.equals(itemKey, "queryoslog")) { // 冲减日志查询
            // 调取查询冲减日志方法
            queryOsLog(evt);
        }
    }

    /**
     * 查询冲减日志方法
     *
     * @param evt 调取列表工具栏点击监听事件
     */
    private void queryOsLog(BeforeItemClickEvent evt) {
        // 获取当前选中的数据
        BillList billList = this.getControl("billlistap");
        // The selected rows come from the list control billlistap, and their primary keys are the
        // offset source ids used below.
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) { // 若当前选择数据为空
            // 进行提示
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要查询冲减日志的数据。",
                    "MaterialRequestListListPlugin_14",
                    "mmc-pmts-formplugin", new Object[0]));
            // 取消点击操作
            evt.setCancel(true);
        } else {
            // 获取冲减来源id
            Object[] ids = selectedRows.getPrimaryKeyValues();
            // 搜集冲减日志单据
            Set<Long> logIds = new HashSet<>(4);
            // 加载冲减日志数据
            QFilter filter = new QFilter("offsetentry.offsetbillid", "in", ids);
            // Finds every pmts_pmroffsetlog whose offsetentry.offsetbillid is one of the selected
            // keys; only the log id is read, and the HashSet drops duplicates when one log has
            // entries for several selected bills.
            DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pmts_pmroffsetlog",
                    "id", filter.toArray(), null);
            // The DataSet is closed in finally, so the query resource is released even if reading
            // a row throws.
            try {
                for (Row row : dataSet) {
                    logIds.add(row.getLong("id"));
                }
            } finally {
                if (dataSet != null) {
                    // 完成后释放资源
                    dataSet.close();
                }
            }
            // 创建列表展示参数
            ListShowParameter listParameter = new ListShowParameter();
            // 设置选中的模型标识
            listParameter.setBillFormId("pmts_pmroffsetlog");
            // 设置在新的标签页显示
            listParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            // 创建过滤条件
            QFilter listQ = new QFilter("id", "in", logIds);
            // 设置过滤条件
            listParameter.getListFilterParameter().setFilter(listQ);
            // 设置跳转过去的id
            for (Long logId : logIds) {
                // Each collected log id is also registered as a link-query key, in addition to the
                // id filter set above.
                listParameter.addLinkQueryPkId(logId);
            }
            // 设置不显示过滤条件
            listParameter.setShowFilter(false);
            // The user cannot widen the result past the collected log ids, because both the filter
            // panel and quick filter are hidden.
            listParameter.setShowQuickFilter(false);
            // 进行跳转
            this.getView().showForm(listParameter);
        }
    }

    /**
     * 执行材料清单升版，打开项目升版窗口
     */
    private void doUpgrade() {
        // Called from afterDoOperation once the upgrade operation succeeds, and it uses the same
        // list selection; each validation failure shows a message and returns without opening any
        // form.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (selectedRows == null || selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择需要升级的数据。",
                    "MaterialRequestListListPlugin_5",
                    "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        
        // Only these primary keys go forward; the bills are reloaded with just the six reference
        // fields needed for the consistency check.
        Object[] ids = selectedRows.getPrimaryKeyValues();
        
        // 根据ID加载材料清单数据
        DynamicObject[] materialReqs = BusinessDataServiceHelper.load("pmts_materialreqlist",
                "id,org,project,wbs,task,executingorg,shippingorg",
                new QFilter[]{new QFilter("id", "in", ids)});
        
        // Rows that are selected but can no longer be loaded produce the not-found tip rather than
        // an empty upgrade form.
        if (materialReqs == null || materialReqs.length == 0) {
            this.getView().showTipNotification(ResManager.loadKDString("未找到选中的数据。",
                    "MaterialRequestListListPlugin_6",
                    "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        
        // 检查所有选中数据的创建组织、项目、WBS、任务、执行组织和发货组织是否一致
        String checkResult = checkFieldConsistency(materialReqs);
        // A non-blank result is the localized message for the first field that differs, shown as
        // an error.
        if (StringUtils.isNotBlank(checkResult)) {
            this.getView().showErrorNotification(checkResult);
            return;
        }
        
        // 构建锁字段值（空字段不锁）
        Map<String, Object> lockValues = buildLockValues(materialReqs);
        
        // 构建升版参数
        DynamicObject firstReq = materialReqs[0];
        // Project and creation org come from the first bill, which is representative because
        // checkFieldConsistency has already passed.
        Object projectId = getFieldId(firstReq, "project");
        Object createOrgId = getFieldId(firstReq, "org");
        
        // These custom params are the whole contract with fmm_project_upgrade; each lock value is
        // null when the first bill has no value for that field.
        Map<String, Object> customParams = new HashMap<>(8);
        customParams.put("entitynumber", "pmts_materialreqlist");
        // The key array is copied into a List before being put into the params.
        List<Object> idList = new ArrayList<>(ids.length);
        for (Object id : ids) {
            idList.add(id);
        }
        customParams.put("ids", idList);
        customParams.put("sourceBillType", "pmts_materialreqlist");
        customParams.put("projectId", projectId);
        customParams.put("createOrgId", createOrgId);
        // lockValues holds only non-null fields, so get returns null for fields that are left
        // unlocked.
        customParams.put("lockWbsId", lockValues.get("wbs"));
        customParams.put("lockTaskId", lockValues.get("task"));
        customParams.put("lockExecutingOrgId", lockValues.get("executingorg"));
        customParams.put("lockShippingOrgId", lockValues.get("shippingorg"));
        
        // 显示项目升版插件窗口
        FormShowParameter showParameter = new FormShowParameter();
        // The upgrade form opens modally, and its outcome returns through closedCallBack under the
        // action id upgrade.
        showParameter.setFormId("fmm_project_upgrade");
        showParameter.setCustomParams(customParams);
        // The action id upgrade must match the string tested in closedCallBack, or the result is
        // never handled.
        showParameter.setCloseCallBack(new CloseCallBack(this, "upgrade"));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter);
    }
    
    /**
     * 检查所有选中数据的创建组织、项目、WBS、任务、执行组织和发货组织是否一致
     *
     * @param materialReqs 材料清单数组
     * @return 如果不一致返回错误信息，否则返回null
     */
    private String checkFieldConsistency(DynamicObject[] materialReqs) {
        // Each reference takes the first bill's id, even a null one; every later row must equal
        // it. The fields are compared in a fixed order: org, project, WBS, task, executing org,
        // shipping org.
        Object orgId = null;
        Object projectId = null;
        Object wbsId = null;
        Object taskId = null;
        Object executingOrgId = null;
        Object shippingOrgId = null;
        
        // The checks return at the first mismatch, so only one message is ever produced even if
        // several fields differ.
        for (DynamicObject req : materialReqs) {
            Object currentOrgId = getFieldId(req, "org");
            Object currentProjectId = getFieldId(req, "project");
            Object currentWbsId = getFieldId(req, "wbs");
            Object currentTaskId = getFieldId(req, "task");
            Object currentExecutingOrgId = getFieldId(req, "executingorg");
            Object currentShippingOrgId = getFieldId(req, "shippingorg");
            
            // Objects.equals treats two null ids as equal. With WBS ids [null, 5, 5] or [5, null]
            // the check fails at the second row.
            if (req == materialReqs[0]) {
                orgId = currentOrgId;
            } else if (!Objects.equals(orgId, currentOrgId)) {
                return ResManager.loadKDString("选中的数据创建组织不一致，请重新选择。",
                        "MaterialRequestListListPlugin_7",
                        "mmc-pmts-formplugin", new Object[0]);
            }
            
            if (req == materialReqs[0]) {
                projectId = currentProjectId;
            } else if (!Objects.equals(projectId, currentProjectId)) {
                return ResManager.loadKDString("选中的数据项目不一致，请重新选择。",
                        "MaterialRequestListListPlugin_8",
                        "mmc-pmts-formplugin", new Object[0]);
            }
            
            if (req == materialReqs[0]) {
                wbsId = currentWbsId;
            } else if (!Objects.equals(wbsId, currentWbsId)) {
                return ResManager.loadKDString("选中的数据WBS不一致，请重新选择。",
                        "MaterialRequestListListPlugin_9",
                        "mmc-pmts-formplugin", new Object[0]);
            }
            
            if (req == materialReqs[0]) {
                taskId = currentTaskId;
            } else if (!Objects.equals(taskId, currentTaskId)) {
                return ResManager.loadKDString("选中的数据任务不一致，请重新选择。",
                        "MaterialRequestListListPlugin_10",
                        "mmc-pmts-formplugin", new Object[0]);
            }
            
            if (req == materialReqs[0]) {
                executingOrgId = currentExecutingOrgId;
            } else if (!Objects.equals(executingOrgId, currentExecutingOrgId)) {
                return ResManager.loadKDString("选中的数据执行组织不一致，请重新选择。",
                        "MaterialRequestListListPlugin_11",
                        "mmc-pmts-formplugin", new Object[0]);
            }
            
            if (req == materialReqs[0]) {
                shippingOrgId = currentShippingOrgId;
            } else if (!Objects.equals(shippingOrgId, currentShippingOrgId)) {
                return ResManager.loadKDString("选中的数据发货组织不一致，请重新选择。",
                        "MaterialRequestListListPlugin_12",
                        "mmc-pmts-formplugin", new Object[0]);
            }
        }
        
        // null means every compared field matched across all rows; doUpgrade tests the result with
        // isNotBlank.
        return null;
    }
    
    /**
     * 从字段中获取ID值
     *
     * @param data 实体对象
     * @param fieldKey 字段标识
     * @return 字段ID
     */
    private Object getFieldId(DynamicObject data, String fieldKey) {
        // Reads the reference id through the property path fieldKey.id first. If that returns
        // null, it falls back to the referenced object's primary key, and it returns null when the
        // field itself is empty.
        Object pkValue = data.get(fieldKey + ".id");
        if (pkValue != null) {
            return pkValue;
        }
        // Used by both checkFieldConsistency and doUpgrade so that all comparisons use the same id
        // resolution.
        DynamicObject fieldValue = data.getDynamicObject(fieldKey);
        return fieldValue != null ? fieldValue.getPkValue() : null;
    }
    
    /**
     * 构建锁字段值Map
     * 如果字段值为空，则不锁定该字段（不放入锁字段Map中）
     *
     * @param materialReqs 材料清单数组
     * @return 锁字段值Map
     */
    private Map<String, Object> buildLockValues(DynamicObject[] materialReqs) {
        // Reads only the first bill. Each of the four fields is added under its own key only when
        // its referenced object is present, so an empty field leaves that key absent.
        Map<String, Object> lockValues = new HashMap<>(4);
        DynamicObject firstReq = materialReqs[0];
        
        // WBS字段
        DynamicObject wbs = firstReq.getDynamicObject("wbs");
        // The map keys wbs, task, executingorg and shippingorg are what doUpgrade looks up when it
        // fills the lock params.
        if (wbs != null) {
            lockValues.put("wbs", wbs.getPkValue());
        }
        
        // 任务字段
        DynamicObject task = firstReq.getDynamicObject("task");
        if (task != null) {
            lockValues.put("task", task.getPkValue());
        }
        
        // 执行组织字段
        DynamicObject executingOrg = firstReq.getDynamicObject("executingorg");
        if (executingOrg != null) {
            lockValues.put("executingorg", executingOrg.getPkValue());
        }
        
        // 发货组织字段
        DynamicObject shippingOrg = firstReq.getDynamicObject("shippingorg");
        if (shippingOrg != null) {
            lockValues.put("shippingorg", shippingOrg.getPkValue());
        }
        
        return lockValues;
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        // Only results from the upgrade form are handled, and a null return data, such as the form
        // being closed without a value, is ignored.
        String actionId = event.getActionId();
        if (StringUtils.equals("upgrade", actionId) && event.getReturnData() != null) {
            // 项目升版完成后，处理返回结果
            String result = (String) event.getReturnData();
            // The form returns a String: exactly success means the update worked and the list is
            // refreshed; any other string is shown as the error text.
            if ("success".equals(result)) {
                this.getView().showSuccessNotification(ResManager.loadKDString("批量更新成功。",
                        "MaterialRequestListListPlugin_13",
                        "mmc-pmts-formplugin", new Object[0]));
                // 刷新列表
                this.getView().invokeOperation("refresh");
            } else {
                // No refresh happens on failure, so the list still shows the data as it was before
                // the upgrade.
                this.getView().showErrorNotification(result);
            }
        }
    }

    /**
     * 提交前校验选中单据的需求日期是否为工作日
     * @param args 生命周期操作事件
     */
    private void checkDate(BeforeDoOperationEventArgs args) {
        // Maps the selected rows to bill numbers and loads the bills by billno through the cache
        // with only billno, project and reqdate. It then validates the dates, and the list is
        // refreshed whether or not submit was cancelled.
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        List<String> billNos = new ArrayList<>();
        // The loop assumes getSelectedRows returns a collection; bill numbers are gathered as they
        // are, including duplicates.
        for (ListSelectedRow selectedRow : selectedRows) {
            // 循环添加单据编号进待查询集合
            String billNo = selectedRow.getBillNo();
            billNos.add(billNo);
        }
        // Bills are matched by bill number rather than primary key, so the loaded map is keyed by
        // the primary keys of whatever bills carry those numbers.
        QFilter qFilters = new QFilter("billno", "in", billNos);
        // 根据单据编号查询对应单据
        Map<Object, DynamicObject> billMap = BusinessDataServiceHelper.loadFromCache("pmts_materialreqlist",
                "billno,project,reqdate", new QFilter[] {qFilters});
        // 根据单据编号查询出的结果集判断是否在工作日
        checkWorkDate(billMap,args);
        // 查询完毕刷新页面
        this.getView().invokeOperation("refresh");
    }

    /**
     * 判断所有选中单据是否在当前日历工作日
     * 需要判断的是，项目日历和需求日期
     * @param billMap 选中对象
     * @param args 生命周期操作事件
     */
    private void checkWorkDate(Map<Object, DynamicObject> billMap, BeforeDoOperationEventArgs args){
        // Makes two passes over the loaded bills. The first gathers project ids so every project
        // loads in one cache call; the second checks each requirement date, collects messages for
        // non-working dates, and records every bill key.
        List pjIdList = new ArrayList<>(10);
        for (Map.Entry<Object, DynamicObject> billEntry : billMap.entrySet()) {
            DynamicObject bill = billEntry.getValue();
            /*
             * 先将所有本次查询出来所有的项目放入集合
             * 用以进行下一步查询项目
             */
            DynamicObject pjnum = (DynamicObject) bill.get("project");
            // Each loaded bill is expected to reference a project, because its id is read without
            // a null check.
            Object pjId = pjnum.get("id");
            pjIdList.add(pjId);
        }
        // 再根据集合中Id查询出项目对象放入映射表
        Map<Object, DynamicObject> pjMap =
                BusinessDataServiceHelper.loadFromCache("pmpd_project",new QFilter[]{new QFilter("id", "in", pjIdList)});
        // 收集不是工作日的单据，集合，弹窗
        StringBuilder subMes = new StringBuilder();
        // 捕获所有单据Id拼接成弹窗属性
        StringBuilder confirmId = new StringBuilder();
        /* 循环选中集合对象
         * 先判断当前选中对象所选择日期是否在日历的工作日中
         */
        for (Map.Entry<Object, DynamicObject> billEntry : billMap.entrySet()) {
            DynamicObject bill = billEntry.getValue();
            Date reqDate = (Date)bill.get("reqdate");
            DynamicObject pjnum = (DynamicObject) bill.get("project");
            Object pjId = pjnum.get("id");
            DynamicObject project = pjMap.get(pjId);
            // The project's calendar pjcale and creation org are read from the cached pmpd_project
            // record looked up by the bill's project id.
            DynamicObject pjcale = (DynamicObject)project.get("pjcale");
            DynamicObject createorg = (DynamicObject)project.get("createorg");
            // 创建组织为空时报错
            if (createorg == null){
                // A missing creation org throws a KDBizException inside beforeDoOperation, which
                // aborts the whole submit for every selected bill.
                throw new KDBizException(ResManager.loadKDString("创建组织为空。",
                        "MaterialRequestListListPlugin_2",
                        "mmc-pmts-formplugin", new Object[0]));
            } else {
                //如果日历，日期不为空
                if (pjcale != null && reqDate != null) {
                    // 需要同时将执行因素和组织因素传入才能提取该工作日是否为工作日
                    Long createOrgId = (Long) createorg.get("id");
                    // The lookup needs both the creation org id and the calendar id; a bill with
                    // no calendar or no requirement date skips the check and counts as working.
                    Long pjcaleId = (Long) pjcale.get("id");
                    // Passes the org id, the constants A and C, the calendar id and the date, and
                    // receives a type code as a String.
                    String reqDateType = CalendarHelper.getWorkDateType(createOrgId, "A", "C",
                            pjcaleId, reqDate);
                    boolean reqRestDate = false;
                    if (reqDateType != null) {
                        // Only the codes 3 and 4 mark the date as non-working; a null code or any
                        // other code lets the bill through.
                        reqRestDate = reqDateType.equals("4") || reqDateType.equals("3");
                    }
                    /*
                     * 如果不为工作日
                     * 判断其值为 3 4 为不是工作日
                     */
                    if (reqRestDate) {
                        // One localized line is appended per failing bill, naming its bill number,
                        // so the confirm shows every offending bill at once.
                        subMes.append(ResManager.loadKDString("{0}：需求日期不在日历工作日，是否继续提交？",
                                "MaterialRequestListListPlugin_3",
                                "mmc-pmts-formplugin", new Object[]{bill.getString("billno")}));
                        subMes.append('\n');
                    }
                }
            }
            // Every bill key is appended, not just the failing ones, giving for example 1001,1002,
            // with a trailing comma. If any message was collected, the submit is cancelled and a
            // YesNo confirm with callback id isExceed carries this string as its custom value.
            confirmId.append(billEntry.getKey());
            confirmId.append(',');
        }
        // 如果不是全部单据在工作日
        if (subMes.length() > 0) {
            // 提交操作中断，等待回调
            args.setCancel(true);
            // 回调按钮id
            ConfirmCallBackListener startExceed = new ConfirmCallBackListener("isExceed", this);
            // 弹出确认框
            this.getView().showConfirm("", subMes.toString(),
                    MessageBoxOptions.YesNo, ConfirmTypes.Default, startExceed, null, confirmId.toString());
        }
    }

    /**
     * Completes the submit that checkWorkDate cancelled. Only the isExceed callback is handled,
     * and only Yes submits; for isExceed the list is refreshed whatever button was pressed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // 只有当回调id与弹窗按钮id相同时进行弹窗回调
        if ("isExceed".equals(messageBoxClosedEvent.getCallBackId())) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 获取逗号拼接的单据id
                String customVaule = messageBoxClosedEvent.getCustomVaule();
                // 按逗号分割
                String[] ids = customVaule.split(",");
                // 创建放入结果集的对象
                Long[] pkIds = new Long[ids.length];
                // 循环结果集进行类型转换
                for (int i = 0; i < ids.length; i++) {
                    // The custom value came from checkWorkDate; String.split drops trailing empty
                    // strings, so 1001,1002, gives two ids and parseLong never sees an empty
                    // piece.
                    pkIds[i] = Long.parseLong(ids[i]);
                }
                // 获取字符串切割得到的单据并进行提交操作
                OperationResult submitResult = OperationServiceHelper.executeOperate("submit", "pmts_materialreqlist", pkIds, OperateOption.create());
               // The submit runs through OperationServiceHelper on all the ids together, so any
               // server-side validation still applies.
               if (submitResult.isSuccess()){
                   // 提交成功后进行信息提示
                   this.getView().showSuccessNotification(ResManager.loadKDString("提交成功。",
                           "MaterialRequestListListPlugin_1",
                           "mmc-pmts-formplugin", new Object[0]));
               } else {
                   // 提交失败后报出失败信息
                   int success = submitResult.getSuccessPkIds().size();
                   // The failure count is derived from the ids sent; for example 3 ids with 2
                   // successful pks gives success 2 and fail 1.
                   int fail = pkIds.length - success;
                   StringBuilder message = new StringBuilder();
                   // All error and validation messages are joined one per line and shown as the
                   // detail under the counts summary.
                   for (IOperateInfo iOperateInfo : submitResult.getAllErrorOrValidateInfo()) {
                       message.append(iOperateInfo.getMessage());
                       message.append('\n');
                    }
                   this.getView().showMessage(ResManager.loadKDString("成功{0}条，失败{1}条。",
                           "MaterialRequestListListPlugin_4",
                           "mmc-pmts-formplugin",new Object[]{success, fail}), String.valueOf(message), MessageTypes.Commit);
               }
            }
            // 无论是否提交都刷新列表
            this.getView().invokeOperation("refresh");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The follow-up actions run only when the operation returned a result and reported
        // success, so a failed generate or upgrade does nothing more.
        super.afterDoOperation(afterDoOperationEventArgs);
        // 操作不成功时不走后续操作
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // The generate key leads to the push flow and the upgrade key leads to doUpgrade; both
            // read the current list selection again.
            String operateKey = afterDoOperationEventArgs.getOperateKey();
            // 生成按钮进行下推操作
            if ("generate".equals(operateKey)) {
                botpOperation();
            } else if ("upgrade".equals(operateKey)) {
                // 执行材料清单升版
                doUpgrade();
            }
        }
    }

    /**
     * Pushes exactly one selected bill. An empty selection does nothing, and more than one shows a
     * tip and stops.
     */
    private void botpOperation() {
        BillList billList = this.getView().getControl("billlistap");
        ListSelectedRowCollection selectedRows = billList.getSelectedRows();
        if (!selectedRows.isEmpty()) {
            // 不能批量下推，如果当前选中多条数据，需要进行提示
            if (selectedRows.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("一次只能选择一条数据。",
                        "OutSourceQuotaCategoryListPlugin_0",
                        "mmc-pmts-formplugin", new Object[0]));
            } else {
                // 获取选中行
                ListSelectedRow listSelectedRow = selectedRows.get(0);
                // 加载选中的单据
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(listSelectedRow.getPrimaryKeyValue(), "pmts_materialreqlist");
                // The bill's materialproperty value chooses what MaterialAutoBotpHelper triggers,
                // and a blank value skips the push silently.
                String materialproperty = bill.getString("materialproperty");
                if (StringUtils.isNotBlank(materialproperty)) {
                    // The helper receives the current view and the toolbar key toolbarap, and
                    // performs the click named by the material property.
                    MaterialAutoBotpHelper.simulateButtonClick(materialproperty, this.getView(), "toolbarap");
                }
            }
        }
    }

    /**
     * Replaces the list's data provider with MaterialRequestListDataProvider each time the list
     * data provider is created.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义列表数据提供者
        args.setListDataProvider(new MaterialRequestListDataProvider());
    }
}
