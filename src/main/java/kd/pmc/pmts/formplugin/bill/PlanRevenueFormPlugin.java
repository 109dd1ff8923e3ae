/*
 * Builds and maintains a plan-revenue breakdown tree in the entry pmts_planrevenue_e, where each
 * row points to its parent row's id through pid: WBS rows (nodetype W) sit at the top, contract
 * (C) or order (S) rows sit under them, and material (M) rows sit under those. Choosing a project,
 * or confirming refreshtree, clears the entry and rebuilds it from the WBS, requirement-source and
 * material query services. An edit to caltype, rate, baseqty or planrevenue recomputes one row and
 * passes it to RevenueRollupService to sum upward; the view is then redrawn, per-row edit locks
 * are reapplied and wbstotal is recomputed. The instance flags isRollingUp and isLoadingData keep
 * the plugin's own model writes from re-running that handling, and the amount precision is cached
 * from the bill currency. The add-row, delete-row and refreshtree operations are cancelled and
 * handled in code, dialog context travels through the page cache, and save or submit first
 * renumbers seq in depth-first order.
 */
package kd.pmc.pmts.formplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.mftorder.helper.BillUnitAndQtytHelper;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmc.pmts.business.planrevenue.ProjectMaterialReqQueryService;
import kd.pmc.pmts.business.planrevenue.ProjectRequirementQueryService;
import kd.pmc.pmts.business.planrevenue.SalesDocumentQueryService;
import kd.pmc.pmts.business.planrevenue.WbsQueryService;
import kd.pmc.pmts.business.planrevenue.calc.IRevenueCalcStrategy;
import kd.pmc.pmts.business.planrevenue.calc.RevenueCalcStrategyFactory;
import kd.pmc.pmts.business.planrevenue.calc.RevenueRollupService;

/**
 * 计划总收入分解表单插件
 */
public class PlanRevenueFormPlugin extends AbstractBillPlugIn {

    private static final Log logger = LogFactory.getLog(PlanRevenueFormPlugin.class);

    private static final String FIELD_BASEUNIT = "baseunit";
    private static final String FIELD_BASEQTY = "baseqty";

    /**
     * True when the bill is shown from the project workbench. afterCreateNewData sets it from
     * customParams and afterBindData recomputes it through isFromWorkbench. It decides whether
     * projectid is locked together with planrange, and whether a successful delete clears the
     * parent cache and closes this page.
     */
    private boolean fromWorkbench = false;
    /**
     * Raised only while restoreRateFromRateStr copies stored rates into the rate field, so the
     * rate branch of propertyChanged does not write a rounded ratestr back over the stored text.
     */
    private boolean isLoadingData = false;
    /**
     * Raised around every rollupService call and around syncParentNodeValues. While it is true,
     * the planrevenue branch of propertyChanged ignores changes, so the sums written by the rollup
     * do not start another rollup or another limit check.
     */
    private boolean isRollingUp = false;
    /**
     * When true, propertyChanged returns before any handling. afterBindData resets it to false on
     * every bind.
     */
    private boolean isRefreshing = false;

    /**
     * Number of decimal places used to round planrevenue and format amounts in tips. It stays at 2
     * until loadAmtPrecision reads a positive amtprecision from the bill's currency.
     */
    private int amtPrecision = 2;
    /**
     * Set by loadAmtPrecision only when the bill has a currency. While it is false, formatAmt and
     * recalcRowRevenue call loadAmtPrecision again, so a bill with no currency retries the lookup
     * on each call.
     */
    private boolean amtPrecisionLoaded = false;

    /**
     * Static, so one instance of each service is shared by every instance of this plugin in the
     * JVM; the plugin passes the model or ids in on each call.
     */
    private static final RevenueRollupService rollupService = new RevenueRollupService();
    private static final WbsQueryService wbsQueryService = new WbsQueryService();
    private static final ProjectRequirementQueryService reqQueryService = new ProjectRequirementQueryService();
    private static final ProjectMaterialReqQueryService materialQueryService = new ProjectMaterialReqQueryService();

    private static final String BTN_ADD_ROW = "btn_addrow";
    private static final String BTN_DELETE_ROW = "btn_deleterow";
    /**
     * Page-cache keys that carry the selected WBS row id, its reid and the comma-joined ids of
     * sources already under it. onAddRow writes them before the dialog opens and
     * restoreDialogContext reads them in closedCallBack, a later request.
     */
    private static final String CACHE_PENDING_WBS_ID = "pendingWbsId";
    private static final String CACHE_PENDING_WBS_REFID = "pendingWbsRefId";
    private static final String CACHE_PENDING_EXISTING_REFIDS = "pendingExistingRefIds";
    public static final String CALLBACK_ACTION_DELETED = "planrevenue_deleted";
    /**
     * Callback id of the refresh confirmation; confirmCallBack reacts only to this id answered
     * with Yes.
     */
    private static final String CONFIRM_REFRESH_TREE = "refreshtree_confirm";
    /**
     * Page-cache flag checked by beforeDoOperation. When it holds "true", the next refreshtree
     * operation is allowed to run and the flag is removed.
     */
    private static final String CACHE_REFRESH_CONFIRMED = "refreshtreeConfirmed";

    /**
     * Reloads the bill's currency by primary key, reading only amtprecision, and caches the value
     * in amtPrecision. The flag is set whenever the bill has a currency, even if the reload
     * returned null, so a failed reload is not retried.
     */
    private void loadAmtPrecision() {
        DynamicObject bill = this.getModel().getDataEntity(true);
        DynamicObject currency = bill.getDynamicObject("currency");
        if (currency != null) {
            Object pkValue = currency.getPkValue();
            logger.info("loadAmtPrecision: currency.pkValue={}", pkValue);
            DynamicObject fullCurrency = BusinessDataServiceHelper.loadSingle(pkValue, "bd_currency", "amtprecision");
            if (fullCurrency != null) {
                int precision = fullCurrency.getInt("amtprecision");
                logger.info("loadAmtPrecision: loaded precision={} from currency", precision);
                // Only a positive precision replaces the current value. A currency whose
                // amtprecision is 0 leaves amounts at the previous precision, which is 2 by
                // default.
                if (precision > 0) {
                    amtPrecision = precision;
                }
            } else {
                logger.info("loadAmtPrecision: fullCurrency is null for pkValue={}", pkValue);
            }
        } else {
            logger.info("loadAmtPrecision: currency is null, using default precision={}", amtPrecision);
            // Returning early leaves amtPrecisionLoaded false, so the next formatAmt or
            // recalcRowRevenue call looks the currency up again once one is set.
            return;
        }
        amtPrecisionLoaded = true;
    }

    /**
     * Formats an amount for tip messages by rounding half-up to amtPrecision and printing without
     * exponent. With precision 2, 1234.565 becomes "1234.57" and 1E+3 becomes "1000.00". A null
     * value gives "0", and the precision is loaded lazily on the first call.
     */
    private String formatAmt(BigDecimal value) {
        if (value == null) {
            return "0";
        }
        if (!amtPrecisionLoaded) {
            loadAmtPrecision();
        }
        logger.info("formatAmt: value={}, amtPrecision={}", value.toPlainString(), amtPrecision);
        return value.setScale(amtPrecision, RoundingMode.HALF_UP).toPlainString();
    }

