/*
 * Drives a project delivery workbench page where the listtype tab and the match_entrymd_page
 * sub-page together select a view. That view is the material issue view when listtype is 1 with
 * the pick-out entry page, and the material requirement view otherwise. Changing either field
 * saves and restores per-tab filters, reopens the embedded sub-form in the flex_entryconent
 * container, pushes listtype to it, resets the delivery date range and stores a dataMode flag in
 * the page cache. The project and materiel pickers are narrowed to ids found in
 * im_materialreqoutbill or pmts_materialreqlist, depending on the view. Choosing a project
 * rebuilds the sourcebillcombo dropdown from that project's demand source entries.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork.page;

import java.sql.Date;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.utils.WorkBenchPermissionUtils;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ProjectPrjDeliveryPagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entity that is queried for project and material ids whenever isMatIssueView returns true.
     */
    private static final String MATISSUEBILL_ENTITY = "im_materialreqoutbill";

    /**
     * 切换页签时缓存各页签的筛选条件
     * Key:页签类型（listtype），缓存内容: 项目，物料，源单，子页面
     */
    private final Map<String, Object[]> filterCache = new HashMap<>();

    /**
     * Stores the first dataMode once data is bound, so the page cache holds a value before any tab
     * or sub-page change; the listtype and sub-page branches of propertyChanged later refresh it
     * with the same resolveDataMode call.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        getView().getPageCache().put("dataMode", resolveDataMode());
    }

    /**
     * Subscribes this plugin to F7 opening on project and materiel; each control is null-checked,
     * so a layout that lacks one of them still loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        final BasedataEdit project = this.getView().getControl("project");
        if (project != null) {
            project.addBeforeF7SelectListener(this);
        }
        final BasedataEdit materiel = this.getView().getControl("materiel");
        if (materiel != null) {
            materiel.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Routes both subscribed pickers by property name; any other field leaves the event untouched.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "project":
                projectBeforeF7Select(beforeF7SelectEvent);
                break;
            case "materiel":
                materielBeforeF7Select(beforeF7SelectEvent);
                break;
            default:
                break;
        }
    }

    /**
     * 项目弹筛，根据形态限定项目范围。
     */
    private void projectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters appended to this list narrow the project picker when it opens; the HashSet makes
        // a project that appears on many bill rows count only once.
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        Set<Object> projectIds = new HashSet<>();

        // Which bill type is scanned depends only on the current view, so switching tab or
        // sub-page changes the project list without any other state.
        if (this.isMatIssueView()) {
            // 领料单：单据状态=已审核，业务类型=指定类型
            QFilter[] matIssueFilters = new QFilter[] {
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("biztype", "=", new Long("2442776833998044160")) };
            // The DataSet is closed by try-with-resources; the query key is the class name plus a
            // suffix, and each requisition row with status C and the given business type
            // contributes its entry project.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getSimpleName() + "_project", MATISSUEBILL_ENTITY,
                    "billentry.project as projectid", matIssueFilters, null)) {
                for (Row row : ds) {
                    Object projectId = row.get("projectid");
                    // Rows without a project are skipped, so null never enters the id set.
                    if (projectId != null) {
                        projectIds.add(projectId);
                    }
                }
            }
        } else {
            // 物料需求单：单据状态=已审核，以项目去重
            QFilter filter = new QFilter("billstatus", "=", "C");
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getSimpleName(), "pmts_materialreqlist",
                    "project as projectid", new QFilter[] { filter }, null)) {
                for (Row row : ds) {
                    Object projectId = row.get("projectid");
                    if (projectId != null) {
                        projectIds.add(projectId);
                    }
                }
            }
        }

        // 将项目ID集合作为过滤条件
        if (!projectIds.isEmpty()) {
            // Found ids become a single in-filter; for example, ids 11 and 12 give id in (11, 12).
            customQFilters.add(new QFilter("id", "in", projectIds));
        } else {
            // With no ids found, an equality filter on id 0 is added instead of an empty in-list,
            // so the picker always receives a filter.
            customQFilters.add(new QFilter("id", "=", 0L));
        }
    }

    /**
     * 物料弹筛，过滤当前形态下已存在的物料范围。
     */
    private void materielBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // The project currently on the form sets the material scope, so materiel can only be
        // picked after project.
        DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
        if (projectObj == null) {
            // Cancelling stops the picker from opening at all, and the tip asks the user to choose
            // a project number first.
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择项目号。",
                    "ProjectPrjDeliveryPagePlugin_2", "mmc-pmts-formplugin"));
            return;
        }
        Object projectId = projectObj.getPkValue();
        Set<Object> materialIds = new HashSet<>();

        // In the issue view, requisition rows with status C and the given business type are
        // matched on project and their material master ids are collected; otherwise, requirement
        // rows with status C for the project yield their materialplan ids.
        if (this.isMatIssueView()) {
            // 领料单：项目=当前项目
            QFilter filter = new QFilter("billentry.project", "=", projectId)
                    .and(new QFilter("billstatus", "=", "C"))
                    .and(new QFilter("biztype", "=", new Long("2442776833998044160")));
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getSimpleName() + "_matissue_mat", MATISSUEBILL_ENTITY,
                    "billentry.materialmasterid as materialid", new QFilter[] { filter }, null)) {
                for (Row row : ds) {
                    Object materialId = row.get("materialid");
                    if (materialId != null) {
                        materialIds.add(materialId);
                    }
                }
            }
        } else {
            // 物料需求单：单据状态=已审核，项目=当前项目
            QFilter filter = new QFilter("billstatus", "=", "C")
                    .and(new QFilter("project", "=", projectId));
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getSimpleName() + "_materiel", "pmts_materialreqlist",
                    "materialplan as materialid", new QFilter[] { filter }, null)) {
                for (Row row : ds) {
                    Object materialId = row.get("materialid");
                    if (materialId != null) {
                        materialIds.add(materialId);
                    }
                }
            }
        }

        // Uses the same fallback as the project picker: found ids become an in-filter, and none
        // becomes an equality filter on id 0.
        if (!materialIds.isEmpty()) {
            customQFilters.add(new QFilter("id", "in", materialIds));
        } else {
            customQFilters.add(new QFilter("id", "=", 0L));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);

    }

    /**
     * Handles three fields: the listtype branch restores state for the new tab, the sub-page
     * branch resets the pickers, and the project branch resets materiel and rebuilds the source
     * bill list.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propertyName = e.getProperty().getName();
        switch (propertyName) {
            // 页签切换：保存/恢复筛选和子页面
            case "listtype":
                // Only the first change row is read; String.valueOf turns a null old or new value
                // into the cache key "null".
                ChangeData changeData = e.getChangeSet()[0];
                String oldListType = String.valueOf(changeData.getOldValue());
                String newListType = String.valueOf(changeData.getNewValue());
                // 保存旧页签筛选
                saveFilterToCache(oldListType);
                // 恢复新页签筛选和子页面
                Object[] cached = this.filterCache.get(newListType);
                // 恢复子页面
                String targetPage = (cached != null && cached.length > 3 && cached[3] instanceof String
                        && StringUtils.isNotBlank((String) cached[3]))
                                ? (String) cached[3] : "pmts_prjd_matreq_entry";
                // A tab with no cached sub-page opens pmts_prjd_matreq_entry. Values are written
                // between beginInit and endInit so they are treated as initialization; if they
                // were set normally, the sub-page and project branches below would clear the
                // project and materiel just restored. updateView is then needed to show the
                // sub-page, project and materiel values.
                this.getModel().beginInit();
                this.getModel().setValue("match_entrymd_page", targetPage);
                // On a first visit to a tab nothing is cached, so project and materiel keep the
                // values from the tab being left.
                if (cached != null) {
                    this.getModel().setValue("project", cached[0]);
                    this.getModel().setValue("materiel", cached[1]);
                }
                this.getModel().endInit();
                this.getView().updateView("match_entrymd_page");
                this.getView().updateView("project");
                this.getView().updateView("materiel");
                // The sub-form is reopened in the container on every tab switch, even when the
                // page id is unchanged.
                this.loadEntryForm(targetPage);
                // 恢复下拉值：优先新页签缓存中的值，否则用旧页签的值
                String comboToRestore = null;
                // The old tab was saved a moment ago, so its cached combo value is the selection
                // shown before the switch; on a first visit that selection carries across.
                if (cached != null && cached[2] instanceof String
                        && StringUtils.isNotBlank((String) cached[2])) {
                    comboToRestore = (String) cached[2];
                } else {
                    Object[] oldCached = this.filterCache.get(oldListType);
                    if (oldCached != null && oldCached[2] instanceof String
                            && StringUtils.isNotBlank((String) oldCached[2])) {
                        comboToRestore = (String) oldCached[2];
                    }
                }

                // 加载新页签的下拉
                DynamicObject currentProject = (DynamicObject) this.getModel().getValue("project");
                // Combo items only exist when there is a project, so the list is rebuilt before
                // the restored value is written, because loadSourceBillCombo itself resets the
                // value to blank.
                if (currentProject != null) {
                    this.loadSourceBillCombo();
                    // 设置下拉值（覆盖loadSourceBillCombo的默认值）
                    if (comboToRestore != null) {
                        this.getModel().setValue("sourcebillcombo", comboToRestore);
                    }
                } else {
                    // Without a project the dropdown is left with only the blank item.
                    this.clearSourceBillCombo();
                }

                // Runs after loadEntryForm so the newly opened child receives the tab value;
                // dataMode and the date range are recomputed last because both read listtype and
                // the restored sub-page.
                this.syncListTypeToChildPage();
                this.getView().getPageCache().put("dataMode", resolveDataMode());
                this.updateDateRangeForView();
                break;
            // 子页面切换：清空项目和物料，设置数据来源
            case "match_entrymd_page":
                // The picker scope can change with the sub-page, so both picked values are
                // dropped.
                this.getModel().setValue("project", null);
                this.getModel().setValue("materiel", null);
                // In the issue view the combo never holds more than the blank item, so it is
                // cleared directly.
                if (this.isMatIssueView()) {
                    this.clearSourceBillCombo();
                }
                this.getView().getPageCache().put("dataMode", resolveDataMode());
                this.updateDateRangeForView();
                break;
            // 项目选择变化：清空物料并重新加载源单
            case "project":
                // A new project puts the old materiel out of scope; the combo rebuild also resets
                // its value to blank.
                this.getModel().setValue("materiel", null);
                this.loadSourceBillCombo();
                break;
            default:
                break;
        }
    }

    /**
     * 同步页签类型到子页面
     */
    private void syncListTypeToChildPage() {
        // Each null guard turns the method into a no-op when the tab value, the container control
        // or the child view is missing.
        Object listType = this.getModel().getValue("listtype");
        if (listType == null) {
            return;
        }

        Control flexEntryconent = this.getView().getControl("flex_entryconent");
        if (flexEntryconent == null) {
            return;
        }

        // The container's own view is this page; the child is the form loadEntryForm showed last.
        IFormView subFormView = SessionManager.getCurrent().getView(this.getPageCache().get("entryPageId"));
        if (subFormView == null) {
            return;
        }

        // Writing listtype into that view's model keeps the embedded form on the same tab as this
        // page.
        subFormView.getModel().setValue("listtype", listType);
    }

    /**
     * 保存指定页签的筛选条件和子页面到缓存
     */
    private void saveFilterToCache(String listType) {
        // Primary keys are stored rather than DynamicObjects, so restoring later sets project and
        // materiel by id; the order project, materiel, combo value, sub-page is what the listtype
        // branch reads as indexes 0 to 3.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project");
        DynamicObject materiel = (DynamicObject) this.getModel().getValue("materiel");
        Object sourceBillCombo = this.getModel().getValue("sourcebillcombo");
        String entryPage = (String) this.getModel().getValue("match_entrymd_page");
        // 同时保存子页面标识
        this.filterCache.put(listType, new Object[] {
                project != null ? project.getPkValue() : null,
                materiel != null ? materiel.getPkValue() : null,
                sourceBillCombo, entryPage});
    }

    /**
     * 清空源单下拉（只设置默认空行）
     */
    private void clearSourceBillCombo() {
        // Replaces the items with one blank entry and sets the value to "" so the selection always
        // matches an existing item; does nothing if the control is absent.
        ComboEdit comboEdit = this.getControl("sourcebillcombo");
        if (comboEdit == null) {
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>();
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        comboItems.add(blankItem);

        comboEdit.setComboItems(comboItems);
        this.getModel().setValue("sourcebillcombo", "");
    }

    /**
     * 加载源单列表下拉
     */
    private void loadSourceBillCombo() {
        ComboEdit comboEdit = this.getControl("sourcebillcombo");
        if (comboEdit == null) {
            return;
        }

        List<ComboItem> comboItems = new ArrayList<>();

        // 添加默认空白选项
        ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        comboItems.add(blankItem);

        // 领料单形态：源单列表为空，只设置默认空行
        if (this.isMatIssueView()) {
            comboEdit.setComboItems(comboItems);
            this.getModel().setValue("sourcebillcombo", "");
            return;
        }

        // Without a project, only the blank item is set.
        DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
        if (projectObj != null) {
            Object projectId = projectObj.getPkValue();

            // Each row of the project's demandsourceentry supplies a type, a bill number and a
            // bill id; rows missing the number or the id are skipped.
            String selectFields = "demandsourceentry.demandsourcetype as sourcetype,"
                    + "demandsourceentry.demandbillno as billno,"
                    + "demandsourceentry.demandsourcebillid as billid";

            QFilter filter = new QFilter("id", "=", projectId);
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getSimpleName() + "_combo", "pmpd_project",
                    selectFields, new QFilter[] { filter }, null)) {
                for (Row row : ds) {
                    String sourceType = row.getString("sourcetype");
                    String billNo = row.getString("billno");
                    Object billId = row.get("billid");

                    if (StringUtils.isBlank(billNo) || billId == null) {
                        continue;
                    }

                    // 根据源单类型生成不同的组合字段值和显示名称
                    String caption;
                    // Type A gets a contract caption and type B an order caption, each a localized
                    // template with the bill number inserted; every other type produces no item.
                    if ("A".equals(sourceType)) {
                        // 合同
                        caption = String.format(
                                ResManager.loadKDString("合同：%s",
                                        "ProjectPrjDeliveryPagePlugin_0",
                                        "mmc-pmts-formplugin"),
                                billNo);
                    } else if ("B".equals(sourceType)) {
                        // 订单
                        caption = String.format(
                                ResManager.loadKDString("订单：%s",
                                        "ProjectPrjDeliveryPagePlugin_1",
                                        "mmc-pmts-formplugin"),
                                billNo);
                    } else {
                        continue; // 只支持合同和订单
                    }

                    // 设置value为 sourceType_billId 组合
                    String value = sourceType + "_" + billId;

                    // The value joins type and id, so type B with bill id 100 gives B_100 and the
                    // selection carries both.
                    ComboItem item = new ComboItem();
                    item.setValue(value);
                    item.setCaption(new LocaleString(caption));
                    comboItems.add(item);
                }
            }
        }

        // The value is reset to blank after every rebuild, so a caller that wants a specific
        // selection must set it afterwards, as the listtype branch does.
        comboEdit.setComboItems(comboItems);
        this.getModel().setValue("sourcebillcombo", "");
    }

    /**
     * 加载子页面
     * @param formId 表单ID
     */
    private void loadEntryForm(String formId) {
        // A blank form id skips loading entirely.
        if (StringUtils.isBlank(formId)) {
            return;
        }

        // Bill entities need a BillShowParameter, and other form ids use a plain
        // FormShowParameter.
        MainEntityType innerEntityType = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter formShowParameter =
            (innerEntityType instanceof BillEntityType) ? new BillShowParameter() : new FormShowParameter();
        // 设置成容器打开
        formShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        // 设置容器Key
        formShowParameter.getOpenStyle().setTargetKey("flex_entryconent");
        formShowParameter.setStatus(OperationStatus.EDIT);
        formShowParameter.setFormId(formId);
        // The parameter passes through WorkBenchPermissionUtils.skipPermission before the form is
        // shown in edit status inside flex_entryconent.
        WorkBenchPermissionUtils.skipPermission(getView(), formShowParameter);

        this.getView().showForm(formShowParameter);
        this.getPageCache().put("entryPageId", formShowParameter.getPageId());
    }

    /**
     * 更新时间范围的默认日期
     * listtype=1：子页面为物料需求页时起始=当天-1周，否则起始=当天-1年；截止=当天
     * 其他：起始=当天, 截止=当天+1周
     */
    private void updateDateRangeForView() {
        // Start and end field keys come from the range control, so the model fields are set
        // without hard-coded names.
        DateRangeEdit dateRangeEdit = this.getView().getControl("delverydaterange");
        if (dateRangeEdit == null) {
            return;
        }

        String startKey = dateRangeEdit.getStartDateFieldKey();
        String endKey = dateRangeEdit.getEndDateFieldKey();
        String listtype = String.valueOf(this.getModel().getValue("listtype"));
        String entryPage = String.valueOf(this.getModel().getValue("match_entrymd_page"));

        // LocalDate.now uses the default time zone of the running process.
        LocalDate today = LocalDate.now();
        LocalDate startDate;
        LocalDate endDate;

        // On tab 1, the requirement page gets a start seven days back while any other page gets a
        // start one year back, both ending today; every other tab runs from today to seven days
        // ahead.
        if ("1".equals(listtype)) {
            if ("pmts_prjd_matreq_entry".equals(entryPage)) {
                startDate = today.minusWeeks(1);
            } else {
                startDate = today.minusYears(1);
            }
            endDate = today;
        } else {
            startDate = today;
            endDate = today.plusWeeks(1);
        }

        // java.sql.Date.valueOf turns each LocalDate into a date with no time part, and updateView
        // then pushes both fields to the client.
        this.getModel().setValue(startKey, Date.valueOf(startDate));
        this.getModel().setValue(endKey, Date.valueOf(endDate));

        this.getView().updateView(startKey);
        this.getView().updateView(endKey);
    }

    /**
     * 解析形态数据来源模式：
     * listtype=0，或listtype=1且子页面为物料需求页 → src；其余为空字符串。
     */
    private String resolveDataMode() {
        // For example, listtype 0 returns src whatever the sub-page; listtype 1 with
        // pmts_prjd_pickout_entry returns ""; a null listtype becomes "null" and also returns "".
        Object listType = this.getModel().getValue("listtype");
        if ("0".equals(String.valueOf(listType))) {
            return "src";
        }
        Object entryPage = this.getModel().getValue("match_entrymd_page");
        if ("1".equals(String.valueOf(listType)) && "pmts_prjd_matreq_entry".equals(String.valueOf(entryPage))) {
            return "src";
        }
        return "";
    }

    /**
     * 判断当前是否为领料单视图（listtype=1且子页面为领料出库页）。
     */
    private boolean isMatIssueView() {
        // Values are compared as strings, so nulls become "null" and yield false; both pickers and
        // the combo methods branch on this result.
        IDataModel model = this.getModel();
        Object listType = model.getValue("listtype");
        Object entryPage = model.getValue("match_entrymd_page");
        return "1".equals(String.valueOf(listType))
                && "pmts_prjd_pickout_entry".equals(String.valueOf(entryPage));
    }
}
