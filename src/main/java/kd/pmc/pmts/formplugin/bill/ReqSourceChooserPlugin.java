/*
 * Fills a dialog's entry grid from a list of candidate source maps passed in when the dialog
 * opens, then returns the rows the user ticks to the parent page when the confirm operation runs.
 * When data is bound, the entry is emptied and rebuilt with a localized type label, bill number,
 * bill name and bill id for each candidate. On confirm, the platform operation is cancelled and
 * the selected rows are read back. Each label is mapped back to A or B, and the rows go to the
 * parent as a list of maps before the dialog closes. The localized label is the only thing linking
 * the type code in the two methods.
 */
package kd.pmc.pmts.formplugin.bill;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 合同/订单 选择器弹窗表单插件
 * <p>
 * 打开本弹窗时通过 CustomParams 传入候选来源列表（"candidates"），
 * 弹窗在分录中展示后供用户勾选确认。
 * <p>
 * 确认后把用户选择的来源信息（A=合同/B=订单 + 单号/名称/billId）
 * 返回给父页面并关闭弹窗。
 */
public class ReqSourceChooserPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(ReqSourceChooserPlugin.class);

    /** 弹窗分录标识 */
    private static final String CHOOSER_ENTRY = "pmts_dlg_reqsrc_e";

    /** 确认操作 key */
    private static final String OPERATION_CONFIRM = "confirm";

    /** 选择器确认回调的 action 标识 */
    public static final String CALLBACK_ACTION = "reqSourceChooserConfirm";

    /** 打开弹窗时传入候选列表的 CustomParam key */
    public static final String PARAM_CANDIDATES = "candidates";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // If the parameter is absent or not a List, the method returns early and the entry keeps
        // whatever rows were bound.
        Object param = getView().getFormShowParameter().getCustomParam(PARAM_CANDIDATES);
        logger.info("ReqSourceChooserPlugin.afterBindData: param类型={}, param值={}",
                param == null ? "null" : param.getClass().getName(),
                param);
        if (!(param instanceof List)) {
            logger.warn("ReqSourceChooserPlugin: candidates 参数不是 List，实际类型={}",
                    param == null ? "null" : param.getClass().getName());
            return;
        }
        List<?> rawList = (List<?>) param;

        // 先清空已有分录
        int existingCount = this.getModel().getEntryRowCount(CHOOSER_ENTRY);
        // Every existing row index is passed in one call so the rebuild starts empty; for example,
        // three rows give indexes {0, 1, 2}.
        if (existingCount > 0) {
            int[] indexes = new int[existingCount];
            for (int i = 0; i < existingCount; i++) {
                indexes[i] = i;
            }
            this.getModel().deleteEntryRows(CHOOSER_ENTRY, indexes);
        }

        for (int i = 0; i < rawList.size(); i++) {
            Object rawItem = rawList.get(i);
            if (!(rawItem instanceof Map)) {
                logger.warn("ReqSourceChooserPlugin: 第{}条候选项类型非Map, 实际类型={}, 值={}",
                        i, rawItem == null ? "null" : rawItem.getClass().getName(), rawItem);
                continue;
            }
            Map<?, ?> src = (Map<?, ?>) rawItem;
            String sourceBillId = toString(src.get("sourcebillid"));
            String sourceType = toString(src.get("demandsourcetype"));
            String billNo = toString(src.get("sourcebillno"));
            String billName = toString(src.get("sourcebillname"));

            String contractDisplay = ResManager.loadKDString("合同", "ReqSourceChooserPlugin_0", "mmc-pmts-formplugin", new Object[0]);
            String orderDisplay = ResManager.loadKDString("订单", "ReqSourceChooserPlugin_1", "mmc-pmts-formplugin", new Object[0]);
            // Only "A" shows as contract; null, "B" or any other code shows as order.
            String sourceTypeDisplay = "A".equals(sourceType) ? contractDisplay : orderDisplay;

            this.getModel().insertEntryRow(CHOOSER_ENTRY, i);
            this.getModel().setValue("demandsourcetype", sourceTypeDisplay, i);
            // Null fields are written as empty strings, so confirm sees a missing id as an empty
            // value rather than null.
            this.getModel().setValue("sourcebillno", billNo != null ? billNo : "", i);
            this.getModel().setValue("sourcebillname", billName != null ? billName : "", i);
            this.getModel().setValue("sourcebillid", sourceBillId != null ? sourceBillId : "", i);
        }
        getView().updateView(CHOOSER_ENTRY);
    }

    /**
     * Keeps null as null instead of turning it into the text "null", so the null checks that
     * callers make still work.
     */
    private static String toString(Object val) {
        return val == null ? null : val.toString();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object src = args.getSource();
        // Operations from other sources, and every key other than confirm, pass through untouched.
        if (!(src instanceof AbstractOperate)) {
            return;
        }
        String operateKey = ((AbstractOperate) src).getOperateKey();
        if (!OPERATION_CONFIRM.equals(operateKey)) {
            return;
        }
        // 取消该操作，由本插件返回数据并关闭弹窗
        args.setCancel(true);

        // 获取分录 Grid 选中行
        EntryGrid entryGrid = this.getControl(CHOOSER_ENTRY);
        // A missing grid control is treated like an empty selection, so the user gets the tip
        // below.
        int[] selectedRows = entryGrid != null ? entryGrid.getSelectRows() : new int[0];

        // The dialog stays open after the tip because the operation was already cancelled and
        // nothing is returned.
        if (selectedRows == null || selectedRows.length == 0) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择需求来源。", "ReqSourceChooserPlugin_2", "mmc-pmts-formplugin", new Object[0]));
            return;
        }

        List<Map<String, Object>> resultList = new ArrayList<>();
        for (int rowIdx : selectedRows) {
            String sourceTypeDisplay = toString(this.getModel().getValue("demandsourcetype", rowIdx));
            String billNo = toString(this.getModel().getValue("sourcebillno", rowIdx));
            String billName = toString(this.getModel().getValue("sourcebillname", rowIdx));
            String billId = toString(this.getModel().getValue("sourcebillid", rowIdx));

            // Rows without a bill id are left out. If every selected row lacks one, the same tip
            // is shown below.
            if (billId == null || billId.isEmpty()) {
                logger.warn("ReqSourceChooserPlugin: 第{}行 billId 为空，跳过", rowIdx);
                continue;
            }

            // 将显示类型还原为 A/B
            String contractDisplay = ResManager.loadKDString("合同", "ReqSourceChooserPlugin_0", "mmc-pmts-formplugin", new Object[0]);
            // The same resource key as in afterBindData is used, so the label compares equal in
            // the current language. "合同" gives A, and any other label, including "订单" or null,
            // gives B.
            String sourceType = contractDisplay.equals(sourceTypeDisplay) ? "A" : "B";

            // The result keys are sourceType, billNo, billName and billId, not the keys read from
            // the incoming candidates.
            Map<String, Object> item = new HashMap<>();
            item.put("sourceType", sourceType);
            item.put("billNo", billNo);
            item.put("billName", billName);
            item.put("billId", billId);
            resultList.add(item);
        }

        if (resultList.isEmpty()) {
            getView().showTipNotification(
                    ResManager.loadKDString("请先选择需求来源。", "ReqSourceChooserPlugin_2", "mmc-pmts-formplugin", new Object[0]));
            return;
        }

        // 将选中结果返回给父页面
        getView().returnDataToParent(resultList);
        // The list is handed to the parent first, then the dialog is closed.
        getView().close();
    }
}
