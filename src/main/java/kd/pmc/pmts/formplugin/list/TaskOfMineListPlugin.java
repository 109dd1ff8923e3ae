/*
 * Drives a task list limited to tasks whose responsible user is the current user, with setFilter
 * adding that condition plus status and execute-status limits on every load. Toolbar clicks reach
 * itemClick through the listener added in registerListener. Each handler reads the selection,
 * either all checked rows through getSelectDatas or the current row through getSelectData. It then
 * opens a related form or list, updates task records, or starts a chat for the current user. Views
 * opened with the REFRESH close callback, and startTask itself, reload the list afterwards so
 * changes show at once. The transfer operation is intercepted in beforeDoOperation and cancelled
 * while a handover for the first selected task is still pending.
 */
package kd.pmc.pmts.formplugin.list;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.YzjContextMenuClickPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;

/**
 * @Description: 我的任务列表页面插件
 */
public class TaskOfMineListPlugin extends AbstractListPlugin {
    private static final String REPORTLISTAP = "reportlistap";
    private static final String FILTERCONTAINERAP = "filtercontainerap";
    /**
     * Prompt shown whenever a handler finds no usable selection; it is loaded once per plugin
     * instance, since the field is not static.
     */
    private final String SELECTONE = ResManager.loadKDString("请选择要操作的行。", "TaskOfMineListPlugin_0", "mmc-pmts-formplugin");
    /**
     * Map key holding the form id passed to FormShowParameter.createFormShowParameter.
     */
    private static final String FORMID="formId";
    /**
     * Serves both as the close-callback action id and as the list operation key invoked to reload
     * rows; closedCallBack compares it ignoring case.
     */
    private static final String REFRESH="refresh";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the toolbar's button clicks would not reach itemClick.
        Toolbar bar = this.getControl("toolbarap");
        bar.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // Item keys are the toolbar button keys; any key not listed falls to default and does
        // nothing.
        switch (evt.getItemKey()) {
            case "transferlog":
                showSendUI();
                break;
            case "reporthis":
                showHisReportList();
                break;
            case "start":
                startTask();
                break;
            case "done":
                havedoneTask();
                break;
            case "communicate":
                doCommunicate();
                break;
            case "relationtask":
                showRelationUI();
                break;
            default:
                break;
        }
    }

    private void showRelationUI() {
        // 前后置任务
        if (isNoRowSelected()) {
            getView().showErrorNotification(SELECTONE);
            return;
        }
        // Relations are shown for one task only, so checking several rows is rejected with the
        // same prompt.
        if (getSelectDatas().size() > 1) {
            getView().showErrorNotification(SELECTONE);
            return;
        }
        Map dataMap = getSelectData();
        // getSelectData returns a map with exactly one entry, keyed by the current row's primary
        // key, so its first key is that task id.
        Object taskid = dataMap.keySet().iterator().next();
        // Loads only the predecessor and successor entry collections together with their linked
        // task ids.
        DynamicObject taskData = BusinessDataServiceHelper.loadSingle("pmts_task",
                "prepositiontaskentry,prepositiontaskentry.prepositiontask,postpositiontaskentry,postpositiontaskentry.postpositiontask",
                new QFilter("id", "=", taskid).toArray());
        DynamicObjectCollection preentrys = taskData.getDynamicObjectCollection("prepositiontaskentry");
        ArrayList preids = new ArrayList(8);
        preentrys.forEach(preentry -> {
            // Entries whose linked task is empty or has a non-positive id are skipped, so an entry
            // row without a task adds nothing.
            if (Objects.nonNull(preentry.get("prepositiontask.id")) && preentry.getLong("prepositiontask.id") > 0) {
                preids.add(preentry.getLong("prepositiontask.id"));
            }
        });
        DynamicObjectCollection nxtentrys = taskData.getDynamicObjectCollection("postpositiontaskentry");
        ArrayList nexids = new ArrayList(8);
        nxtentrys.forEach(nxtentry -> {
            if (Objects.nonNull(nxtentry.get("postpositiontask.id")) && nxtentry.getLong("postpositiontask.id") > 0) {
                nexids.add(nxtentry.getLong("postpositiontask.id"));
            }
        });
        Map<String, Object> para = new HashMap<>();
        para.put(FORMID, "pmts_relationtask");
        FormShowParameter showParameter = FormShowParameter.createFormShowParameter(para);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Both id lists go to the modal relation form as JSON strings, e.g. [101,102]; an empty
        // list is sent as [].
        showParameter.setCustomParam("preids", SerializationUtils.toJsonString(preids));
        showParameter.setCustomParam("nexids", SerializationUtils.toJsonString(nexids));
        getView().showForm(showParameter);
    }

    private void havedoneTask() {
        List<Object> datas = getSelectDatas();
        if (datas.isEmpty()) {
            getView().showErrorNotification(SELECTONE);
        }
    }

    private void doCommunicate() {
        YZJCooperation();
    }

    /*
     *云之家联系
     * */
    private void YZJCooperation() {
        chaYZJ();
    }


    /**
     * Opens a chat for the current user by resolving the user's openId and passing it to
     * YzjContextMenuClickPlugin's createAndChat interface with the chat_pc chat type.
     */
    private void chaYZJ() {
        //查询员工的openId
        List<Long> UserIdList = new ArrayList<>(1);
        UserIdList.add(RequestContext.get().getCurrUserId());
        String openId = getOpenIdString(UserIdList);
        // An empty result means no usable openId was found, and any notice has already been shown
        // by getOpenIdString, so no chat is started.
        if (StringUtils.isEmpty(openId)) {
            return;
        }
        YzjContextMenuClickPlugin yzj = new YzjContextMenuClickPlugin();
        // The helper plugin is created here rather than by the framework, so it must be given this
        // view before its interface is called.
        yzj.setView(getView());
        Map<String, Object> mData = new HashMap<>();
        mData.put("openId", openId);
        mData.put("userName", "");
        mData.put("chattype", "chat_pc");
        yzj.yzjInterface("createAndChat", mData);
    }

    /**
     * Joins the non-empty openIds returned for the given users with commas, e.g. ["a", "", "b"]
     * gives "a,b"; a null or empty lookup result gives an empty string.
     */
    private String getOpenIdString(List<Long> lstUserId) {
        StringBuilder result = new StringBuilder();
        List<String> userOpenIdList = OrgViewServiceHelper.getOpenIdByUserId(lstUserId);
        if (userOpenIdList == null || userOpenIdList.isEmpty()) {
            return result.toString();
        }
        //用户的openid，可能有空。
        //获取所有的非空结果，使用“,”进行拼接
        //如果有空，提示联系管理员，并附上管理员的名称、电话和邮箱
        boolean hasEmptyOpenId = false;
        for (String openId : userOpenIdList) {
            if (StringUtils.isEmpty(openId)) {
                hasEmptyOpenId = true;
                continue;
            }
            if (result.length() == 0) {
                result.append(openId);
            } else {
                result.append(',').append(openId);
            }
        }
        // When any openId was empty, a tip names the administrator to contact, while the joined
        // non-empty ids are still returned.
        if (hasEmptyOpenId) {
            String SuName = "";
            String phoneNumber = "";
            String Email = "";
            Long SuperAdminId = 0L;
            // Takes the user_id of the first perm_admin row matching admintype 1 and type "10";
            // try-with-resources closes the data set.
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryadmin", "perm_admin", "user_id", new QFilter[]{new QFilter("admintype", QCP.equals, 1L), new QFilter("type", QCP.equals, "10")}, null)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    SuperAdminId = next.getLong("user_id");
                }
            }
            // If no such admin row exists the id stays 0 and the method returns without showing a
            // tip.
            if (Objects.equals(SuperAdminId, 0L)) {
                return result.toString();
            }
            // getSelects builds the "name,phone,email" field list for the user query.
            String select = TaskOfMineListPlugin.getSelects("name", "phone", "email");
            try (DataSet ds = QueryServiceHelper.queryDataSet("queryuser", "bos_user", select, new QFilter[]{new QFilter("id", QCP.equals, SuperAdminId)}, null)) {
                if (ds.hasNext()) {
                    Row next = ds.next();
                    SuName = next.getString("name");
                    phoneNumber = next.getString("phone");
                    Email = next.getString("email");
                }
            }
            // The opening sentence is formatted with "(" as its argument; each contact detail is
            // appended only when non-empty, and ")" is added when the tip is shown.
            StringBuilder notification = new StringBuilder(String.format(ResManager.loadKDString("当前选中的行存在云之家OpenID为空的用户，请联系管理员处理。“%s”", "TaskOfMineListPlugin_1", "mmc-pmts-formplugin"), "("));
            if (StringUtils.isNotEmpty(SuName)) {
                notification.append(ResManager.loadKDString("管理员“%1$s”。", "TaskOfMineListPlugin_2", "mmc-pmts-formplugin", SuName));
            }
            if (StringUtils.isNotEmpty(phoneNumber)) {
                notification.append(ResManager.loadKDString(" 电话“%1$s”。", "TaskOfMineListPlugin_3", "mmc-pmts-formplugin", phoneNumber));
            }
            if (StringUtils.isNotEmpty(Email)) {
                notification.append(ResManager.loadKDString(" 邮箱“%1$s”。", "TaskOfMineListPlugin_4", "mmc-pmts-formplugin", Email));
            }
            this.getView().showTipNotification(notification + ")", 3000);
        }
        return result.toString();
    }

    /**
     * Collects the primary keys of every selected list row in selection order; returns an empty
     * list when nothing is selected.
     */
    private List<Object> getSelectDatas() {
        ListView view = (ListView) getView();
        List<Object> datas = new ArrayList<>(8);
        ListSelectedRowCollection rows = view.getSelectedRows();
        for (ListSelectedRow row : rows) {
            datas.add(row.getPrimaryKeyValue());
        }
        return datas;
    }

    /**
     * Returns a single-entry map from the current row's primary key to that task's percenttype
     * read from pmts_task; the callers here use only the key.
     */
    private Map getSelectData() {
        // 判断选中的任务的任务报工方式
        ListView view = (ListView) getView();
        Map dataMap = new HashMap<>();
        ListSelectedRow rowData = view.getCurrentSelectedRowInfo();
        DynamicObject taskobj = QueryServiceHelper.queryOne("pmts_task", "percenttype", new QFilter("id", "=", rowData.getPrimaryKeyValue()).toArray());
        dataMap.put(rowData.getPrimaryKeyValue(), taskobj.get("percenttype"));
        return dataMap;
    }

    private void showReportUI() {
    }

    private void showSendUI() {
        // 移交日志
        if (isNoRowSelected()) {
            getView().showErrorNotification(SELECTONE);
            return;
        }
        List<Object> datas = getSelectDatas();
        // Reads projectnum for every selected task; the number of distinct values decides whether
        // they all belong to one project.
        DynamicObjectCollection coll = QueryServiceHelper.query("pmts_task", "projectnum", new QFilter("id", "in", datas.toArray()).toArray());
        Set<Object> set = new HashSet<>(8);
        coll.forEach(co -> {
            set.add(co.get("projectnum"));
        });
        // Selecting tasks from two projects, e.g. numbers P1 and P2, gives a set of size 2 and is
        // rejected.
        if (set.size() > 1) {
            getView().showErrorNotification(ResManager.loadKDString("请重新选择数据，需要选择相同项目的数据。", "TaskOfMineListPlugin_8", "mmc-pmts-formplugin"));
            return;
        }
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmts_task_handover", false);
        showParameter.setLookUp(false);
        // The handover list is filtered by the first selected task only, even when several tasks
        // of the same project are selected.
        showParameter.getListFilterParameter().setFilter(new QFilter("task", QCP.equals, datas.get(0)));
        getView().showForm(showParameter);

    }

    private void showHisReportList() {
        // 历史填报
        if (isNoRowSelected()) {
            getView().showErrorNotification(SELECTONE);
            return;
        }
        Map dataMap = getSelectData();
        ListShowParameter showParameter = ShowFormHelper.createShowListForm("pmts_taskreportbill", false);
        showParameter.setLookUp(false);
        // Closing the report list fires closedCallBack with REFRESH, which reloads this list so
        // reported progress appears.
        CloseCallBack refresh = new CloseCallBack(this, REFRESH);
        showParameter.setCloseCallBack(refresh);
        // Limits the history list to reports whose task is the current row's task.
        showParameter.getListFilterParameter().getQFilters().add(new QFilter("task", QCP.equals, dataMap.keySet().iterator().next()));
        getView().showForm(showParameter);
    }

    private void startTask() {
        // 标识进行中
        if (isNoRowSelected()) {
            getView().showErrorNotification(SELECTONE);
            return;
        }
        List<Object> datas = getSelectDatas();
        // Loads full task objects for all selected keys so they can be changed and saved.
        DynamicObject[] tasks = BusinessDataServiceHelper.load(datas.toArray(new Object[datas.size()]), MetadataServiceHelper.getDataEntityType("pmts_task"));
        OperationResult rst = new OperationResult();
        // Every loaded task counts as one bill in the result, whether it succeeds or fails.
        rst.setBillCount(tasks.length);
        List<OperateErrorInfo> allErrors = new ArrayList<>(8);
        rst.setShowMessage(true);
        for (DynamicObject task : tasks) {
            // Only tasks whose executestatus is "1" move to "2" and get the current time as actual
            // start date; any other status adds an error naming the task number and leaves that
            // task unchanged.
            if (task.getString("executestatus").equals("1")) {
                rst.addSuccessPkId(task.getPkValue());
                task.set("executestatus", "2");// "进行中"
                task.set("actualstartdate", new Date());
            } else {
                OperateErrorInfo error = new OperateErrorInfo();
                error.setMessage(String.format(ResManager.loadKDString("操作失败，“%s”任务状态不为“未开始”。", "TaskOfMineListPlugin_9", "mmc-pmts-formplugin"), task.getString("number")));
                error.setEntityKey("pmts_task");
                error.setErrorCode("errorcode_001");
                error.setErrorLevel("Error");
                error.setPkValue(task.getPkValue());
                error.setTitle(ResManager.loadKDString("状态标记失败。", "TaskOfMineListPlugin_10", "mmc-pmts-formplugin"));
                allErrors.add(error);
            }
        }
        rst.setAllErrorInfo(allErrors);
        // All loaded tasks are saved, including unchanged ones, so a mixed selection still keeps
        // the successful changes.
        SaveServiceHelper.update(tasks);
        // A single failure switches the feedback from a success toast to the operation result
        // dialog listing each error.
        if (rst.getAllErrorInfo().isEmpty()) {
            rst.setSuccess(true);
            getView().showSuccessNotification(ResManager.loadKDString("状态标记成功。", "TaskOfMineListPlugin_11", "mmc-pmts-formplugin"));
        } else {
            rst.setSuccess(false);
            getView().showOperationResult(rst);
        }
        // Reloads the list whatever the outcome, so changed statuses show at once.
        this.getView().invokeOperation(REFRESH);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent ce) {
        super.closedCallBack(ce);
        // Action ids are compared ignoring case.
        if (ce.getActionId().equalsIgnoreCase(REFRESH)) {
            this.getView().invokeOperation(REFRESH);
        }
        // For refresh_bysend the list is reloaded and success shown only when the closed form
        // returned data; closing it without data does nothing.
        if (ce.getActionId().equalsIgnoreCase("refresh_bysend")) {
            if (ce.getReturnData() != null) {
                this.getView().invokeOperation(REFRESH);
                this.getView().showSuccessNotification(ResManager.loadKDString("移交成功。", "TaskOfMineListPlugin_12", "mmc-pmts-formplugin"));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Rows are limited to tasks whose responspersonsys is the current user and whose status is
        // "C".
        e.getQFilters().add(new QFilter("responspersonsys", QCP.equals, RequestContext.get().getCurrUserId()));
        e.getQFilters().add(new QFilter("status", QCP.equals, "C"));

        QFilter exeStatusFilter = new QFilter("executestatus", QCP.in, Lists.newArrayList("1", "2", "3", "4", "5"));
        QFilter proStatusFilter = new QFilter("prostatus", QCP.in, Lists.newArrayList(696208078613566464L, 696207911730356224L, 1469538769194615808L));
        // The two conditions are joined with or, so a task passes when its executestatus is one of
        // "1" to "5" or its prostatus is one of the listed ids; this group is then combined with
        // the filters above.
        e.getQFilters().add(exeStatusFilter.or(proStatusFilter));
    }

    /**
     * Returns true when the list has no current selected row, so true means nothing is selected.
     */
    private boolean isNoRowSelected() {
        ListView view = (ListView) getView();
        return Objects.isNull(view.getCurrentSelectedRowInfo());
    }

    /**
     * Joins the given names with commas, e.g. ("name","phone","email") gives "name,phone,email";
     * returns null for a null array or no arguments.
     */
    public static String getSelects(String... vals) {
        if (vals == null || vals.length <= 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < vals.length; i++) {
            sb.append(vals[i]);
            sb.append(',');
        }
        // Every name is followed by a comma, so the last character is dropped to remove the
        // trailing one.
        return sb.substring(0, sb.length() - 1);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String key = operate.getOperateKey();
        if (StringUtils.equals(key, "transfer")) {
            berfoerTransfer(args);
        }
    }

    /**
     * Checks only the first selected task for a pmts_task_handover record with successstatus "A";
     * other selected tasks are not tested.
     */
    public void berfoerTransfer(BeforeDoOperationEventArgs args) {
        List<Object> selectDatas = getSelectDatas();
        QFilter qFilter = new QFilter("task", QCP.equals, selectDatas.get(0));
        qFilter.and("successstatus", QCP.equals, "A");
        // Counts matching handover rows; any count above zero, e.g. 1, cancels the operation and
        // shows a retry tip.
        int count = ORM.create().count("TaskOfMineListPlugin.counttransfer", "pmts_task_handover", qFilter.toArray());
        if (count > 0) {
            args.setCancel(true);
            getView().showTipNotification(ResManager.loadKDString("任务移交中，请稍后再试。", "TaskOfMineListPlugin_15", "mmc-pmts-formplugin"));
        }
    }
}
