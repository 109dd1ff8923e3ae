/*
 * Drives an entry page that lists outbound bills under a delivery parent page. It narrows the
 * source query by the parent's date range, status "C" and a fixed business type id, and leaves out
 * rows flagged as charge-off, charged-off or virtual. When created, it copies parent values into
 * its own model. It shows the ship, return and export buttons by permission. Before ship or
 * return, it checks permission and the row selection, then passes the selected row indices to the
 * operation through an option.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.entry;

import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.formplugin.prjdeliverywork.ProjectDeliveryEntryTpl;

public class ProjectSaleOutEntryPlugin extends ProjectDeliveryEntryTpl {
	private static final Log logger = LogFactory.getLog(ProjectSaleOutEntryPlugin.class);
	
	/** passSelectedRows 传递的 option 变量名 */
	static final String OPTION_SELECTED_ROWS = "selectedEntryRows"; 
	
	@Override
	public void setSrcBillQfilter(String entryPageNumber, IFormView fv, DynamicObject transf, List<QFilter> qfLst) {
		// Filters are appended to the caller's qfLst; with no parent view only the inherited ones
		// apply.
		super.setSrcBillQfilter(entryPageNumber, fv, transf, qfLst);
		
		IFormView fvP = fv.getParentView();
		if (fvP == null) {
			return;
		}

		IDataModel dmP = fvP.getModel();
		Object shipDateFrom = dmP.getValue("deliverydatebegin");
		Object shipDateTo = dmP.getValue("deliverydateend");
		// The parent's delivery date range is applied to biztime, with each bound inclusive and
		// added only when set.
		if (shipDateFrom != null) {
			QFilter qf = new QFilter("biztime", ">=", shipDateFrom);
			qfLst.add(qf);
		}

		if (shipDateTo != null) {
			QFilter qf = new QFilter("biztime", "<=", shipDateTo);
			qfLst.add(qf);
		}
		// Status, business type and the three flag filters are always added once a parent view
		// exists.
		qfLst.add(new QFilter("billstatus", "=", "C"));
		// 按业务类型 id 过滤
		qfLst.add(new QFilter("biztype", "=", 2444350128325150720L));
		// Each flag must not be true, so a row is kept only if none of ischargeoff, ischargeoffed
		// and isvirtualbill is true.
		qfLst.add(new QFilter("ischargeoff", "!=", true));
		qfLst.add(new QFilter("ischargeoffed", "!=", true));
		qfLst.add(new QFilter("isvirtualbill", "!=", true));
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Reads the parent model with no null check, so the page is expected to be opened under a
		// parent view.
		IDataModel parentModel = this.getView().getParentView().getModel();
		
		Object listtype = parentModel.getValue("listtype");
		if (null != listtype) {
			this.getModel().setValue("listtype", listtype);
		
		}
		
		Object sourcepage = parentModel.getValue("match_entrymd_page");
		if (null != sourcepage) {
			this.getModel().setValue("sourcepage", sourcepage);
		}
		
		String parentEntityId = this.getView().getParentView().getEntityId();
		// Any parent other than the sale delivery page stores tablepage "B".
		if ("pmts_saledelivery_page".equals(parentEntityId)) {
			this.getModel().setValue("tablepage", "A");
		} else {
			this.getModel().setValue("tablepage", "B");
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Button visibility follows each permission item; ship and return are checked again in
		// beforeDoOperation.
		setBarVisibleByPermission("bar_ship", PERM_SHIP);
		setBarVisibleByPermission("bar_return", PERM_RETURN);
		setBarVisibleByPermission("bar_export", PERM_EXPORT);
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		// If the inherited permission check fails, the selection check and option passing are
		// skipped.
		if (!checkOperatePermByKey(operateKey, args)) {
			return;
		}
		if ("bar_ship".equals(operateKey)) {
			if (!checkSelectedRows(args, "shipqty")) {
				return;
			}
			passSelectedRows(args);
		} else if ("bar_return".equals(operateKey)) {
			if (!checkSelectedRows(args, "returnqty")) {
				return;
			}
			passSelectedRows(args);
		}
	}

	/**
	 * 校验分录是否有勾选行：用于发货/退货按钮
	 *
	 * @param qtyField 数量字段名（shipqty/returnqty），用于提示文案区分动作
	 * @return true 表示有勾选行，可继续；false 表示未勾选，已取消操作并提示
	 */
	private boolean checkSelectedRows(BeforeDoOperationEventArgs args, String qtyField) {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		int[] selectedRows = entryGrid.getSelectRows();
		// An empty selection cancels the operation and shows a tip; any qtyField other than
		// "shipqty" gets the return message.
		if (selectedRows == null || selectedRows.length == 0) {
			args.setCancel(true);
			// 发货/退货按钮统一提示"请勾选要发货/退货的物料"
			if ("shipqty".equals(qtyField)) {
				this.getView().showTipNotification(ResManager.loadKDString("请勾选要发货的物料。", "ProjectDeliveryEntryTpl_ship_0", "mmc-pmts-formplugin"));
			} else {
				this.getView().showTipNotification(ResManager.loadKDString("请勾选要退货的物料。", "ProjectDeliveryEntryTpl_ret_0", "mmc-pmts-formplugin"));
			}
			return false;
		}
		return true;
	}

	/**
	 * 将当前选中行索引通过 option 传递给操作。
	 *
	 * @param args 操作参数
	 */
	private void passSelectedRows(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		int[] selectedRows = entryGrid.getSelectRows();
		// Indices are joined by commas, e.g. rows 0 and 3 give "0,3"; no selection gives an empty
		// string.
		StringBuilder sb = new StringBuilder();
		if (selectedRows != null) {
			for (int i = 0; i < selectedRows.length; i++) {
				if (i > 0) {
					sb.append(",");
				}
				sb.append(selectedRows[i]);
			}
		}
		((AbstractOperate) args.getSource()).getOption().setVariableValue(OPTION_SELECTED_ROWS, sb.toString());
	}
}
