/*
 * Guards the handle toolbar action on the question list and opens question details from bill
 * number links. beforeItemClick sends the handle key to handle. handle checks the selection count,
 * the current user's right to the row and the row's status against pmrp_myquestion. It cancels the
 * click on the first failed check; otherwise it opens pmrp_questionhandle as a modal form. When
 * that form returns data, closedCallBack shows a success notice and refreshes the list, while a
 * billno link opens pmrp_questiondetails in a main tab with the row id and bill number as custom
 * parameters.
 */
package kd.pmc.pmrp.formplugin.tpl.question;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.enums.IssueStatusEnum;
import kd.pmc.pmrp.util.CommonUtils;
import kd.pmc.pmrp.util.MyQuestionUtils;

/**
 * 我的问题清单 列表插件
 */
public class MyQuestionListPlugin extends AbstractListPlugin {

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String operateKey = evt.getOperationKey();
        // Selected rows are read from the billlistap list control before the operation key is
        // checked, so this read happens on every toolbar click, not only on handle.
        BillList control = this.getControl("billlistap");
        ListSelectedRowCollection selectedRows = control.getSelectedRows();
        //我的问题 → 处理
        if ("handle".equals(operateKey)) {
            // handle may cancel evt, which keeps the handle operation from going ahead when any of
            // its checks fails.
            this.handle(selectedRows,evt);
        }
    }

    /**
     * Only billno links get custom handling; any other hyperlink field falls to default and
     * nothing is cancelled, so its normal behaviour stays.
     */
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = billList.getCurrentSelectedRowInfo();
        Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
        String billNo = currentSelectedRowInfo.getBillNo();
        switch (fieldName) {
            //打开页面
            case "billno":
                // Cancelling the link event stops the list's default link action, so only the
                // custom details tab opens.
                args.setCancel(true);
                String pageId = this.getView().getPageId();
                Map<String, Object> customParams = new HashMap<>(2);
                customParams.put("question_id", primaryKeyValue);
                customParams.put("question_billno", billNo);
                FormShowParameter formShowParameter = CommonUtils.assembleShowFormParam("pmrp_questiondetails", customParams, null,
                        ShowType.MainNewTabPage);
                // The page id is this list's page id plus the bill number, e.g. list page P and
                // bill Q001 give PQ001, so each bill gets its own details page id.
                formShowParameter.setPageId(pageId + billNo);
                getView().showForm(formShowParameter);
                break;
            default:
                break;
        }
    }

    /**
     * 处理
     */
    private void handle(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {
        //校验是否存在数据，否则提示：请选择要处理的问题单据。
        if (selectedRows.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择要处理的问题单据。", "MyQuestionListPlugin_0", "mmc-pmts-formplugin", new Object[0]), 3000);
            // Cancelling the click keeps the handle operation from running; every check below also
            // cancels before returning.
            evt.setCancel(true);
            return;
        }

        //校验是否选择1条数据，否则提示：请选择一行问题进行处理
        if (selectedRows.size() != 1) {
            this.getView().showTipNotification(ResManager.loadKDString("请选择一行问题进行处理。", "MyQuestionListPlugin_1", "mmc-pmts-formplugin", new Object[0]), 3000);
            evt.setCancel(true);
            return;
        }

        //当前登录人须为创建人或处理人，否则提示：请重新选择数据，您没有权限处理此问题单据。
        Long hmResPoId = MyQuestionUtils.getHmResPoForUserId(RequestContext.get().getCurrUserId());
        // Only the first primary key is used; the size check above guarantees exactly one row is
        // selected.
        QFilter idsFilter = new QFilter("id", "=", selectedRows.getPrimaryKeyValues()[0]);
        QFilter creatorOrHandlerFilter = new QFilter("creator", "=", RequestContext.get().getCurrUserId())
                .or(new QFilter("handlersys", "=", hmResPoId));
        // The check passes only when the selected row matches both the id filter and the
        // creator-or-handler filter.
        boolean hasRight = QueryServiceHelper.exists("pmrp_myquestion", new QFilter[]{idsFilter, creatorOrHandlerFilter});
        if(!hasRight) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新选择数据，您没有权限处理此问题单据。" , "MyQuestionListPlugin_2", "mmc-pmts-formplugin", new Object[0]), 3000);
            evt.setCancel(true);
            return;
        }
        //选择的行数据处理状态为关闭时提示：请重新选择数据，此问题单据没有要处理的状态。
        QFilter issueStatusFilter = new QFilter("issuestatus", "=", IssueStatusEnum.CLOSE.getNumber().toString());
        // Only a closed question is rejected here; every other status passes. The status field is
        // compared with the string form of the closed number.
        if(QueryServiceHelper.exists("pmrp_myquestion",new  QFilter[]{idsFilter,issueStatusFilter})) {
            this.getView().showTipNotification(ResManager.loadKDString("请重新选择数据，此问题单据没有要处理的状态。", "MyQuestionListPlugin_3", "mmc-pmts-formplugin", new Object[0]), 3000);
            evt.setCancel(true);
            return;
        }
        // The selected row id is the only parameter the handle form receives, under the key
        // pmrp_myquestion_id.
        Map<String, Object> customParams = new HashMap<>(1);
        customParams.put("pmrp_myquestion_id", selectedRows.getPrimaryKeyValues()[0]);
        // The second pmrp_questionhandle string passed here is the same key that closedCallBack
        // compares the action id with.
        CommonUtils.showLogForm("pmrp_questionhandle", OperationStatus.EDIT, 0L, ShowType.Modal, this, "pmrp_questionhandle",
                customParams, this.getView());
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        // When the handle form closes without return data, this stays null and neither the notice
        // nor the refresh happens.
        Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
        // The action id comparison ignores case.
        if (returnData != null && StringUtils.equalsIgnoreCase("pmrp_questionhandle", key)) {
            this.getView().showSuccessNotification(ResManager.loadKDString("问题处理成功。", "MyQuestionListPlugin_4", "mmc-pmts-formplugin", new Object[0]));
            // The list is reloaded only after a handle form returns data.
            this.getView().invokeOperation("refresh");
        }
    }
}