    /**
     * After a successful save of a bill not opened from the workbench, the project is locked once
     * it is filled. After a successful delete of a workbench bill, the parent workbench cache is
     * blanked and this page closes. Any other operation, or a failed result, does nothing here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String operateKey = e.getOperateKey();
        // 保存成功后，锁定主项目字段（保存前可以修改项目）
        if ("save".equals(operateKey)
                && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()
                && !fromWorkbench) {
            DynamicObject project = (DynamicObject) this.getModel().getValue("projectid");
            if (project != null) {
                this.getView().setEnable(false, "projectid");
            }
        }
        // 删除成功后，若来自工作台：
        // 1. 清空父工作台 pageCache，使其下次重新查库
        // 2. 关闭子单据页面，避免停留在已被删除的单据上
        if ("delete".equals(operateKey)
                && e.getOperationResult() != null
                && e.getOperationResult().isSuccess()
                && fromWorkbench) {
            // 在 close() 之前读取项目ID
            String projectIdStr = null;
            // The project is read before close(), because the model may no longer be usable once
            // the page has closed.
            try {
                DynamicObject projectObj = (DynamicObject) this.getModel().getValue("projectid");
                if (projectObj != null) {
                    projectIdStr = String.valueOf(projectObj.getPkValue());
                }
            } catch (Exception ex) {
                logger.debug("[PlanRevenue] afterDoOperation: 读取项目ID异常", ex);
            }

            // 父 pageId 从当前 pageId 反推：去掉 "tab_planrevenue_" 前缀后，取首个 "_" 之后的部分
            String myPageId = getView().getPageId();
            String prefix = "tab_planrevenue_";
            String parentPageId = null;
            if (myPageId != null && myPageId.startsWith(prefix)) {
                String rest = myPageId.substring(prefix.length());
                int separatorIdx = rest.indexOf('_');
                // Example: page id "tab_planrevenue_123_abc" leaves rest "123_abc", and the parent
                // id is "abc". If rest holds no underscore, the whole of rest is used as the
                // parent page id.
                parentPageId = (separatorIdx >= 0) ? rest.substring(separatorIdx + 1) : rest;
            } else {
                logger.debug("[PlanRevenue] afterDoOperation: pageId 不符合预期前缀，无法推断父pageId | myPageId={}", myPageId);
            }

            if (parentPageId != null) {
                // The parent cache is fetched from the current session by the derived page id. If
                // no page with that id is cached, the step is only logged and the page is still
                // closed.
                IPageCache parentCache = SessionManager.getCurrent().getPageCache(parentPageId);
                if (parentCache != null) {
                    // The three keys are overwritten with empty strings rather than removed from
                    // the parent cache.
                    parentCache.put("planrevenue_cached_billId", "");
                    parentCache.put("planrevenue_tab_pageId", "");
                    parentCache.put("planrevenue_loaded_projectId", "");
                } else {
                    logger.debug("[PlanRevenue] afterDoOperation: 找不到父工作台 pageCache | parentPageId={}", parentPageId);
                }
            }

            // 关闭被删除的子单据页面
            try {
                // A failure to close is logged and swallowed, so the delete's successful result is
                // not affected.
                this.getView().close();
            } catch (Exception ex) {
                logger.error("[PlanRevenue] afterDoOperation: 关闭子表单异常", ex);
            }
        }
    }

    /**
     * Runs only for a new bill. When customParams has lockProject "true" and a non-blank
     * projectid, the bill is prefilled from that project: projectid, billno from the project
     * number, currency, then the whole revenue tree.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 从 customParams 读取项目参数（从项目工作台打开时预填主项目）
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Both parameters are cast to String, so a custom parameter passed with another type
        // throws ClassCastException here.
        String projectIdStr = customParams != null ? (String) customParams.get("projectid") : null;
        String lockProject = customParams != null ? (String) customParams.get("lockProject") : null;
        // Both conditions must hold; a lockProject of "true" with a blank projectid leaves
        // fromWorkbench false and the form empty.
        fromWorkbench = "true".equals(lockProject) && StringUtils.isNotBlank(projectIdStr);

        if (fromWorkbench) {
            // 设置主项目
            this.getModel().setValue("projectid", Long.parseLong(projectIdStr));
            // 工作台模式下锁定项目字段
            this.getView().setEnable(false, "projectid");
            // 单据编号：新单默认使用项目编号
            DynamicObject projectForNumber = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(projectIdStr), "pmpd_project", "number");
            if (projectForNumber != null) {
                String projectNumber = projectForNumber.getString("number");
                if (StringUtils.isNotBlank(projectNumber)) {
                    // billno is filled only when the project has a non-blank number; otherwise the
                    // form's own numbering applies.
                    this.getModel().setValue("billno", projectNumber);
                }
            }
            // 设置项目币别
            DynamicObject fullProject = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(projectIdStr), "pmpd_project", "currency");
            if (fullProject != null) {
                DynamicObject currency = fullProject.getDynamicObject("currency");
                if (currency != null) {
                    this.getModel().setValue("currency", currency);
                }
            }
            // 构建收入分解树
            onProjectChanged();
            loadAmtPrecision();
        }
    }

    /**
     * Runs each time data is bound to the view, including loading a saved bill. The steps are:
     * recompute fromWorkbench, apply per-row locks for the current status, restore rates and
     * project field states in init mode, load precision, expand the tree, and recompute wbstotal
     * from the bound rows.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        // 再次判断是否从工作台打开
        fromWorkbench = isFromWorkbench();
        // Clears the flag so that propertyChanged handling resumes for the bound bill.
        isRefreshing = false;

        // 分录行字段可编辑状态：仅单据状态为 A 时可编辑
        String billStatus = (String) this.getModel().getValue("billstatus");
        // A null or any non-"A" status locks every per-row editable field.
        refreshEntryEditableByNodeType(billStatus);

        // Wraps the rate restore and the date fill in beginInit/endInit, so the model receives
        // these writes as part of initialization.
        getModel().beginInit();
        try {
            // 从 ratestr 恢复税率值
            restoreRateFromRateStr();
            // 同步项目字段状态
            syncProjectFieldState();
        } finally {
            getModel().endInit();
        }

        // 加载金额精度
        loadAmtPrecision();

        // 确保树形展开
        TreeEntryGrid treeGrid = this.getControl("pmts_planrevenue_e");
        if (treeGrid != null) {
            treeGrid.setCollapse(false);
        }

        // Recomputes wbstotal from the W rows that were just bound.
        updateWbsTotal();
    }

    /**
     * 从 customParam 或 pageId 判断是否从项目工作台打开。
     */
    private boolean isFromWorkbench() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String lockProject = customParams != null ? (String) customParams.get("lockProject") : null;
        if ("true".equals(lockProject)) {
            return true;
        }
        // 从 pageId 前缀判断是否为工作台子标签页
        String pageId = this.getView().getPageId();
        if (pageId != null && pageId.startsWith("tab_planrevenue_")) {
            // 子标签页：仅已有单据视为来自工作台
            Object pkId = this.getModel().getValue("id");
            // The id is parsed from its string form, so the value must be numeric.
            return pkId != null && Long.parseLong(pkId.toString()) > 0;
        }
        return false;
    }

    /**
     * 同步项目字段显示状态及默认日期。
     * - 无项目：项目及范围字段可编辑。
     * - 编辑已有或从工作台打开：项目及范围字段锁定；新建且已选项目：仅锁定范围字段。
     * - 日期字段：仅在主项目已选中且日期为空时填充，从 pmpd_project 取值。
     */
    private void syncProjectFieldState() {
        // The lock rules here follow fromWorkbench and whether the bill already has an id. They
        // run on every bind, so unlocking projectid needs a change here and in onProjectChanged.
        DynamicObject projectObj = (DynamicObject) this.getModel().getValue("projectid");
        if (projectObj != null) {
            if (fromWorkbench) {
                // 从工作台打开：项目字段和范围字段锁定
                this.getView().setEnable(false, "projectid", "planrange");
            } else {
                // 编辑已有单据 vs 新建单据：区分处理
                Object pkId = this.getModel().getValue("id");
                boolean isViewOrEdit = pkId != null && Long.parseLong(pkId.toString()) > 0;
                if (isViewOrEdit) {
                    // 查看/编辑已有单据：项目字段和范围字段锁定
                    this.getView().setEnable(false, "projectid", "planrange");
                } else {
                    // 新建且已有主项目：仅锁定范围字段
                    this.getView().setEnable(false, "planrange");
                }
            }
            // 默认日期：仅在主项目已选中且对应日期字段为空时填充
            Object beginDate = this.getModel().getValue("planbegindate");
            Object endDate = this.getModel().getValue("planenddate");
            // Only missing dates are filled. For example, with a begin date set and no end date,
            // only planenddate is copied from expfinshdate and the begin date is kept.
            if (beginDate == null || endDate == null) {
                // Loads the full project record. Any failure is logged at debug level and
                // swallowed, so binding goes on with the dates left empty.
                try {
                    Object projectPk = projectObj.getPkValue();
                    DynamicObject fullProject = BusinessDataServiceHelper.loadSingle(
                            projectPk, "pmpd_project");
                    if (fullProject != null) {
                        if (beginDate == null) {
                            this.getModel().setValue("planbegindate", fullProject.get("expstartdate"));
                        }
                        if (endDate == null) {
                            this.getModel().setValue("planenddate", fullProject.get("expfinshdate"));
                        }
                    } else {
                        logger.debug("[PlanRevenue] syncProjectFieldState: loadSingle pmpd_project 返回 null | projectPk={}", projectPk);
                    }
                } catch (Exception ex) {
                    logger.debug("[PlanRevenue] syncProjectFieldState: 补充日期异常", ex);
                }
            }
        } else {
            // 未选项目，项目及范围字段可编辑
            this.getView().setEnable(true, "projectid", "planrange");
        }
    }

    /**
     * 从 ratestr 文本字段恢复税率值到 rate 字段。
     */
    private void restoreRateFromRateStr() {
        int entryCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        if (entryCount == 0) return;

        // The flag only blocks the ratestr write-back in the rate branch of propertyChanged. The
        // finally block lowers it even if a row throws.
        isLoadingData = true;
        try {
            for (int i = 0; i < entryCount; i++) {
                DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
                String rateStr = row.getString("ratestr");
                if (rateStr == null || rateStr.trim().isEmpty()) {
                    getModel().setValue("rate", null, i);
                    continue;
                }
                try {
                    BigDecimal rateVal = new BigDecimal(rateStr.trim());
                    getModel().setValue("rate", rateVal, i);
                } catch (NumberFormatException e) {
                    logger.debug("[PlanRevenue] restoreRateFromRateStr: 无效的 ratestr='{}' | rowIndex={}", rateStr, i);
                }
            }
        } finally {
            isLoadingData = false;
        }
    }

    /**
     * 按节点类型刷新所有分录行的可编辑状态。
     */
    private void refreshEntryEditableByNodeType(String billStatus) {
        boolean editable = "A".equals(billStatus);
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            String nodeType = row.getString("nodetype");
            String calType = row.getString("caltype");
            setEntryRowEditable(i, nodeType, calType, editable);
        }
    }

    /**
     * 刷新树形视图：
     * 1. 调用updateView刷新分录
     * 2. 刷新后重新应用可编辑状态
     * 3. 刷新后重新展开树形
     */
    private void refreshTreeView(String billStatus) {
        this.getView().updateView("pmts_planrevenue_e");
        refreshEntryEditableByNodeType(billStatus);

        TreeEntryGrid treeGrid = this.getControl("pmts_planrevenue_e");
        if (treeGrid != null) {
            treeGrid.setCollapse(false);
        }
    }

    /**
     * Worked cases with statusEditable true: a C row with caltype R gets caltype and rate
     * editable, while planrevenue and baseqty stay locked. An M row gets only baseqty. A W row
     * gets nothing. Both the revenue and rate flags require caltypeEditable, so they are never
     * open on W or M rows.
     */
    private void setEntryRowEditable(int rowIndex, String nodeType, String calType, boolean statusEditable) {
        // caltype：节点类型为C或S时可编辑，M物料节点禁止
        boolean caltypeEditable = statusEditable && ("C".equals(nodeType) || "S".equals(nodeType));
        this.getView().setEnable(caltypeEditable, rowIndex, "caltype");

        // planrevenue：仅C/S节点且caltype='A'时允许手填
        boolean revenueEditable = statusEditable && caltypeEditable && "A".equals(calType);
        this.getView().setEnable(revenueEditable, rowIndex, "planrevenue");

        // rate：仅C/S节点且caltype='R'时允许手填
        boolean rateEditable = statusEditable && caltypeEditable && "R".equals(calType);
        this.getView().setEnable(rateEditable, rowIndex, "rate");

        // baseqty：仅物料节点(M)可编辑
        boolean baseqtyEditable = statusEditable && "M".equals(nodeType);
        this.getView().setEnable(baseqtyEditable, rowIndex, FIELD_BASEQTY);

        // qty：始终不可编辑
        this.getView().setEnable(false, rowIndex, "qty");

        // 其他字段：全节点类型均不可编辑
        this.getView().setEnable(false, rowIndex,
                "taxunitprice", "incomelimit", "nodetype", "type");
    }

    /**
     * Dispatches field edits. A change to projectid rebuilds the whole tree. Changes to entry
     * fields are handled per ChangeData for caltype, baseqty, planrevenue and rate, and any other
     * field falls through unhandled.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 防重入：isRefreshing期间的propertyChanged事件忽略
        if (isRefreshing) {
            return;
        }
        String key = e.getProperty().getName();
        if ("projectid".equals(key)) {
            onProjectChanged();
            return;
        }
        // ChangeData 数组为空时跳过分录级处理
        ChangeData[] changeSet = e.getChangeSet();
        // An empty change set means there are no entry rows to handle, so nothing below runs.
        if (changeSet == null || changeSet.length == 0) {
            return;
        }
        // One event can carry several rows, for example a paste across rows, and each row is
        // handled in turn with its own row index.
        for (ChangeData changeData : changeSet) {
            int rowIndex = changeData.getRowIndex();
            switch (key) {
                case "caltype":
                    // A negative row index means the change is not tied to an entry row, and it is
                    // ignored.
                    if (rowIndex >= 0) {
                        onCaltypeChanged(rowIndex);
                    }
                    break;
                case FIELD_BASEQTY:
                    if (rowIndex >= 0) {
                        DynamicObject changedRow = getModel().getEntryRowEntity("pmts_planrevenue_e", rowIndex);
                        // baseqty changes on rows other than M rows are ignored; only material
                        // rows derive qty and revenue from it.
                        if ("M".equals(changedRow.getString("nodetype"))) {
                            handleBaseQtyChanged(changedRow, changeData, rowIndex);
                        }
                    }
                    break;
                case "planrevenue": {
                    if (rowIndex < 0) break;
                    // rollup 触发的 setValue 不再处理
                    if (isRollingUp) {
                        break;
                    }
                    BigDecimal planRevenue = (BigDecimal) changeData.getNewValue();
                    // A cleared value skips the limit check but still runs the contract-level
                    // warning and the rollup, so parents stop counting the old value.
                    if (planRevenue == null) {
                        // 手填为空时不做上限校验
                        checkContractRevenueLimitWarning(rowIndex);
                        isRollingUp = true;
                        try {
                            rollupService.rollupFromEntry(getModel(), rowIndex);
                        } finally {
                            isRollingUp = false;
                        }
                        this.getView().updateView("pmts_planrevenue_e");
                        String billStatus = (String) this.getModel().getValue("billstatus");
                        refreshEntryEditableByNodeType(billStatus);
                        updateWbsTotal();
                        break;
                    }
                    // 校验：手填值不得超过incomelimit（仅当caltype='A'手填模式时校验）
                    DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", rowIndex);
                    String calType = row.getString("caltype");
                    // Only caltype A rows are capped here. M rows carry caltype M and are warned
                    // about in handleBaseQtyChanged instead.
                    if ("A".equals(calType)) {
                        BigDecimal incomeLimit = row.getBigDecimal("incomelimit");
                        // A missing incomelimit counts as zero, so any positive manual entry on a
                        // row without a limit is rejected.
                        BigDecimal effectiveLimit = incomeLimit != null ? incomeLimit : BigDecimal.ZERO;
                        // Example with precision 2: incomelimit 1000 and an entry of 1200 clears
                        // the field, shows 1200.00 against 1000.00, and skips the rollup. An entry
                        // of exactly 1000 passes, because compareTo must be greater than zero.
                        if (planRevenue.compareTo(effectiveLimit) > 0) {
                            // 拦截超限手填：清空本次输入，展示提示，不执行rollup
                            getModel().setValue("planrevenue", null, rowIndex);
                            this.getView().showTipNotification(
                                    ResManager.loadKDString("计划总收入（%1$s）超过收入上限（%2$s）。",
                                            "PlanRevenueFormPlugin_6", "mmc-pmts-formplugin",
                                            formatAmt(planRevenue), formatAmt(effectiveLimit)));
                            break;
                        }
                    }
                    // 检查合同/订单维度总收入汇总警告（只告警不拦截）
                    checkContractRevenueLimitWarning(rowIndex);
                    // 手填Revenue后向上汇总
                    isRollingUp = true;
                    try {
                        rollupService.rollupFromEntry(getModel(), rowIndex);
                    } finally {
                        isRollingUp = false;
                    }
                    // The redraw comes after the rollup so that the parent sums written by the
                    // rollup are shown. The locks are reapplied after the redraw.
                    this.getView().updateView("pmts_planrevenue_e");
                    String billStatus = (String) this.getModel().getValue("billstatus");
                    refreshEntryEditableByNodeType(billStatus);
                    updateWbsTotal();
                    break;
                }
                case "rate":
                    // 加载数据期间跳过ratestr回写
                    if (!isLoadingData && rowIndex >= 0) {
                        BigDecimal rateValue = (BigDecimal) changeData.getNewValue();
                        if (rateValue == null) {
                            getModel().setValue("ratestr", null, rowIndex);
                        } else {
                            // 保留2位小数，四舍五入
                            BigDecimal scaledRate = rateValue.setScale(2, RoundingMode.HALF_UP);
                            getModel().setValue("ratestr", scaledRate.toPlainString(), rowIndex);
                        }
                    }
                    // 手填税率后重算Revenue
                    if (rowIndex >= 0) {
                        // Goes through the model rather than the row entity, so the new
                        // planrevenue is written with setValue.
                        recalcRowRevenue(rowIndex);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles deletions in pmts_planrevenue_e only. The remaining rows' grid state, locks and the
     * WBS total are refreshed.
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        String entryName = e.getEntryProp().getName();
        if (!"pmts_planrevenue_e".equals(entryName)) {
            return;
        }
        // 删除后剩余行索引可能变化，需重新刷新树形视图与可编辑状态
        String billStatus = (String) this.getModel().getValue("billstatus");
        refreshTreeView(billStatus);
        updateWbsTotal();
    }

    /** caltype 切换时的完整处理流程 */
    private void onCaltypeChanged(int rowIndex) {
        DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", rowIndex);
        String nodeType = row.getString("nodetype");
        String newCalType = row.getString("caltype");
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Editability follows the bill status: only status "A" unlocks anything.
        boolean editable = "A".equals(billStatus);

        // 1. 按新caltype清空相关字段
        clearFieldsByCalType(row, newCalType);

        // 2. 重算可编辑状态
        setEntryRowEditable(rowIndex, nodeType, newCalType, editable);

        // 3. 根据新calType加载或清除物料子节点
        refreshMaterialByCalType(row, rowIndex, nodeType, newCalType, billStatus);

        // 4. 重算本行Revenue（不触发事件）
        recalcRowRevenue(rowIndex, true);

        // 5. 从本行向上汇总
        isRollingUp = true;
        try {
            rollupService.rollupFromEntry(getModel(), rowIndex);
        } finally {
            isRollingUp = false;
        }

        // 6. 刷新树形视图并重新应用可编辑状态
        refreshTreeView(billStatus);
        updateWbsTotal();
    }

    /** 按新 caltype 清空相关字段 */
    private void clearFieldsByCalType(DynamicObject row, String newCalType) {
        switch (newCalType) {
            case "A":
                row.set("rate", null);
                row.set("ratestr", null);
                row.set(FIELD_BASEQTY, null);
                row.set("qty", null);
                row.set("taxunitprice", null);
                break;
            case "R":
                row.set("planrevenue", null);
                row.set("rate", null);
                row.set("ratestr", null);
                row.set(FIELD_BASEQTY, null);
                row.set("qty", null);
                row.set("taxunitprice", null);
                break;
            case "M":
                row.set("rate", null);
                row.set("ratestr", null);
                row.set("planrevenue", null);
                break; // qty/taxunitprice保留
            default: break;
        }
    }

    /** 按 caltype 切换刷新物料子节点 */
    private void refreshMaterialByCalType(DynamicObject row, int rowIndex,
                                          String nodeType, String newCalType, String billStatus) {
        // 仅对 C/S 节点执行物料加载/清空，W/M 节点无需处理
        if (!"C".equals(nodeType) && !"S".equals(nodeType)) {
            return;
        }
        long rowId = row.getLong("id");

        // Switching to M loads material rows only when the row has none, so switching back and
        // forth does not duplicate them.
        if ("M".equals(newCalType)) {
            // 切换到 M：加载物料子节点（如尚未加载）
            if (!hasMaterialChildren(rowId)) {
                DynamicObject project = (DynamicObject) this.getModel().getValue("projectid");
                // Maps the node type back to the source type: S rows query order materials ("B")
                // and C rows query contract materials ("A").
                String sourceType = "S".equals(nodeType) ? "B" : "A";
                long sourceReid = row.getLong("reid");
                String billNo = row.getString("entrybillno");
                String billName = row.getString("entryname");
                // 从模型中找当前合同行的父 WBS 行，获取 WBS 的 reid
                long wbsReid = 0;
                // The parent WBS row is found by matching its row id to this row's pid, and its
                // reid is the WBS id used by the material query.
                long wbsRowId = row.getLong("pid");
                if (wbsRowId != 0) {
                    int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
                    for (int i = 0; i < rowCount; i++) {
                        DynamicObject r = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
                        if (r.getLong("id") == wbsRowId) {
                            wbsReid = r.getLong("reid");
                            break;
                        }
                    }
                }
                // If the project, the WBS reid or the row's own reid is missing (zero), no
                // material rows are loaded and nothing is logged.
                if (project != null && wbsReid != 0 && sourceReid != 0) {
                    int firstMatIdx = loadMaterialSubNodes(rowId, wbsReid, sourceType, sourceReid,
                            "M", billNo, billName);
                    // The rollup starts from the first new material row, so the contract row picks
                    // up the material sum before onCaltypeChanged recalculates and rolls up again.
                    if (firstMatIdx >= 0) {
                        // 物料插入后立即 rollup，使合同行显示物料行汇总值
                        isRollingUp = true;
                        try {
                            rollupService.rollupFromEntry(getModel(), firstMatIdx);
                        } finally {
                            isRollingUp = false;
                        }
                    }
                    logger.debug("caltype切换至M，已加载物料子节点 | 行索引={} | reid={}", rowIndex, sourceReid);
                }
            }

        } else {
            // 切换到 A 或 R：清除已有物料子节点
            deleteMaterialChildren(rowId);
            logger.debug("caltype切换至{}，已清空物料子节点 | 行索引={}", newCalType, rowIndex);
        }
    }

    /** 判断指定合同行下是否已有物料子节点 */
    private boolean hasMaterialChildren(long contractRowId) {
        if (contractRowId == 0) return false;
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject r = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = r.getLong("pid");
            if ("M".equals(r.getString("nodetype")) && pid == contractRowId) return true;
        }
        return false;
    }

    /** 删除指定合同行下所有物料子节点 */
    private void deleteMaterialChildren(long contractRowId) {
        if (contractRowId == 0) return;
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        List<Integer> toDelete = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject r = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = r.getLong("pid");
            if ("M".equals(r.getString("nodetype")) && pid == contractRowId) toDelete.add(i);
        }
        if (!toDelete.isEmpty()) {
            int[] indexes = toDelete.stream().mapToInt(Integer::intValue).toArray();
            getModel().deleteEntryRows("pmts_planrevenue_e", indexes);
        }
    }

    /** 从 contractRow 的 pid 查父 WBS 行的 reid */
    private long getWbsReidOfRow(int contractRowIndex) {
        DynamicObject contractRow = getModel().getEntryRowEntity("pmts_planrevenue_e", contractRowIndex);
        long wbsRowId = contractRow.getLong("pid");
        if (wbsRowId == 0) return 0;
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject r = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long rowId = r.getLong("id");
            if (rowId != 0 && rowId == wbsRowId) return r.getLong("reid");
        }
        return 0;
    }

    /** 项目切换时的完整处理流程 */
    private void onProjectChanged() {
        DynamicObject project = (DynamicObject) this.getModel().getValue("projectid");
        // Removing the project unlocks both fields and clears the dates, all rows and the total.
        if (project == null) {
            // 主项目为空：字段可编辑，清空日期与分录
            this.getView().setEnable(true, "projectid", "planrange");
            this.getModel().setValue("planbegindate", null);
            this.getModel().setValue("planenddate", null);
            clearEntryData();
            updateWbsTotal();
            return;
        }

        // 主项目有值：根据 fromWorkbench 决定字段锁定策略
        if (fromWorkbench) {
            this.getView().setEnable(false, "projectid", "planrange");
        } else {
            this.getView().setEnable(false, "planrange");
        }

        // 同步项目元数据：币别 + 日期
        syncProjectMetadata(project);
        // Precision is loaded again after the new currency is set, so rounding follows the new
        // project's currency.
        loadAmtPrecision();

        // 构建收入分解树：先清空已有分录，再查WBS/合同/物料并填充
        buildInitialWbsTree(project);
        updateWbsTotal();
    }

    /** 同步项目的币别和日期 */
    private void syncProjectMetadata(DynamicObject project) {
        DynamicObject projectForCurrency = BusinessDataServiceHelper.loadSingle(
                project.getPkValue(), "pmpd_project", "currency");
        if (projectForCurrency != null) {
            DynamicObject currency = projectForCurrency.getDynamicObject("currency");
            if (currency != null) {
                this.getModel().setValue("currency", currency);
            }
        }

        // 日期：从 pmpd_project 取 expstartdate/expfinshdate
        try {
            Object projectPk = project.getPkValue();
            DynamicObject fullProject = BusinessDataServiceHelper.loadSingle(
                    projectPk, "pmpd_project");
            if (fullProject != null) {
                Object beginDate = fullProject.get("expstartdate");
                Object endDate = fullProject.get("expfinshdate");
                this.getModel().setValue("planbegindate", beginDate);
                this.getModel().setValue("planenddate", endDate);
            }
        } catch (Exception ex) {
            // 日期同步失败时忽略
        }
    }

    /**
     * 项目变更时重新构建收入分解树。
     *
     * <ol>
     * <li>清空已有分录，插入可计费WBS节点（nodetype='W'）；无WBS时直接刷新视图</li>
     * <li>批量查询需求来源的 incomelimit</li>
     * <li>在每个WBS下插入合同(A→C)/订单(B→S)节点及其物料节点</li>
     * <li>批量赋值单据类型并向上汇总</li>
     * </ol>
     */
    private void buildInitialWbsTree(DynamicObject project) {
        clearEntryData();
        Object projectId = project.getPkValue();
        ORM orm = ORM.create();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();

        List<DynamicObject> wbsList = wbsQueryService.queryBillableWbs(projectId);
        // With no billable WBS the cleared entry is shown as empty and no sources are queried.
        if (wbsList.isEmpty()) {
            refreshTreeView((String) this.getModel().getValue("billstatus"));
            return;
        }

        // 批量查询项目下所有需求来源
        List<DynamicObject> allSources = reqQueryService.queryRequirementSources(projectId);

        // 批量查询合同/订单的 incomelimit
        Map<Long, BigDecimal> incomelimitCache = new HashMap<>();
        // With no sources the limit cache stays empty and only W rows are created.
        if (!allSources.isEmpty()) {
            // 按类型分组收集来源单据ID
            Set<Long> contractBillIds = new HashSet<>();
            Set<Long> orderBillIds = new HashSet<>();
            for (DynamicObject src : allSources) {
                long bid = src.getLong("demandsourcebillid");
                if (bid == 0) continue;
                String sourceType = src.getString("demandsourcetype");
                // Only type "A" is treated as a contract; every other type, including null, is
                // queried as an order. The node-type mapping at the insert follows the same split.
                if ("A".equals(sourceType)) {
                    contractBillIds.add(bid);
                } else {
                    orderBillIds.add(bid);
                }
            }

            incomelimitCache = SalesDocumentQueryService.batchQueryIncomelimit(
                contractBillIds, orderBillIds);
        }

        // 批量生成WBS行ID
        long[] wbsRowIds = orm.genLongIds(
                entityName + ".pmts_planrevenue_e",
                wbsList.size());

        // 预分配合同/订单行ID：WBS数量×来源数量
        int maxContractNodes = wbsList.size() * allSources.size();
        long[] contractPreGenIds = maxContractNodes > 0 ? orm.genLongIds(
                entityName + ".pmts_planrevenue_e",
                maxContractNodes) : new long[0];
        int contractIdIdx = 0;

        // 收集本轮所有插入的合同/订单行索引，用于批量rollup
        List<Integer> allContractIndices = new ArrayList<>(maxContractNodes);
        // 每个合同下插入的第一个物料行索引，用于批量rollup
        List<Integer> contractFirstMatIndices = new ArrayList<>(maxContractNodes);

        // 在 beginInit 之前查询合同/订单的默认单据类型
        Long contractBillTypeId = allSources.isEmpty() ? null : queryDefaultBillTypeId("conm_salcontract");
        Long orderBillTypeId = allSources.isEmpty() ? null : queryDefaultBillTypeId("sm_salorder");

        // 延迟单据类型赋值：记录 [rowIndex, isOrder]，endInit() 后统一赋值
        List<int[]> deferredBillTypeRows = new ArrayList<>(maxContractNodes);

        // All rows are inserted between beginInit and endInit, and bill types are written only
        // after endInit.
        this.getModel().beginInit();
        try {
            for (int wi = 0; wi < wbsList.size(); wi++) {
                DynamicObject wbs = wbsList.get(wi);
                long wbsId = wbs.getLong("id");
                // A W row's reid is the WBS id, which later calls read back from the row as the
                // WBS reid for material queries.
                appendEntryRowWithId(wbsRowIds[wi], "W", wbsId,
                        wbs.getString("number"), wbs.getString("name"), 0, null);

                // 在WBS下插入合同/订单节点
                for (DynamicObject src : allSources) {
                    long sourceBillId = src.getLong("demandsourcebillid");
                    if (sourceBillId == 0) continue;
                    String sourceType = src.getString("demandsourcetype");
                    String nodeType = "B".equals(sourceType) ? "S" : "C";  // B→S, A→C
                    int newRowIndex = appendEntryRowWithId(contractPreGenIds[contractIdIdx++],
                            nodeType, sourceBillId,
                            src.getString("demandbillno"), src.getString("demandbillname"),
                            wbsRowIds[wi], "M");
                    allContractIndices.add(newRowIndex);

                    this.getModel().setValue("srcbillid", sourceBillId, newRowIndex);
                    // A source missing from the limit cache gets an incomelimit of zero.
                    BigDecimal incomelimit = incomelimitCache.getOrDefault(sourceBillId, BigDecimal.ZERO);
                    this.getModel().setValue("incomelimit", incomelimit, newRowIndex);

                    // 记录待赋值单据类型的行
                    int billTypeFlag = "B".equals(sourceType) ? 1 : 0;
                    // Flag 1 marks an order and 0 a contract; applyDeferredBillTypes maps each to
                    // the matching default bill type.
                    deferredBillTypeRows.add(new int[]{newRowIndex, billTypeFlag});

                    // 在合同下插入物料节点
                    Object newRowIdObj = this.getModel().getValue("pmts_planrevenue_e.id", newRowIndex);
                    // The id is read back from the model to become the pid of the material rows; a
                    // value that is not a Long gives 0.
                    long newRowId = (newRowIdObj instanceof Long) ? ((Long) newRowIdObj).longValue() : 0L;
                    int matIdx = loadMaterialSubNodes(newRowId, wbsId, sourceType, sourceBillId, "M", src.getString("demandbillno"), src.getString("demandbillname"));
                    if (matIdx >= 0) {
                        contractFirstMatIndices.add(matIdx);
                    }
                }
            }
        } finally {
            this.getModel().endInit();
        }

        // endInit() 后统一赋值单据类型
        if (!deferredBillTypeRows.isEmpty()) {
            applyDeferredBillTypes(deferredBillTypeRows, contractBillTypeId, orderBillTypeId);
        }

        // 所有行插入后逐条触发rollup
        isRollingUp = true;
        try {
            for (int matIdx : contractFirstMatIndices) {
                int entryCount = getModel().getEntryRowCount("pmts_planrevenue_e");
                if (matIdx >= 0 && matIdx < entryCount) {
                    rollupService.rollupFromEntry(getModel(), matIdx);
                }
            }
            // 无物料子行的合同行 planrevenue 置 0 并单独 rollup
            // 通过 pid 关联收集已被物料行覆盖的合同行索引
            Set<Integer> coveredContracts = new HashSet<>(contractFirstMatIndices.size());
            for (int matIdx : contractFirstMatIndices) {
                if (matIdx >= 0 && matIdx < getModel().getEntryRowCount("pmts_planrevenue_e")) {
                    DynamicObject matRow = getModel().getEntryRowEntity("pmts_planrevenue_e", matIdx);
                    long parentId = matRow.getLong("pid");
                    for (Integer ci : allContractIndices) {
                        Object ciId = getModel().getValue("pmts_planrevenue_e.id", ci);
                        if (ciId != null && ((Long) ciId).longValue() == parentId) {
                            coveredContracts.add(ci);
                            break;
                        }
                    }
                }
            }
            // Contracts with no material rows get planrevenue 0 through a direct entity write and
            // are rolled up on their own, so their WBS sums still run.
            for (Integer ci : allContractIndices) {
                if (!coveredContracts.contains(ci)) {
                    getModel().getEntryRowEntity("pmts_planrevenue_e", ci).set("planrevenue", BigDecimal.ZERO);
                    rollupService.rollupFromEntry(getModel(), ci);
                }
            }
        } finally {
            isRollingUp = false;
        }
        // rollup 完成后刷新视图与可编辑状态
        refreshTreeView((String) this.getModel().getValue("billstatus"));
    }

    /** 清空收入分解树所有节点数据 */
    private void clearEntryData() {
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        if (rowCount > 0) {
            int[] indexes = new int[rowCount];
            for (int idx = 0; idx < rowCount; idx++) { indexes[idx] = idx; }
            getModel().deleteEntryRows("pmts_planrevenue_e", indexes);
        }
    }

    /**
     * The operation key is read by reflection from the event source's getOperateKey method. If
     * that fails, the key stays null, no branch matches and the operation proceeds unchanged.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // 通过反射从事件源读取操作标识
        String opKey = null;
        try {
            Object source = args.getSource();
            opKey = (String) source.getClass().getMethod("getOperateKey").invoke(source);
        } catch (Exception e) {
            // 读取失败时 opKey 保持 null
        }

        /* 保存/提交前：按深度优先遍历重排分录 seq */
        if ("save".equals(opKey) || "submit".equals(opKey)) {
            // The renumbering runs before the add-row, delete-row and refresh checks, and only for
            // save or submit.
            resetEntrySeqByDfs();
        }
        if (BTN_ADD_ROW.equals(opKey)) {
            // The operation is cancelled so that the framework does nothing for it, and the row is
            // added in code instead.
            args.setCancel(true);
            onAddRow();
        } else if (BTN_DELETE_ROW.equals(opKey)) {
            args.setCancel(true);
            onDeleteRow();
        } else if ("refreshtree".equals(opKey)) {
            // 用户已确认时放行
            if ("true".equals(getPageCache().get(CACHE_REFRESH_CONFIRMED))) {
                getPageCache().remove(CACHE_REFRESH_CONFIRMED);
                return;
            }
            // 首次点击：取消操作，弹出确认框
            args.setCancel(true);
            ConfirmCallBackListener listener = new ConfirmCallBackListener(
                    CONFIRM_REFRESH_TREE, this);
            this.getView().showConfirm(
                    ResManager.loadKDString(
                            "刷新将重新获取项目需求来源数据并更新收入分解明细，是否继续？",
                            "PlanRevenueFormPlugin_refresh_confirm",
                            "mmc-pmts-formplugin"),
                    MessageBoxOptions.OKCancel, listener);
        }
    }

    /**
     * 深度优先遍历（DFS）重排分录的 seq。
     *
     * <ol>
     *   <li>将分录行按 pid 分组，pid=0 为顶层节点</li>
     *   <li>同层节点按原 seq 升序排列（seq 为 0 时排最后）</li>
     *   <li>从顶层节点先序遍历，seq 全局依次递增</li>
     *   <li>按遍历顺序重建分录集合</li>
     * </ol>
     */
    private void resetEntrySeqByDfs() {
        DynamicObjectCollection entries = this.getModel().getDataEntity(true).getDynamicObjectCollection("pmts_planrevenue_e");
        if (entries == null || entries.isEmpty()) {
            return;
        }

        // 建立 parentId → children 映射
        Map<Long, List<DynamicObject>> childrenMap = new LinkedHashMap<>(entries.size());
        List<DynamicObject> roots = new ArrayList<>(entries.size());
        for (DynamicObject entry : entries) {
            long pid = entry.getLong("pid");
            if (pid == 0) {
                roots.add(entry);
            } else {
                childrenMap.computeIfAbsent(pid, k -> new ArrayList<>(4)).add(entry);
            }
        }

        // 同层节点按原始 seq 升序排列（原始 seq 为 0 时排最后）
        Comparator<DynamicObject> siblingOrder = Comparator.comparingInt(e -> e.getInt("seq") == 0 ? Integer.MAX_VALUE : e.getInt("seq"));
        roots.sort(siblingOrder);
        for (List<DynamicObject> children : childrenMap.values()) {
            children.sort(siblingOrder);
        }

        List<DynamicObject> sortedEntries = new ArrayList<>(entries.size());
        // A one-element array lets the recursive calls share and advance a single counter.
        int[] counter = new int[]{0};
        for (DynamicObject root : roots) {
            dfsCollectForSeq(root, childrenMap, counter, sortedEntries);
        }
        // The collection is emptied and refilled in traversal order, so the row order saved
        // matches the new seq values.
        entries.clear();
        entries.addAll(sortedEntries);
    }

    /** 先序递归：为当前节点赋 seq 并收集，再处理其子节点 */
    private void dfsCollectForSeq(DynamicObject node, Map<Long, List<DynamicObject>> childrenMap, int[] counter,
                                  List<DynamicObject> sortedEntries) {
        counter[0]++;
        node.set("seq", counter[0]);
        sortedEntries.add(node);
        long nodeId = node.getLong("id");
        List<DynamicObject> children = childrenMap.get(nodeId);
        if (children != null) {
            for (DynamicObject child : children) {
                dfsCollectForSeq(child, childrenMap, counter, sortedEntries);
            }
        }
    }

    /**
     * A Yes on the refresh confirmation rebuilds the tree directly through onProjectChanged. Other
     * callbacks and other answers only reach the base class.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (CONFIRM_REFRESH_TREE.equals(evt.getCallBackId())
                && evt.getResult() == MessageBoxResult.Yes) {
            // 用户确认刷新：重新获取需求来源数据并构建节点树
            onProjectChanged();
        }
    }

    /**
     * The current row must be a W row and the bill must have a project. The WBS context is stored
     * in the page cache, sources already under this WBS are excluded, and the remaining sources
     * are offered in the modal form pmts_dlg_reqsrc.
     */
    private void onAddRow() {
        int currentRow = getModel().getEntryCurrentRowIndex("pmts_planrevenue_e");
        if (currentRow < 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中一个WBS节点行。", "PlanRevenueFormPlugin_1", "mmc-pmts-formplugin"));
            return;
        }
        DynamicObject wbsRow = getModel().getEntryRowEntity("pmts_planrevenue_e", currentRow);
        String nodeType = wbsRow.getString("nodetype");
        if (!"W".equals(nodeType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持在WBS节点下增加销售合同或销售订单。", "PlanRevenueFormPlugin_2", "mmc-pmts-formplugin"));
            return;
        }
        DynamicObject project = (DynamicObject) getModel().getValue("projectid");
        if (project == null) {
            // Returns with no message when the project is empty.
            return;
        }

        Object projectId = project.getPkValue();
        Object wbsIdObj = getModel().getValue("pmts_planrevenue_e.id", currentRow);
        // A row id that is not a Long gives 0, and then the duplicate check below excludes
        // nothing.
        long pendingWbsId = (wbsIdObj instanceof Long) ? (Long) wbsIdObj : 0L;
        long pendingWbsReid = wbsRow.getLong("reid");

        // 保存对话框回调所需的 WBS 上下文
        getPageCache().put(CACHE_PENDING_WBS_ID, String.valueOf(pendingWbsId));
        getPageCache().put(CACHE_PENDING_WBS_REFID, String.valueOf(pendingWbsReid));

        // 收集当前WBS下已有的合同/订单reid（避免重复添加）
        Set<String> pendingExistingRefIds = new HashSet<>();
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject r = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = r.getLong("pid");
            // Only direct C and S children of the selected WBS are collected. Their reid equals
            // the source bill id stored by appendEntryRowWithId, so it can be compared with
            // demandsourcebillid.
            if (pendingWbsId != 0 && pid == pendingWbsId) {
                String childNodeType = r.getString("nodetype");
                if ("C".equals(childNodeType) || "S".equals(childNodeType)) {
                    long reid = r.getLong("reid");
                    if (reid != 0) {
                        pendingExistingRefIds.add(String.valueOf(reid));
                    }
                }
            }
        }

        // 查询项目下所有需求来源
        List<DynamicObject> allSources = reqQueryService.queryRequirementSources(projectId);

        List<Map<String, Object>> candidates = new ArrayList<>(allSources.size());
        for (DynamicObject src : allSources) {
            long bid = src.getLong("demandsourcebillid");
            if (bid == 0) continue;
            // Ids are compared as strings, so the check relies on String.valueOf producing the
            // same form on both sides.
            if (pendingExistingRefIds.contains(String.valueOf(bid))) continue;
            Map<String, Object> candidate = new HashMap<>();
            candidate.put("sourcebillid", String.valueOf(bid));
            candidate.put("demandsourcetype", src.getString("demandsourcetype"));
            candidate.put("sourcebillno", src.getString("demandbillno"));
            candidate.put("sourcebillname", src.getString("demandbillname"));
            candidates.add(candidate);
        }

        if (candidates.isEmpty()) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("当前WBS下所有需求来源合同/订单已全部添加，无可新增项。", "PlanRevenueFormPlugin_5", "mmc-pmts-formplugin"));
            return;
        }

        // An empty set is stored as "", which restoreDialogContext reads back as no existing ids.
        getPageCache().put(CACHE_PENDING_EXISTING_REFIDS, String.join(",", pendingExistingRefIds));
        FormShowParameter showParam = new FormShowParameter();
        showParam.setFormId("pmts_dlg_reqsrc");
        showParam.getOpenStyle().setShowType(ShowType.Modal);
        // Each candidate is a map with keys sourcebillid, demandsourcetype, sourcebillno and
        // sourcebillname. The rows returned by the dialog are read in insertContractNodes with
        // keys sourceType, billId, billNo and billName.
        showParam.setCustomParam(ReqSourceChooserPlugin.PARAM_CANDIDATES, candidates);
        showParam.setCloseCallBack(new CloseCallBack(this, ReqSourceChooserPlugin.CALLBACK_ACTION));
        this.getView().showForm(showParam);
    }

    /**
     * Handles only the source chooser's callback, and only when it returns a List. Any other
     * return, such as a close without data, does nothing. It restores the WBS context, inserts the
     * chosen sources with their materials, sets their bill types, then rolls up and refreshes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (!ReqSourceChooserPlugin.CALLBACK_ACTION.equals(event.getActionId())) {
            return;
        }
        Object retObj = event.getReturnData();
        if (!(retObj instanceof List)) return;

        // 恢复弹窗打开时保存的 WBS 上下文（父节点 ID 和 reid）
        Set<String> pendingExistingRefIds = new HashSet<>();
        long[] wbsContext = restoreDialogContext(pendingExistingRefIds);
        long pendingWbsId = wbsContext[0];
        long pendingWbsReid = wbsContext[1];

        logger.debug("closedCallBack: pendingWbsId={}, pendingWbsReid={}", pendingWbsId, pendingWbsReid);

        @SuppressWarnings("unchecked")
        List<Map<String, Object>> resultList = (List<Map<String, Object>>) retObj;

        // 查询合同/订单的默认单据类型
        Long contractBillTypeId = queryDefaultBillTypeId("conm_salcontract");
        Long orderBillTypeId = queryDefaultBillTypeId("sm_salorder");

        // 延迟单据类型赋值：先收集 [rowIndex, isOrder]，插入完成后统一赋值
        List<int[]> deferredBillTypeRows = new ArrayList<>(resultList.size());

        // 插入合同/订单节点行及其物料子节点
        int[] insertResult = insertContractNodes(resultList, pendingWbsId, pendingWbsReid, pendingExistingRefIds, deferredBillTypeRows);
        if (insertResult == null) {
            // A null result means no row was inserted, so bill types, rollup and refresh are all
            // skipped.
            return; // 所有选中来源均已存在，无需处理
        }

        applyDeferredBillTypes(deferredBillTypeRows, contractBillTypeId, orderBillTypeId);

        // 统一收尾：rollup + 刷新可编辑状态 + updateView + updateWbsTotal
        rollupAndRefreshView(insertResult[0], insertResult[1]);
    }

    /**
     * 从 PageCache 恢复弹窗打开时保存的 WBS 上下文。
     *
     * @param pendingExistingRefIds 输出：已存在的 refId
     * @return [0]=pendingWbsId, [1]=pendingWbsReid
     */
    private long[] restoreDialogContext(Set<String> pendingExistingRefIds) {
        String wbsIdStr = getPageCache().get(CACHE_PENDING_WBS_ID);
        long pendingWbsId = (wbsIdStr != null && !wbsIdStr.isEmpty())
                ? Long.parseLong(wbsIdStr) : 0L;
        String pendingWbsReidStr = getPageCache().get(CACHE_PENDING_WBS_REFID);
        long pendingWbsReid = (pendingWbsReidStr != null && !pendingWbsReidStr.isEmpty())
                ? Long.parseLong(pendingWbsReidStr) : 0L;
        String existingRefIdsStr = getPageCache().get(CACHE_PENDING_EXISTING_REFIDS);
        if (existingRefIdsStr != null && !existingRefIdsStr.isEmpty()) {
            for (String s : existingRefIdsStr.split(",")) {
                pendingExistingRefIds.add(s);
            }
        }
        return new long[]{pendingWbsId, pendingWbsReid};
    }

    /**
     * 将选中的合同/订单来源追加为分录节点。
     * 批量预查 incomelimit、批量生成 ID，并对每个新插入的合同/订单行加载对应物料。
     *
     * @param resultList            弹窗返回的选中来源列表
     * @param pendingWbsId          父 WBS 行 ID
     * @param pendingWbsReid        父 WBS 的 reid
     * @param pendingExistingRefIds 已添加的 refId 集合（新增后追加）
     * @param deferredBillTypeRows  输出：待赋值单据类型的行
     * @return {firstMatIdx, lastNewRowIndex}，若全部已存在返回 null
     */
    private int[] insertContractNodes(List<Map<String, Object>> resultList,
                                      long pendingWbsId, long pendingWbsReid,
                                      Set<String> pendingExistingRefIds,
                                      List<int[]> deferredBillTypeRows) {
        int firstMatIdx = -1;
        int lastNewRowIndex = -1;

        // 批量预查 incomelimit
        Set<Long> contractBillIds = new HashSet<>();
        Set<Long> orderBillIds = new HashSet<>();
        for (Map<String, Object> result : resultList) {
            // Same type split as buildInitialWbsTree: "A" is a contract and anything else is an
            // order.
            String sourceType = (String) result.get("sourceType");
            String bidStr = (String) result.get("billId");
            if (bidStr == null || bidStr.isEmpty()) continue;
            if (pendingExistingRefIds.contains(bidStr)) continue;
            try {
                long bid = Long.parseLong(bidStr);
                if (bid == 0) continue;
                if ("A".equals(sourceType)) {
                    contractBillIds.add(bid);
                } else {
                    orderBillIds.add(bid);
                }
            } catch (NumberFormatException ignored) {
                // billId 格式异常时跳过，后续循环内同样跳过该条
            }
        }
        Map<Long, BigDecimal> incomelimitCache = SalesDocumentQueryService.batchQueryIncomelimit(
                contractBillIds, orderBillIds);

        // 批量生成行ID
        ORM orm = ORM.create();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // One id is reserved per returned entry. preGenIdx advances only for inserted rows, so it
        // never runs past the array.
        long[] preGenIds = orm.genLongIds(
                entityName + ".pmts_planrevenue_e",
                resultList.size());
        int preGenIdx = 0;

        for (Map<String, Object> result : resultList) {
            String sourceType = (String) result.get("sourceType");   // A/B
            String billNo = (String) result.get("billNo");
            String billName = (String) result.get("billName");
            String billIdStr = (String) result.get("billId");
            if (billIdStr == null || billIdStr.isEmpty()) continue;
            if (pendingExistingRefIds != null && pendingExistingRefIds.contains(billIdStr)) continue;

            // nodetype: A类型合同 → 'C', B类型订单 → 'S'
            String contractNodeType = "B".equals(sourceType) ? "S" : "C";

            long billIdLong;
            try {
                billIdLong = Long.parseLong(billIdStr);
            } catch (NumberFormatException nfe) {
                continue;
            }
            int newRowIndex = appendEntryRowWithId(preGenIds[preGenIdx++], contractNodeType, billIdLong, billNo, billName, pendingWbsId, "M");
            // 仅记录行索引和类型，之后统一赋值单据类型
            int billTypeFlag = "B".equals(sourceType) ? 1 : 0;
            deferredBillTypeRows.add(new int[]{newRowIndex, billTypeFlag});

            this.getModel().setValue("srcbillid", billIdLong, newRowIndex);

            BigDecimal incomelimit = incomelimitCache.getOrDefault(billIdLong, BigDecimal.ZERO);
            this.getModel().setValue("incomelimit", incomelimit, newRowIndex);

            // 加载物料子节点：仅在合同尚无物料时执行
            Object newRowIdObj = this.getModel().getValue("pmts_planrevenue_e.id", newRowIndex);
            long newRowId = (newRowIdObj instanceof Long) ? ((Long) newRowIdObj).longValue() : 0L;
            // The new row is checked for existing material children before loading. The material
            // query uses the WBS reid restored from the page cache.
            if (!hasMaterialChildren(newRowId)) {
                logger.debug("insertContractNodes: 加载物料 | newRowId={}, wbsReid={}, sourceType={}, billId={}", newRowId, pendingWbsReid, sourceType, billIdLong);
                int matIdx = loadMaterialSubNodes(newRowId, pendingWbsReid, sourceType, billIdLong, "M", billNo, billName);
                logger.debug("insertContractNodes: 物料加载完成 | matIdx={}", matIdx);
                // Only the first material index is kept, and rollupAndRefreshView starts its
                // rollup there.
                if (firstMatIdx < 0 && matIdx >= 0) {
                    firstMatIdx = matIdx;
                }
            }

            lastNewRowIndex = newRowIndex;
            if (pendingExistingRefIds != null) {
                pendingExistingRefIds.add(billIdStr);
            }
        }

        // lastNewRowIndex stays -1 only when no entry was inserted.
        if (lastNewRowIndex < 0) {
            return null;
        }
        logger.debug("insertContractNodes: 返回 | firstMatIdx={}, lastNewRowIndex={}", firstMatIdx, lastNewRowIndex);
        return new int[]{firstMatIdx, lastNewRowIndex};
    }

    /**
     * 批量赋值延迟的单据类型字段。
     *
     * @param deferredBillTypeRows 延迟赋值列表，每项为 [rowIndex, isOrder](1=订单,0=合同)
     * @param contractBillTypeId   合同默认单据类型 ID
     * @param orderBillTypeId      订单默认单据类型 ID
     */
    private void applyDeferredBillTypes(List<int[]> deferredBillTypeRows,
                                        Long contractBillTypeId, Long orderBillTypeId) {
        for (int[] deferred : deferredBillTypeRows) {
            int rowIdx = deferred[0];
            Long typeId = (deferred[1] == 1) ? orderBillTypeId : contractBillTypeId;
            if (typeId == null || rowIdx >= getModel().getEntryRowCount("pmts_planrevenue_e")) {
                continue;
            }
            try {
                getModel().setValue("srcbilltype", typeId, rowIdx);
            } catch (Exception e) {
                // 记录日志并继续处理其他行
                logger.debug("closedCallBack: 延迟赋值 srcbilltype 失败 | rowIdx={}", rowIdx, e);
            }
        }
    }

    /**
     * 执行 rollup 并刷新整个收入分解树的视图。
     *
     * @param firstMatIdx      新插入的第一个物料行索引（rollup 起点）
     * @param lastNewRowIndex  最后一条合同/订单行索引（firstMatIdx 无效时作为 rollup 起点）
     */
    private void rollupAndRefreshView(int firstMatIdx, int lastNewRowIndex) {
        logger.debug("rollupAndRefreshView: 入参 | firstMatIdx={}, lastNewRowIndex={}", firstMatIdx, lastNewRowIndex);
        String billStatus = (String) this.getModel().getValue("billstatus");
        // Locks are set here and set again by refreshTreeView after the redraw.
        refreshEntryEditableByNodeType(billStatus);

        int entryCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        isRollingUp = true;
        try {
            if (firstMatIdx >= 0 && firstMatIdx < entryCount) {
                rollupService.rollupFromEntry(getModel(), firstMatIdx);
            } else if (lastNewRowIndex >= 0 && lastNewRowIndex < entryCount) {
                rollupService.rollupFromEntry(getModel(), lastNewRowIndex);
            } else {
                logger.debug("closedCallBack: 卷算跳过，行索引无效 | firstMatIdx={}, lastNewRowIndex={}, entryCount={}",
                        firstMatIdx, lastNewRowIndex, entryCount);
            }
            syncParentNodeValues();
        } finally {
            isRollingUp = false;
        }
        refreshTreeView((String) this.getModel().getValue("billstatus"));
        updateWbsTotal();
    }

    /**
     * 删除选中的合同/订单节点行（及其附属物料子节点），并向上汇总父行收入。
     */
    private void onDeleteRow() {
        int currentRow = getModel().getEntryCurrentRowIndex("pmts_planrevenue_e");
        if (currentRow < 0) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("请先选中要删除的合同/订单节点行。", "PlanRevenueFormPlugin_3", "mmc-pmts-formplugin"));
            return;
        }
        DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", currentRow);
        String nodeType = row.getString("nodetype");
        if (!"C".equals(nodeType) && !"S".equals(nodeType)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString("仅支持删除合同/订单节点行。", "PlanRevenueFormPlugin_4", "mmc-pmts-formplugin"));
            return;
        }

        // The parent id is read before the row is removed, because the row entity is gone after
        // the delete.
        long parentId = row.getLong("pid");

        // 删除合同行 + 附属物料子行
        deleteContractRowWithChildren(currentRow, row);

        // 重新汇总父行收入金额
        isRollingUp = true;
        try {
            if (parentId != 0L) {
                rollupAfterDelete(parentId);
            }
            syncParentNodeValues();
        } finally {
            isRollingUp = false;
        }

        refreshTreeView((String) this.getModel().getValue("billstatus"));
        updateWbsTotal();
    }

    /**
     * 查询合同/订单下的物料行并逐行插入物料子节点。
     *
     * @param contractRowId 合同行ID（pid）
     * @param wbsReid       WBS行reid
     * @param sourceType    "A"=合同, "B"=订单
     * @param sourceBillId  合同/订单ID
     * @param calType       计算方式
     * @param billNo        合同/订单单号
     * @param billName      合同/订单名称
     * @return 第一条物料行索引（用于批量rollup），无物料返回-1
     */
    private int loadMaterialSubNodes(long contractRowId, long wbsReid, String sourceType, long sourceBillId,
                                      String calType, String billNo, String billName) {
        List<Map<String, Object>> matRows = materialQueryService.queryMaterialRows(wbsReid, sourceType, sourceBillId, calType);
        if (matRows.isEmpty()) return -1;

        // 1. 批量查询基本单位含税单价、分录价税合计、分录单位
        Map<Long, BigDecimal> incomeLimitPriceMap = prepareIncomeLimitData(sourceType, sourceBillId);
        Map<Long, BigDecimal> entryAmountMap = prepareEntryAmountData(sourceType, sourceBillId);
        Map<Long, Long> entryUnitMap = SalesDocumentQueryService.queryEntryUnits(sourceType, sourceBillId);

        // 2. 逐行填充物料数据并插入模型
        return insertMaterialRows(matRows, contractRowId, sourceType, sourceBillId,
                incomeLimitPriceMap, entryAmountMap, entryUnitMap);
    }

    /**
     * 查询来源单据分录的基本单位含税单价，查询失败时返回空 map。
     */
    private Map<Long, BigDecimal> prepareIncomeLimitData(String sourceType, long sourceBillId) {
        try {
            return SalesDocumentQueryService.queryEntryIncomeLimitUnitPrices(sourceType, sourceBillId);
        } catch (Exception ex) {
            logger.error("prepareIncomeLimitData: 查询基本单位含税单价异常 | sourceType={} sourceBillId={}", sourceType, sourceBillId, ex);
            return new HashMap<>();
        }
    }

    /**
     * 查询来源单据分录的价税合计，查询失败时返回空 map。
     */
    private Map<Long, BigDecimal> prepareEntryAmountData(String sourceType, long sourceBillId) {
        try {
            return SalesDocumentQueryService.queryEntryAmountAndTax(sourceType, sourceBillId);
        } catch (Exception ex) {
            logger.error("prepareEntryAmountData: 查询分录行价税合计异常 | sourceType={} sourceBillId={}", sourceType, sourceBillId, ex);
            return new HashMap<>();
        }
    }

    /**
     * baseqty（物料节点基本数量）变化时：
     * 1. 换算为合同单位数量 qty
     * 2. 重算 planrevenue = qty × taxunitprice 并回写，超限时仅提示
     * 3. 检查所属合同/订单的收入上限汇总
     */
    private void handleBaseQtyChanged(DynamicObject row, ChangeData changeData, int rowIndex) {
        BigDecimal newBaseQty = (BigDecimal) changeData.getNewValue();
        BigDecimal price = row.getBigDecimal("taxunitprice");
        if (newBaseQty == null || price == null) return;

        // 1. 数量单位换算：baseqty（基本单位）→ qty（合同单位）；同单位时直接使用 baseqty
        BigDecimal qty = newBaseQty;
        long masterid = getEntityLong(row, "masterid");
        long baseUnitId = getEntityLong(row, FIELD_BASEUNIT);
        long unitId = getEntityLong(row, "unit");

        // Conversion needs the material, base unit and row unit all set, the two units different
        // and a positive quantity. A zero or negative baseqty is copied to qty as it is.
        if (masterid > 0 && baseUnitId > 0 && unitId > 0 && baseUnitId != unitId && newBaseQty.compareTo(BigDecimal.ZERO) > 0) {
            // 换算结果为0或异常时保持原始数量
            try {
                DynamicObject materialObj = BusinessDataServiceHelper.loadSingle(masterid, "bd_material");
                DynamicObject srcUnitObj = BusinessDataServiceHelper.loadSingle(baseUnitId, "bd_measureunits");
                DynamicObject desUnitObj = BusinessDataServiceHelper.loadSingle(unitId, "bd_measureunits");
                BigDecimal converted = BillUnitAndQtytHelper.getDesQtyConv(
                        materialObj, srcUnitObj, newBaseQty, desUnitObj);
                // A converted quantity of zero or less is discarded, and qty keeps the base
                // quantity.
                if (converted.compareTo(BigDecimal.ZERO) > 0) {
                    qty = converted;
                }
            } catch (Exception ex) {
                logger.warn("handleBaseQtyChanged: 单位换算异常，保持原始数量 | rowIndex={}", rowIndex, ex);
            }
        }
        // qty is written to the row entity directly, while planrevenue below is written through
        // the model with setValue.
        row.set("qty", qty);

        // 2. 重算收入；超过收入上限时仅提示，不拦截
        BigDecimal newRevenue = qty.multiply(price);
        BigDecimal incomelimit = row.getBigDecimal("incomelimit");
        if (incomelimit != null && incomelimit.compareTo(BigDecimal.ZERO) > 0
                && newRevenue.compareTo(incomelimit) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("计划总收入（%1$s）超过收入上限（%2$s）。",
                    "PlanRevenueFormPlugin_6", "mmc-pmts-formplugin",
                    formatAmt(newRevenue), formatAmt(incomelimit)));
        }

        // 按金额精度回写 planrevenue（通过模型赋值触发 planrevenue 的属性变化处理）
        BigDecimal scaledRevenue = newRevenue.setScale(amtPrecision, RoundingMode.HALF_UP);
        this.getModel().setValue("planrevenue", scaledRevenue, rowIndex);

        // 3. 沿 pid 找到所属合同/订单行，检查总收入汇总警告（只告警不拦截）
        int parentIdx = findParentContractOrOrderRowIndex(row);
        if (parentIdx >= 0) {
            checkContractRevenueLimitWarning(parentIdx);
        }
    }

    /**
     * Reads a long id from a field that holds either a base-data object (its primary key is used,
     * parsed from text if it is not a Long) or a raw Long. Null, an object with a null key, or any
     * other type gives 0.
     */
    private long getEntityLong(DynamicObject row, String key) {
        Object value = row.get(key);
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            if (pk instanceof Long) return (Long) pk;
            if (pk != null) return Long.parseLong(pk.toString());
        }
        if (value instanceof Long) return (Long) value;
        return 0L;
    }

    /**
     * 批量插入物料行：预生成行ID，逐行填充物料、单位、数量、单价、收入上限和计划收入，
     * 循环结束后统一赋值单据类型。
     * @return 第一条插入的物料行索引（用于批量rollup），无物料行返回-1
     */
    private int insertMaterialRows(List<Map<String, Object>> matRows, long contractRowId,
                                    String sourceType, long sourceBillId,
                                    Map<Long, BigDecimal> incomeLimitPriceMap,
                                    Map<Long, BigDecimal> entryAmountMap,
                                    Map<Long, Long> entryUnitMap) {
        // The material rows take the default bill type of the source document: orders ("B") use
        // sm_salorder and everything else uses conm_salcontract.
        String matSrcBillFormId = "B".equals(sourceType) ? "sm_salorder" : "conm_salcontract";
        Long matBillTypeId = queryDefaultBillTypeId(matSrcBillFormId);
        // 延迟单据类型赋值：先收集行索引，循环后统一赋值
        List<Integer> matBillTypeRows = new ArrayList<>(matRows.size());

        // 预查询所有物料和计量单位
        Map<Long, DynamicObject> materialCache = batchLoadMaterials(matRows);
        Map<Long, DynamicObject> unitCache = buildUnitCache(matRows, entryUnitMap);

        // 批量预生成本轮所有物料行ID
        ORM matOrm = ORM.create();
        String matEntityName = this.getModel().getDataEntity().getDataEntityType().getName();
        // One id is reserved per material row and used in order, so the array is always large
        // enough.
        long[] matPreGenIds = matOrm.genLongIds(
                matEntityName + ".pmts_planrevenue_e",
                matRows.size());
        int matIdIdx = 0;

        int firstNewRowIndex = -1;

        for (Map<String, Object> matRow : matRows) {
            Object materialId = matRow.get("materialId");
            // materialId must be a Long or a numeric string; anything else, including null, throws
            // NumberFormatException.
            long materialIdLong = (materialId instanceof Long) ? (Long) materialId : Long.parseLong(String.valueOf(materialId));
            // 1. 追加物料行骨架
            int newRowIndex = appendEntryRowWithId(matPreGenIds[matIdIdx++], "M", materialIdLong,
                    (String) matRow.get("materialNumber"),
                    (String) matRow.get("materialName"),
                    contractRowId, "M");
            if (firstNewRowIndex < 0) firstNewRowIndex = newRowIndex;

            // masterid：物料主数据ID，用于单位换算
            Object masteridObj = matRow.get("masterid");
            long masterid = 0L;
            // masterid is written only when it is a positive Number; otherwise it stays 0 and no
            // unit conversion is attempted for this row.
            if (masteridObj instanceof Number) {
                masterid = ((Number) masteridObj).longValue();
                if (masterid > 0) {
                    this.getModel().setValue("masterid", masterid, newRowIndex);
                }
            }

            // baseunit：物料基本单位 ID
            Object baseUnitIdObj = matRow.get("unitId");
            long baseUnitId = 0L;
            if (baseUnitIdObj instanceof Number) {
                baseUnitId = ((Number) baseUnitIdObj).longValue();
            }
            if (baseUnitId > 0) {
                this.getModel().setValue(FIELD_BASEUNIT, baseUnitId, newRowIndex);
            }

            // unit：来源单据分录的计量单位
            long contractUnitId = entryUnitMap.getOrDefault(materialIdLong, 0L);
            if (contractUnitId > 0) {
                this.getModel().setValue("unit", contractUnitId, newRowIndex);
            }

            // baseqty：物料行的基本单位数量，按数量精度取整（缺省10位）
            BigDecimal baseQty = (BigDecimal) matRow.getOrDefault("qty", BigDecimal.ZERO);
            if (baseQty == null) baseQty = BigDecimal.ZERO;
            // The precision comes from the query row and defaults to 10 places. For example,
            // 3.14159 with precision 2 becomes 3.14, rounded half-up.
            int qtyPrecision = (int) matRow.getOrDefault("qtyPrecision", 10);
            baseQty = baseQty.setScale(qtyPrecision, RoundingMode.HALF_UP);
            BigDecimal qty = baseQty;
            // 基本单位与合同单位不同时，将 baseqty 换算为合同单位数量 qty
            if (masterid > 0 && baseUnitId > 0 && contractUnitId > 0 && baseUnitId != contractUnitId && baseQty.compareTo(BigDecimal.ZERO) > 0) {
                try {
                    DynamicObject materialObj = materialCache.get(masterid);
                    DynamicObject srcUnitObj = unitCache.get(baseUnitId);
                    DynamicObject desUnitObj = unitCache.get(contractUnitId);
                    // A material or unit missing from the batch caches skips the conversion with a
                    // warning instead of querying again.
                    if (materialObj == null || srcUnitObj == null || desUnitObj == null) {
                        logger.warn("单位换算基础资料缺失，跳过换算 | materialId={} baseUnit={} contractUnit={}",
                                masterid, baseUnitId, contractUnitId);
                    } else {
                        BigDecimal converted = BillUnitAndQtytHelper.getDesQtyConv(
                                materialObj, srcUnitObj, baseQty, desUnitObj);
                        if (converted.compareTo(BigDecimal.ZERO) > 0) {
                            // 换算结果为0时保持原始 baseQty
                            qty = converted;
                        } else {
                            logger.warn("单位换算返回0，保持原始数量 | materialId={} baseUnit={} contractUnit={} baseQty={}",
                                    masterid, baseUnitId, contractUnitId, baseQty);
                        }
                    }
                } catch (Exception ex) {
                    // 单位换算异常时保持原始 baseQty
                    logger.warn("单位换算异常，使用原始数量 | materialId={} baseUnit={} contractUnit={} baseQty={}",
                            masterid, baseUnitId, contractUnitId, baseQty, ex);
                }
            }
            // 先设置 qty（合同单位数量），再设置 baseqty（基本单位数量）
            this.getModel().setValue("qty", qty, newRowIndex);
            this.getModel().setValue(FIELD_BASEQTY, baseQty, newRowIndex);

            // 单据类型延迟到循环后批量赋值
            matBillTypeRows.add(newRowIndex);

            // srcbillid：来源单据ID
            this.getModel().setValue("srcbillid", sourceBillId, newRowIndex);

            // taxunitprice：基本单位含税单价
            BigDecimal baseUnitPrice = incomeLimitPriceMap.getOrDefault(materialIdLong, BigDecimal.ZERO);
            this.getModel().setValue("taxunitprice", baseUnitPrice, newRowIndex);
            // incomelimit：分录价税合计
            BigDecimal incomelimit = entryAmountMap.getOrDefault(materialIdLong, BigDecimal.ZERO);
            this.getModel().setValue("incomelimit", incomelimit, newRowIndex);
            // 单价或上限为0且未在价格数据中匹配到该物料时，输出诊断日志
            if ((baseUnitPrice.signum() == 0) || (incomelimit.signum() == 0)) {
                boolean priceMissing = !incomeLimitPriceMap.containsKey(materialIdLong);
                boolean limitMissing = !entryAmountMap.containsKey(materialIdLong);
                if (priceMissing || limitMissing) {
                    logger.warn("insertMaterialRows: 物料价格数据未匹配 | materialId(materialplan.id)={} masterid(materialplan.masterid)={} idMatchMaster={} sourceType={} sourceBillId={} priceMapKeys={} amountMapKeys={}",
                            materialIdLong, masterid, materialIdLong == masterid, sourceType, sourceBillId, incomeLimitPriceMap.keySet(), entryAmountMap.keySet());
                }
            }

            // Example with precision 2: qty 4 and price 12.345 give 49.380, stored as 49.38. The
            // tip is shown only for a positive limit, and the value is written even when it is
            // over the limit.
            BigDecimal planRevenueVal = qty.multiply(baseUnitPrice).setScale(amtPrecision, RoundingMode.HALF_UP);
            if (incomelimit.compareTo(BigDecimal.ZERO) > 0 && planRevenueVal.compareTo(incomelimit) > 0) {
                this.getView().showTipNotification(ResManager.loadKDString("计划总收入（%1$s）超过收入上限（%2$s）。",
                        "PlanRevenueFormPlugin_6", "mmc-pmts-formplugin",
                        formatAmt(planRevenueVal), formatAmt(incomelimit)));
            }
            this.getModel().setValue("planrevenue", planRevenueVal, newRowIndex);

        }

        // 循环后统一设置单据类型字段
        for (int rowIdx : matBillTypeRows) {
            if (matBillTypeId != null && rowIdx < getModel().getEntryRowCount("pmts_planrevenue_e")) {
                try {
                    getModel().setValue("srcbilltype", matBillTypeId, rowIdx);
                } catch (Exception e) {
                    logger.warn("insertMaterialRows: 设置单据类型字段失败 | rowIdx={}", rowIdx, e);
                }
            }
        }

        // 不在此处 rollup，由调用方统一处理
        return firstNewRowIndex;
    }

    /**
     * 按 masterid 批量加载物料基础资料。
     *
     * @param matRows 物料行数据列表
     * @return map: masterid → 物料基础资料
     */
    private Map<Long, DynamicObject> batchLoadMaterials(List<Map<String, Object>> matRows) {
        // 1. 收集所有有效的 masterid
        Set<Long> materialIds = new HashSet<>(matRows.size() * 2);
        for (Map<String, Object> row : matRows) {
            Object masteridObj = row.get("masterid");
            if (masteridObj instanceof Number) {
                long mid = ((Number) masteridObj).longValue();
                if (mid > 0) materialIds.add(mid);
            }
        }
        if (materialIds.isEmpty()) {
            return new HashMap<>(0);
        }

        // 2. 一次 IN 查询批量加载
        try {
            QFilter filter = new QFilter("id", "in", materialIds);
            DynamicObject[] materials = BusinessDataServiceHelper.load("bd_material", "id", new QFilter[]{filter});
            // 3. 按主键构建缓存
            Map<Long, DynamicObject> cache = new HashMap<>((int) (materials.length / 0.75) + 1);
            for (DynamicObject mat : materials) {
                cache.put((Long) mat.getPkValue(), mat);
            }
            return cache;
        } catch (Exception ex) {
            logger.warn("batchLoadMaterials: 批量加载物料失败", ex);
            return new HashMap<>(0);
        }
    }

    /**
     * 批量加载物料基本单位和来源单据单位，构建计量单位缓存。
     *
     * @param matRows      物料行列表
     * @param entryUnitMap 来源单据单位映射（materialId → unitId）
     * @return map: unitId → 计量单位
     */
    private Map<Long, DynamicObject> buildUnitCache(List<Map<String, Object>> matRows,
                                                     Map<Long, Long> entryUnitMap) {
        Set<Long> unitIds = new HashSet<>(matRows.size() * 2 + entryUnitMap.size());
        for (Map<String, Object> row : matRows) {
            Object unitIdObj = row.get("unitId");
            if (unitIdObj instanceof Number) {
                long uid = ((Number) unitIdObj).longValue();
                if (uid > 0) unitIds.add(uid);
            }
        }
        for (Long contractUnitId : entryUnitMap.values()) {
            if (contractUnitId > 0) unitIds.add(contractUnitId);
        }
        if (unitIds.isEmpty()) {
            return new HashMap<>(0);
        }
        try {
            QFilter filter = new QFilter("id", "in", unitIds);
            DynamicObject[] units = BusinessDataServiceHelper.load("bd_measureunits", "id",
                    new QFilter[]{filter});
            Map<Long, DynamicObject> cache = new HashMap<>((int) (units.length / 0.75) + 1);
            for (DynamicObject unit : units) {
                cache.put((Long) unit.getPkValue(), unit);
            }
            return cache;
        } catch (Exception ex) {
            logger.warn("buildUnitCache: 批量加载计量单位失败", ex);
            return new HashMap<>(0);
        }
    }

    /**
     * 向分录末尾追加一行骨架，使用预生成的行ID。
     * 设置 pid、nodetype、reid、单据编号/名称、类型、planrevenue=0 及 caltype。
     * @return 新插入的行索引
     */
    private int appendEntryRowWithId(long rowId, String nodeType, long reidValue,
                                     String number, String name, long parentRowId, String calType) {
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        getModel().insertEntryRow("pmts_planrevenue_e", rowCount);
        int newIndex = rowCount;

        DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", newIndex);
        // 行ID直接写入行实体
        row.set("id", rowId);

        getModel().beginInit();
        try {
            if (parentRowId != 0L) {
                row.set("pid", parentRowId);
                getModel().setValue("pid", parentRowId, newIndex);
            }
            getModel().setValue("nodetype", nodeType, newIndex);
            getModel().setValue("reid", reidValue, newIndex);
            if (number != null) getModel().setValue("entrybillno", number, newIndex);
            if (name != null) getModel().setValue("entryname", name, newIndex);
            // type receives the form number for the node type; updateWbsTotal later picks out WBS
            // rows by the type's number "pmts_wbs". An unknown node type leaves type empty.
            String typeNumber = getEntityTypeNumber(nodeType);
            if (typeNumber != null) {
                getModel().setValue("type", typeNumber, newIndex);
            }
            // planrevenue 直接写入行实体，不触发事件
            row.set("planrevenue", BigDecimal.ZERO);
            if (calType != null) {
                getModel().setValue("caltype", calType, newIndex);
            }
        } finally {
            getModel().endInit();
        }
        return newIndex;
    }

    /**
     * 向分录末尾追加一行骨架，行ID单独生成。
     *
     * @param nodeType    节点类型 W/C/S/M
     * @param reidValue   关联单据 ID
     * @param number      单据编号
     * @param name        单据名称
     * @param parentRowId 父行 ID（WBS 为 0）
     * @param calType     计算方式
     * @return 新插入的行索引
     */
    private int appendEntryRow(String nodeType, long reidValue,
                               String number, String name, long parentRowId, String calType) {
        ORM orm = ORM.create();
        String entityName = this.getModel().getDataEntity().getDataEntityType().getName();
        long[] ids = orm.genLongIds(
                entityName + ".pmts_planrevenue_e",
                1);
        return appendEntryRowWithId(ids[0], nodeType, reidValue, number, name, parentRowId, calType);
    }

    /**
     * 获取指定行索引对应的行 ID。
     *
     * @param rowIndex 行索引
     * @return 行 ID，行索引无效或 ID 为空/0 时返回 null
     */
    private Object getEntryRowId(int rowIndex) {
        if (rowIndex < 0) {
            return null;
        }
        Object rowId = getModel().getValue("pmts_planrevenue_e.id", rowIndex);
        if (rowId == null) {
            return null;
        }
        Long id = (Long) rowId;
        return id == 0L ? null : id;
    }

    /**
     * 删除合同行及其 pid 指向该行的所有子行。
     *
     * @param rowIndex 合同行索引
     * @param contractRow 合同行 DynamicObject
     */
    private void deleteContractRowWithChildren(int rowIndex, DynamicObject contractRow) {
        long contractRowId = contractRow.getLong("id");
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");

        List<Integer> toDelete = new ArrayList<>();
        // 先添加父合同行
        toDelete.add(rowIndex);
        // 再收集所有 pid=contractRowId 的子行（跳过父合同行，避免重复索引）
        for (int i = 0; i < rowCount; i++) {
            if (i == rowIndex) continue;
            DynamicObject r = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = r.getLong("pid");
            if (contractRowId != 0L && pid == contractRowId) {
                toDelete.add(i);
            }
        }

        int[] indexes = toDelete.stream().mapToInt(Integer::intValue).toArray();
        getModel().deleteEntryRows("pmts_planrevenue_e", indexes);
    }

    /**
     * 删除合同/订单行后，重新汇总父行的收入金额。
     *
     * @param parentId 父行 ID
     */
    private void rollupAfterDelete(long parentId) {
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        int parentRowIndex = -1;
        for (int i = 0; i < rowCount; i++) {
            Object rowIdObj = getModel().getValue("pmts_planrevenue_e.id", i);
            if (rowIdObj != null) {
                long rowId = (Long) rowIdObj;
                if (rowId != 0 && rowId == parentId) {
                    parentRowIndex = i;
                    break;
                }
            }
        }
        if (parentRowIndex < 0) return;
        // 若有子行：从其中一个子行向上汇总
        // 若无子行：父行收入清零后从父行自身向上汇总
        int childRowIndex = -1;
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = row.getLong("pid");
            if (pid == parentId) {
                childRowIndex = i;
                break;
            }
        }
        if (childRowIndex >= 0) {
            rollupService.rollupFromEntry(getModel(), childRowIndex);
        } else {
            getModel().setValue("planrevenue", BigDecimal.ZERO, parentRowIndex);
            rollupService.rollupFromEntry(getModel(), parentRowIndex);
        }
    }

    /**
     * 对所有有子行的父节点，将其当前 planrevenue 重新通过模型赋值（空值按 0）。
     */
    private void syncParentNodeValues() {
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");

        // 第一遍：收集所有有子行的父 ID
        Set<Long> parentIds = new HashSet<>();
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            long pid = row.getLong("pid");
            if (pid != 0L) {
                parentIds.add(pid);
            }
        }

        // 第二遍：重新赋值父行收入
        for (int i = 0; i < rowCount; i++) {
            Object idObj = getModel().getValue("pmts_planrevenue_e.id", i);
            if (idObj == null) continue;
            long rowId = (Long) idObj;
            if (rowId == 0L) continue;
            if (parentIds.contains(rowId)) {
                DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
                BigDecimal planRevenue = row.getBigDecimal("planrevenue");
                getModel().setValue("planrevenue", planRevenue != null ? planRevenue : BigDecimal.ZERO, i);
            }
        }
    }

    /**
     * 更新计划总收入合计字段。
     * 遍历分录所有WBS行（type编号为pmts_wbs）的Revenue，求和写入wbstotal字段。
     */
    private void updateWbsTotal() {
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        BigDecimal wbsTotal = BigDecimal.ZERO;
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            Object typeObj = row.get("type");
            if (typeObj instanceof DynamicObject) {
                String typeNumber = ((DynamicObject) typeObj).getString("number");
                if ("pmts_wbs".equals(typeNumber)) {
                    BigDecimal revenue = row.getBigDecimal("planrevenue");
                    if (revenue != null) {
                        wbsTotal = wbsTotal.add(revenue);
                    }
                }
            }
        }
        logger.debug("[PlanRevenue] updateWbsTotal: WBS合计={}", wbsTotal);
        this.getModel().setValue("wbstotal", wbsTotal);
    }

    /** 节点类型映射到分录 type 字段的编号 */
    private String getEntityTypeNumber(String nodeType) {
        switch (nodeType) {
            case "W": return "pmts_wbs";
            case "C": return "conm_salcontract";
            case "S": return "sm_salorder";
            case "M": return "bd_material";
            default: return null;
        }
    }

    /**
     * 查询指定单据表单的默认单据类型 ID，用于赋值 srcbilltype 字段。
     * 先查 isdefault=true 的记录，未找到时取该表单的任一记录。
     *
     * @param billFormId bos_billtype.billformid 字段值
     * @return 单据类型 ID，未找到或查询失败时返回 null
     */
    private Long queryDefaultBillTypeId(String billFormId) {
        try {
            // 首选：查询标记为默认的记录
            QFilter[] filters = new QFilter[]{
                    new QFilter("billformid", "=", billFormId),
                    new QFilter("isdefault", "=", true)
            };
            DynamicObject billType = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_billtype", "id", filters);
            if (billType != null) {
                return (Long) billType.getPkValue();
            }
            // 兜底：未标记默认记录时取任一记录
            QFilter[] filters2 = new QFilter[]{
                    new QFilter("billformid", "=", billFormId)
            };
            billType = BusinessDataServiceHelper.loadSingleFromCache(
                    "bos_billtype", "id", filters2);
            if (billType != null) {
                return (Long) billType.getPkValue();
            }
            logger.debug("queryDefaultBillTypeId: 未找到 bos_billtype 记录 | billFormId={}", billFormId);
        } catch (Exception e) {
            logger.debug("queryDefaultBillTypeId: 查询失败 | billFormId={}", billFormId, e);
        }
        return null;
    }

    /**
     * 校验合同/订单维度总收入汇总警告：当某合同/订单所有 C/S 行的 planrevenue 合计超过 incomelimit 时提示。
     * 只告警不拦截。
     *
     * <p>分组 key = srcbilltype + "_" + srcbillid，防止不同类型单据因 billId 相等误合并。
     *
     * @param rowIndex 触发检查的 C/S 行索引
     */
    private void checkContractRevenueLimitWarning(int rowIndex) {
        DynamicObject currentRow = getModel().getEntryRowEntity("pmts_planrevenue_e", rowIndex);
        String nodeType = currentRow.getString("nodetype");
        // 只对 C/S 节点（合同/订单粒度）检查
        if (!"C".equals(nodeType) && !"S".equals(nodeType)) {
            return;
        }
        Object srcBillIdObj = currentRow.get("srcbillid");
        if (srcBillIdObj == null) return;
        // srcbillid is parsed from its string form; an id of 0 ends the check.
        long srcBillId = Long.parseLong(String.valueOf(srcBillIdObj));
        if (srcBillId == 0) return;
        // 分组 key：srcbilltype + "_" + srcbillid
        Object srcBillTypeObj = currentRow.get("srcbilltype");
        String srcBillTypeKey = (srcBillTypeObj == null)
                ? "null"
                : String.valueOf(srcBillTypeObj instanceof DynamicObject
                    ? ((DynamicObject) srcBillTypeObj).getPkValue()
                    : srcBillTypeObj);
        String groupKey = srcBillTypeKey + "_" + srcBillId;

        // 遍历所有行，找同合同/订单的所有 C/S 行，汇总 planrevenue
        BigDecimal totalRevenue = BigDecimal.ZERO;
        BigDecimal incomeLimit = null;
        String billNo = null;
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        for (int i = 0; i < rowCount; i++) {
            DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
            String rowNodeType = row.getString("nodetype");
            if ("C".equals(rowNodeType) || "S".equals(rowNodeType)) {
                Object rowBillIdObj = row.get("srcbillid");
                if (rowBillIdObj != null) {
                    long rowBillId = Long.parseLong(String.valueOf(rowBillIdObj));
                    if (rowBillId != 0) {
                        Object rowBillTypeObj = row.get("srcbilltype");
                        String rowBillTypeKey = (rowBillTypeObj == null)
                                ? "null"
                                : String.valueOf(rowBillTypeObj instanceof DynamicObject
                                    ? ((DynamicObject) rowBillTypeObj).getPkValue()
                                    : rowBillTypeObj);
                        if (groupKey.equals(rowBillTypeKey + "_" + rowBillId)) {
                            BigDecimal rowRevenue = row.getBigDecimal("planrevenue");
                            if (rowRevenue != null) {
                                totalRevenue = totalRevenue.add(rowRevenue);
                            }
                            if (incomeLimit == null) {
                                incomeLimit = row.getBigDecimal("incomelimit");
                                billNo = row.getString("entrybillno");
                            }
                        }
                    }
                }
            }
        }
        // 超限警告（不拦截）
        if (incomeLimit != null && incomeLimit.compareTo(BigDecimal.ZERO) > 0
                && totalRevenue.compareTo(incomeLimit) > 0) {
            this.getView().showTipNotification(ResManager.loadKDString("合同/订单[%1$s]的计划总收入汇总（%2$s）已超过收入上限（%3$s）。",
                    "PlanRevenueFormPlugin_contract_limit_warn", "mmc-pmts-formplugin",
                    billNo == null ? "" : billNo, formatAmt(totalRevenue), formatAmt(incomeLimit)));
        }
    }

    /**
     * 按 pid 找到直接父行，若父行为合同/订单行（nodetype='C' 或 'S'）则返回其行索引。
     *
     * @param currentRow 当前行（物料 M 行）
     * @return 合同/订单行索引，未找到或父行不是合同/订单时返回 -1
     */
    private int findParentContractOrOrderRowIndex(DynamicObject currentRow) {
        long parentId = currentRow.getLong("pid");
        if (parentId == 0L) return -1;
        int rowCount = getModel().getEntryRowCount("pmts_planrevenue_e");
        for (int i = 0; i < rowCount; i++) {
            Object rowIdObj = getModel().getValue("pmts_planrevenue_e.id", i);
            if (rowIdObj == null) continue;
            long rowId = (Long) rowIdObj;
            if (rowId == parentId) {
                DynamicObject parentRow = getModel().getEntryRowEntity("pmts_planrevenue_e", i);
                String parentNodeType = parentRow.getString("nodetype");
                if ("C".equals(parentNodeType) || "S".equals(parentNodeType)) {
                    return i;
                }
                return -1;
            }
        }
        return -1;
    }

    /**
     * 按节点类型和 caltype 对应的计算策略重算行的 planrevenue。
     *
     * @param rowIndex 行索引
     */
    private void recalcRowRevenue(int rowIndex) {
        recalcRowRevenue(rowIndex, false);
    }

    /**
     * 按节点类型和 caltype 对应的计算策略重算行的 planrevenue。
     * <p>skipEvent=true 时直接写入行实体，不触发属性变化事件。
     *
     * @param rowIndex  行索引
     * @param skipEvent true=不触发 propertyChanged
     */
    private void recalcRowRevenue(int rowIndex, boolean skipEvent) {
        if (!amtPrecisionLoaded) {
            loadAmtPrecision();
        }
        DynamicObject row = getModel().getEntryRowEntity("pmts_planrevenue_e", rowIndex);
        String nodeType = row.getString("nodetype");
        String calType = row.getString("caltype");

        // 无对应策略时不重算
        IRevenueCalcStrategy strategy = RevenueCalcStrategyFactory.getStrategy(nodeType, calType);
        if (strategy != null) {
            BigDecimal newRevenue = strategy.calc(row);
            if (newRevenue != null) {
                BigDecimal scaledRevenue = newRevenue.setScale(amtPrecision, RoundingMode.HALF_UP);
                if (skipEvent) {
                    row.set("planrevenue", scaledRevenue);
                } else {
                    this.getModel().setValue("planrevenue", scaledRevenue, rowIndex);
                }
            }
        }
    }
}
