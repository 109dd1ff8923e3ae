/*
 * Runs the risk register list's status-flag and risk-response toolbar items. Each item checks the
 * selection, confirms in the database that the one chosen bill has billstatus 'C', and then opens
 * a modal form. When a dialog with a known action id returns data, closedCallBack shows a success
 * notice and refreshes the list. If the list was opened with custom parameter openSource set to
 * "riskmatrixdiagram", beforeBindData hides the editing, import and export items, and
 * filterContainerInit clears the default value of the org name filter.
 */
package kd.pmc.pmrp.formplugin.tpl.risk;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.util.CommonUtils;

public class RiskRegisterListPlugin extends AbstractListPlugin {

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String operateKey = evt.getOperationKey();
		// Rows are read from the list control keyed "billlistap", and any other operation key
		// passes through untouched.
		BillList control = this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = control.getSelectedRows();
		if("statusflag".equals(operateKey)) { // 状态标记
			statusFlag(selectedRows, evt);
		} else if("riskresponse".equals(operateKey)) { // 风险应对
			riskResponse(selectedRows, evt);
		}
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
		// A missing openSource makes the cast yield null, and calling equals on the literal then
		// simply gives false.
		String openSource = (String) paramsMap.get("openSource");
		if("riskmatrixdiagram".equals(openSource)) {  // 风险分析矩阵打开
			this.getView().setVisible(Boolean.FALSE, "tblnew", "tbldel", "tblsubmit", "tblcheck", 
					"statusflag", "riskresponse", "importdata", "importdetails", "importexport_userset");
		} 
	}
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		super.filterContainerInit(args);
		Map<String, Object> paramsMap = this.getView().getFormShowParameter().getCustomParams();
		String openSource = (String) paramsMap.get("openSource");
		if("riskmatrixdiagram".equals(openSource)) {  // 风险分析矩阵打开
			// Clearing the default means a list opened from the matrix is not narrowed by the
			// organisation filter's default value.
			args.getFilterColumn("org.name").setDefaultValue(null);
		}
	}
	 
	/**
	 * The checks run in a fixed order, and each shows a three-second tip and cancels: first
	 * nothing selected, then more than one distinct bill, then a stored bill whose billstatus is
	 * not 'C'.
	 */
	private void riskResponse(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {
		if(selectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择需要处理风险的单据。", "RiskRegisterListPlugin_0", "mmc-pmts-formplugin", new Object[] {}), 3000);
			evt.setCancel(true);
			return;
		}
		// Rows are collapsed to distinct primary keys, so three selected rows that all share key
		// 42 give a set of size 1 and pass.
		Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		if(pkSet.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一个单据进行风险应对。", "RiskRegisterListPlugin_1", "mmc-pmts-formplugin", new Object[] {}), 3000);
			evt.setCancel(true);
			return;
		}
		QFilter idsFilter = new QFilter("id", "=", selectedRows.getPrimaryKeyValues()[0]);
		QFilter statusFilter = new QFilter("billstatus", "=", 'C');
		// The stored record is queried rather than the list row, so the status checked is the one
		// in the database at click time.
		boolean exists = QueryServiceHelper.exists("pmrp_riskregister", new QFilter[] {idsFilter, statusFilter});
		if(!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("请重新选择已审核的单据进行风险应对。", "RiskRegisterListPlugin_2", "mmc-pmts-formplugin", new Object[] {}), 3000);
			evt.setCancel(true);
			return;
		}
		// The response form opens modally in edit mode on the single key, with setHasRight(true); its
		// close calls back under "pmrp_riskresponse".
		BillShowParameter showParameter = new BillShowParameter();
		showParameter.setFormId("pmrp_riskregister_deal");
		showParameter.setStatus(OperationStatus.EDIT);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setPkId(pkSet.iterator().next());
		showParameter.setHasRight(true);
		showParameter.setCloseCallBack(new CloseCallBack(this, "pmrp_riskresponse"));
		this.getView().showForm(showParameter);
	}
	
	/**
	 * This applies the same three checks as riskResponse, with its own messages, and on success
	 * opens the status-flag dialog instead.
	 */
	private void statusFlag(ListSelectedRowCollection selectedRows, BeforeItemClickEvent evt) {
		if(selectedRows.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择要标记状态的单据。", "RiskRegisterListPlugin_3", "mmc-pmts-formplugin", new Object[] {}), 3000);
			evt.setCancel(true);
			return;
		}
		Set<Object> pkSet = selectedRows.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toSet());
		if(pkSet.size() != 1) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择一条单据进行状态标记。", "RiskRegisterListPlugin_4", "mmc-pmts-formplugin", new Object[] {}), 3000);
			evt.setCancel(true);
			return;
		}
		QFilter idsFilter = new QFilter("id", "=", selectedRows.getPrimaryKeyValues()[0]);
		QFilter statusFilter = new QFilter("billstatus", "=", 'C');
		boolean exists = QueryServiceHelper.exists("pmrp_riskregister", new QFilter[] {idsFilter, statusFilter});
		if(!exists) {
			this.getView().showTipNotification(ResManager.loadKDString("请重新选择已审核的单据进行状态标记。", "RiskRegisterListPlugin_5", "mmc-pmts-formplugin", new Object[] {}), 3000);
			evt.setCancel(true);
			return;
		}
		// The bill's key travels as custom parameter "statusflagid", which
		// StatusFlagEditPlugin.save reads to find the bill to update.
		Map<String, Object> customParams = new HashMap<>(1);
		customParams.put("statusflagid", selectedRows.getPrimaryKeyValues()[0]);
		// The "pmrp_statusflag" passed here is the key that closedCallBack matches when this
		// dialog closes.
		CommonUtils.showLogForm("pmrp_statusflag", OperationStatus.EDIT, 0L, ShowType.Modal, this , "pmrp_statusflag", customParams, this.getView());
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String key = event.getActionId();
		Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
		// StatusFlagEditPlugin returns a non-null map only after saving, so closing the dialog
		// without saving gives null data, with no notice and no refresh.
		if(StringUtils.equalsIgnoreCase("pmrp_statusflag" , key) && returnData != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("状态标记成功。", "RiskRegisterListPlugin_6", "mmc-pmts-formplugin", new Object[] {}));
			this.getView().invokeOperation("refresh");
		} else if(StringUtils.equalsIgnoreCase("pmrp_riskresponse" , key) && returnData != null) {
			this.getView().showSuccessNotification(ResManager.loadKDString("维护风险应对成功。", "RiskRegisterListPlugin_7", "mmc-pmts-formplugin", new Object[] {}));
			this.getView().invokeOperation("refresh");
		}
	}
}
