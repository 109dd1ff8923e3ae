/*
 * Drives the entry page that lists material requirement rows inside a parent delivery page, and
 * adapts its query, rows and buttons to the parent that hosts it. setSrcBillQfilter narrows the
 * source query with the parent's source bill, date range and page type. afterCreateNewData copies
 * parent values and stores tablepage, which getBillRelationNumberField and getBillRelationIdField
 * read later, so it must run before them. packageEntryData then drops rows that don't fit the
 * parent's listtype. The add buttons are shown by permission, checked again before the click and
 * open a new requirement form, while ship and return pass the selected rows and ship type through
 * operation options.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.entry;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bd.mpdm.common.utils.DynamicObjDataUtil;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.formplugin.prjdeliverywork.ProjectDeliveryEntryTpl;

public class ProjectMatReqEntryPlugin extends ProjectDeliveryEntryTpl {
	private static final Log logger = LogFactory.getLog(ProjectMatReqEntryPlugin.class);
	
	/** 新增发货需求按钮key */
	private static final String BAR_ADDNEW_SINGLE = "bar_addnew_single";
	/**
	 * Key of the batch add button; beforeItemClick and itemClick both switch on it, so it must
	 * match the toolbar item key.
	 */
	private static final String BAR_ADDNEW_BATCH = "bar_addnew_batch";

	/** passSelectedRows 传递的 option 变量名 */
	static final String OPTION_SELECTED_ROWS = "selectedEntryRows";
	
	/** passSelectedRows 传递页面发货类型的 option 变量名 */
	static final String OPTION_SHIP_TYPE = "pageShipType";
	
	/**
	 * Adds to the inherited filters in the caller's qfLst; when the page has no parent view, only
	 * the inherited filters apply.
	 */
	@Override
	public void setSrcBillQfilter(String entryPageNumber, IFormView fv, DynamicObject transf, List<QFilter> qfLst) {
		super.setSrcBillQfilter(entryPageNumber, fv, transf, qfLst);
		
		IFormView fvP = fv.getParentView();
		if (fvP == null) {
			return;
		}

		IDataModel dmP = fvP.getModel();
		Object contractOrderId = DynamicObjDataUtil.getDataModelData(dmP, "sourcebillcombo");
		if (contractOrderId != null) {
			String contractOrderIdStr = contractOrderId.toString();
			// sourcebillcombo holds a type and an id joined at the first underscore, e.g. "A_123"
			// gives sourcetype "A" and sourcebillid 123; without an underscore no source filter is
			// added, and a non-numeric part after it makes Long.parseLong throw
			// NumberFormatException.
			int underscoreIdx = contractOrderIdStr.indexOf("_");
			if (underscoreIdx >= 0) {
				// 取出_前部分
				String sourceType = contractOrderIdStr.substring(0, underscoreIdx);
				// 后部分为id
				contractOrderIdStr = contractOrderIdStr.substring(underscoreIdx + 1);
				QFilter qf = new QFilter("sourcetype", "=", sourceType).and("sourcebillid", "=", Long.parseLong(contractOrderIdStr));
				qfLst.add(qf);
			}
		}

		// Each date bound is optional and added on its own, so an open range keeps only one side;
		// both bounds are inclusive.
		Object shipDateFrom = dmP.getValue("deliverydatebegin");
		Object shipDateTo = dmP.getValue("deliverydateend");
		if (shipDateFrom != null) {
			QFilter qf = new QFilter("shipdate", ">=", shipDateFrom);
			qfLst.add(qf);
		}

		if (shipDateTo != null) {
			QFilter qf = new QFilter("shipdate", "<=", shipDateTo);
			qfLst.add(qf);
		}
		
		IFormView parentView = fv.getParentView();
		if (parentView != null) {
			String entityId = parentView.getEntityId();
			// Status "C" is required under either parent; the sale delivery parent also limits
			// ship type to "A" and source type to "A" or "B", the project delivery parent limits
			// ship type to "B", and any other parent gets no ship type filter.
			qfLst.add(new QFilter("billstatus", "=", "C"));
			if ("pmts_saledelivery_page".equals(entityId)) {
				qfLst.add(new QFilter("shiptype", "=", "A"));
				qfLst.add(new QFilter("sourcetype", "in", new String[]{"A", "B"}));
			} else if ("pmts_prjdelivery_page".equals(entityId)) {
				qfLst.add(new QFilter("shiptype", "=", "B"));
			}
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		// Reads the parent model with no null check, so this page expects to be opened under a
		// parent view.
		IDataModel parentModel = this.getView().getParentView().getModel();
		
		Object listtype = parentModel.getValue("listtype");
		if (null != listtype) {
			this.getModel().setValue("listtype", listtype);
		
		}
		
		// The parent's match_entrymd_page value goes into this page's sourcepage field; a null
		// parent value leaves the field as it is.
		Object sourcepage = parentModel.getValue("match_entrymd_page");
		if (null != sourcepage) {
			this.getModel().setValue("sourcepage", sourcepage);
		}
		// tablepage: 按父页面实体区分
		// pmts_saledelivery_page -> A，其它 -> B
		String parentEntityId = this.getView().getParentView().getEntityId();
		// tablepage must be set here because getBillRelationNumberField and getBillRelationIdField
		// choose their field from it.
		if ("pmts_saledelivery_page".equals(parentEntityId)) {
			this.getModel().setValue("tablepage", "A");
		} else {
			this.getModel().setValue("tablepage", "B");
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Each button's visibility follows its permission item; the two add buttons use the same
		// items that beforeItemClick checks again.
		setBarVisibleByPermission("bar_ship", PERM_SHIP);
		setBarVisibleByPermission("bar_return", PERM_RETURN);
		setBarVisibleByPermission("bar_export", PERM_EXPORT);
		
		setBarVisibleByPermission(BAR_ADDNEW_SINGLE, PERM_ADD_SINGLE);
		setBarVisibleByPermission(BAR_ADDNEW_BATCH, PERM_ADD_BATCH);
	}

	
	/**
	 * Removes rows from the loaded entry in place rather than narrowing the query, and only under
	 * the sale or project delivery parent.
	 */
	@Override
	public void packageEntryData(String entryPageNumber, IDataModel dm, IFormView fv) {
		// listtype: 0未发完 1已发      缺省无此值 不区分
		// 最上层页面 fv.getParentView() 为空
		fv = fv.getParentView();
		// From here fv and its model are the parent's, not this page's, so listtype is read from
		// the parent.
		if (fv == null) {
			return;
		}
		String parentEntityId = fv.getEntityId();
		boolean isSaleDelivery = "pmts_saledelivery_page".equals(parentEntityId);
		boolean isPrjDelivery = "pmts_prjdelivery_page".equals(parentEntityId);
		if (!isSaleDelivery && !isPrjDelivery) {  // 页面识别
			return;
		}
		DynamicObjectCollection entries = dm.getEntryEntity("entryentity");
		if (entries == null || entries.isEmpty()) {
			return;
		}
		
		Object listType = fv.getModel().getValue("listtype");
		List<Integer> removeIndices = new ArrayList<>();
		// String.valueOf turns a null listtype into "null", which matches neither branch, so no
		// row is removed.
		if ("0".equals(String.valueOf(listType))) {
			// Under "0" only the sale delivery parent removes rows; under project delivery every
			// row is kept.
			if (isSaleDelivery) {
				// 未发完：收集已发数量达到下限的行索引
				for (int i = 0; i < entries.size(); i++) {
					DynamicObject row = entries.get(i);
					BigDecimal limitQty = row.getBigDecimal("assentrdeliverbaseqtydown");
					// A row is removed when its lower limit is positive and the delivered quantity
					// reaches it, e.g. with limit 10, 10 delivered is removed and 9 is kept; a
					// null or zero limit always keeps the row, and a null delivered quantity
					// counts as 0.
					if (limitQty != null && limitQty.compareTo(BigDecimal.ZERO) > 0) {
						BigDecimal deliveryQty = row.getBigDecimal("deliveryqty");
						if (deliveryQty == null) {
							deliveryQty = BigDecimal.ZERO;
						}
						if (deliveryQty.compareTo(limitQty) >= 0) {
							removeIndices.add(i);
						}
					}
				}
			}
		} else if ("1".equals(String.valueOf(listType))) {
			// 已发：收集实发数量 <= 0 的行索引
			for (int i = 0; i < entries.size(); i++) {
				DynamicObject row = entries.get(i);
				BigDecimal actualQty = row.getBigDecimal("deliveryqty");
				// A null delivered quantity counts as nothing delivered, so that row is removed
				// too.
				if (actualQty == null || actualQty.compareTo(BigDecimal.ZERO) <= 0) {
					removeIndices.add(i);
				}
			}
		}
		if (!removeIndices.isEmpty()) {
			// Indices are gathered first and deleted in one call, so no deletion shifts the
			// positions of rows still being checked.
			int[] indexes = removeIndices.stream().mapToInt(Integer::intValue).toArray();
			dm.deleteEntryRows("entryentity", indexes);
		}
	}

	/*
	 * 点击新增发货需求按钮前校验权限，无权限时提示并取消
	 */
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case BAR_ADDNEW_SINGLE:
				// Cancelling the event here stops itemClick from opening the add form for a user
				// without the permission; other keys pass through untouched.
				if (!checkOperatePermission(PERM_ADD_SINGLE)) {
					showNoPermissionTip(ResManager.loadKDString("新增发货需求", "ProjectMatReqEntryPlugin_perm_add_single", "mmc-pmts-formplugin"));
					evt.setCancel(true);
				}
				break;
			case BAR_ADDNEW_BATCH:
				if (!checkOperatePermission(PERM_ADD_BATCH)) {
					showNoPermissionTip(ResManager.loadKDString("批量新增发货需求", "ProjectMatReqEntryPlugin_perm_add_batch", "mmc-pmts-formplugin"));
					evt.setCancel(true);
				}
				break;
			default:
				break;
		}
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		super.itemClick(evt);
		String itemKey = evt.getItemKey();
		switch (itemKey) {
			case BAR_ADDNEW_SINGLE:
				doAddNewShipReqSingle();
				break;
			case BAR_ADDNEW_BATCH:
				doAddNewShipReqBatch();
				break;
			default:
				break;
		}
	}

	/**
	 * 根据 tablepage 动态返回对应单据编号字段
	 */
	@Override
	protected String getBillRelationNumberField() {
		// tablepage is "A" only under the sale delivery parent; any other value, including an
		// unset one that String.valueOf turns into "null", falls back to the inherited field.
		Object tablepage = this.getModel().getValue("tablepage");
		if ("A".equals(String.valueOf(tablepage))) {
			return "assbillnumber";
		}
		return super.getBillRelationNumberField();
	}

	/**
	 * 根据 tablepage 动态返回对应单据 id 字段
	 */
	@Override
	protected String getBillRelationIdField() {
		// Uses the same rule as getBillRelationNumberField, so the id and number fields always
		// come from the same pair.
		Object tablepage = this.getModel().getValue("tablepage");
		if ("A".equals(String.valueOf(tablepage))) {
			return "assbillid";
		}
		return super.getBillRelationIdField();
	}

	/**
	 * 根据父页面实体判断 shipType
	 */
	private String resolveShipType() {
		// No parent, or any parent other than the sale delivery page, gives "B"; the result feeds
		// the add forms' shiptype parameter and the OPTION_SHIP_TYPE option.
		IFormView parentView = this.getView().getParentView();
		if (parentView != null && "pmts_saledelivery_page".equals(parentView.getEntityId())) {
			return "A";
		}
		return "B";
	}

	/**
	 * 从父页获取 project 主键值
	 */
	private Object resolveProjectPkValue() {
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			// The value is cast to DynamicObject, so the parent's project field must hold one; an
			// empty field returns null and the add form gets no project parameter.
			DynamicObject projectObj = (DynamicObject) parentView.getModel().getValue("project");
			if (projectObj != null) {
				return projectObj.getPkValue();
			}
		}
		return null;
	}

	/**
	 * 单条新增：打开 pmts_materialreqlist 新增页，预填项目和 shipType
	 */
	private void doAddNewShipReqSingle() {
		BillShowParameter showParam = new BillShowParameter();
		showParam.setFormId("pmts_materialreqlist");
		showParam.setStatus(OperationStatus.ADDNEW);
		showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// from_prjdelivery is always true, the project parameter is set only when the parent has a
		// project, and shiptype is always set.
		showParam.setCustomParam("from_prjdelivery", true);
		Object projectPk = resolveProjectPkValue();
		if (projectPk != null) {
			showParam.setCustomParam("newadd_param_project", projectPk);
		}
		showParam.setCustomParam("shiptype", resolveShipType());
		this.getView().showForm(showParam);
	}

	/**
	 * 批量新增：打开 pmts_materialreqlistbat 批量新增页，预填项目和 shipType
	 */
	private void doAddNewShipReqBatch() {
		BillShowParameter showParam = new BillShowParameter();
		// Differs from the single add only in the form id, so changes to the custom parameters
		// should be made in both methods.
		showParam.setFormId("pmts_materialreqlistbat");
		showParam.setStatus(OperationStatus.ADDNEW);
		showParam.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		showParam.setCustomParam("from_prjdelivery", true);
		Object projectPk = resolveProjectPkValue();
		if (projectPk != null) {
			showParam.setCustomParam("newadd_param_project", projectPk);
		}
		showParam.setCustomParam("shiptype", resolveShipType());
		this.getView().showForm(showParam);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// The operation source is cast to AbstractOperate; if the inherited permission check
		// fails, no selection check runs and no option is set.
		String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
		if (!checkOperatePermByKey(operateKey, args)) {
			return;
		}
		// Ship and return both need at least one selected row; any other operation passes straight
		// through.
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
	 * @param args     操作事件参数
	 * @param qtyField 数量字段名（shipqty/returnqty），用于提示文案区分动作
	 * @return true 表示有勾选行，可继续
	 */
	private boolean checkSelectedRows(BeforeDoOperationEventArgs args, String qtyField) {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		int[] selectedRows = entryGrid.getSelectRows();
		// An empty selection cancels the operation and shows a tip; qtyField only picks the
		// message, and any value but "shipqty" gets the return text.
		if (selectedRows == null || selectedRows.length == 0) {
			args.setCancel(true);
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
	 * 将当前选中行索引和页面发货类型通过 option 传递给操作
	 */
	private void passSelectedRows(BeforeDoOperationEventArgs args) {
		EntryGrid entryGrid = this.getView().getControl("entryentity");
		int[] selectedRows = entryGrid.getSelectRows();
		// Selected row indices are joined with commas, e.g. rows 0, 2 and 5 become "0,2,5"; no
		// selection gives an empty string.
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
		((AbstractOperate) args.getSource()).getOption().setVariableValue(OPTION_SHIP_TYPE, resolveShipType());
	}
}
