/*
 * Drives a project delivery workbench parent form. It narrows the project and material pickers to
 * values found on status-C material requirement lists or on sales outbound bills, loads a child
 * form into the flex_entryconent container, and keeps the date range and source-bill dropdown in
 * step with the current mode. Changes to listtype, match_entrymd_page and project all arrive
 * through propertyChanged, which calls the helpers in a fixed order. filterCache lives on the
 * plugin instance and holds one snapshot per mode, so switching back to a mode restores its
 * filters. Nearly every helper reads isSaleOutView, so the model must already hold the current
 * listtype and child page when they run.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目交付工作台父页面
 *
 * 界面元素：
 *   listtype            模式切换，切换时按缓存恢复子页面及筛选条件
 *   project             项目号，F7 按物料需求清单或销售出库单中的项目过滤
 *   materiel            物料，F7 按所选项目关联的物料过滤
 *   match_entrymd_page  子页面标识，决定 flex_entryconent 中加载的页面
 *   delverydaterange    交货日期范围，随模式及子页面重新设置
 *   sourcebillcombo     所选项目下的来源单据（合同/订单）
 *   flex_entryconent    子页面容器
 */
public class ProjectSalDeliveryPagePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    /**
     * Entity queried for projects and materials whenever isSaleOutView is true; the other path
     * queries pmts_materialreqlist instead.
     */
    private static final String SALOUTBILL_ENTITY = "im_saloutbill";

    /** 各模式下的筛选缓存：key=listtype, value=[projectId, materialId, sourceBillComboValue, entryPage] */
    private final Map<String, Object[]> filterCache = new HashMap<>();

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin as the before-F7 listener of both pickers. If a control is absent
        // from the layout, the null check skips it and beforeF7Select is never called for that
        // field.
        super.registerListener(e);
        BasedataEdit projectF7 = this.getView().getControl("project");
        if (projectF7 != null) {
            projectF7.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialF7 = this.getView().getControl("materiel");
        if(materialF7 != null){
            materialF7.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Dispatches on the field name. Any other field falls through the switch and gets no extra
        // filter.
        final String fieldKey = beforeF7SelectEvent.getProperty().getName();
        switch (fieldKey) {
            case "project":
                projectBeforeF7Select(beforeF7SelectEvent);
                break;
            case "materiel":
                materielBeforeF7Select(beforeF7SelectEvent);
                break;
        }
    }


    /**
     * 项目号：发货单视图取已审核销售出库单中的项目，
     * 否则取已审核物料需求清单中的项目；无可选项目时不显示任何数据
     *
     * @param beforeF7SelectEvent F7选择前事件
     */
    private void projectBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // Filters appended to this event list narrow the rows the project picker offers.
        final List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // A set, so a project referenced by many bill rows is added only once.
        final Set<Object> projectIds = new HashSet<>();

        if (isSaleOutView()) {
            // Sale-out path: reads the project of every outbound bill entry with status C and the
            // fixed biztype.
            final QFilter[] salOutFilters = new QFilter[]{
                    new QFilter("billstatus", QCP.equals, "C"),
                    new QFilter("biztype", QCP.equals, 2444350128325150720L),
            };
            // The query name gets a suffix so that each query in this class has its own name.
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "_project",
                    SALOUTBILL_ENTITY, "billentry.project as projectid", salOutFilters, null)) {
                for (Row row : ds) {
                    final Object projectId = row.get("projectid");
                    if (projectId != null) {
                        projectIds.add(projectId);
                    }
                }
            }
        } else {
            final QFilter filter = new QFilter("billstatus", QCP.equals, "C");
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName(),
                    "pmts_materialreqlist", "project as projectid", new QFilter[]{filter}, null)) {
                for (Row row : ds) {
                    final Object projectId = row.get("projectid");
                    if (projectId != null) {
                        projectIds.add(projectId);
                    }
                }
            }
        }

        // With no qualifying project, the filter becomes id = 0 so that the picker matches no
        // rows. This also avoids an IN with an empty set.
        if (!projectIds.isEmpty()) {
            customQFilters.add(new QFilter("id", QCP.in, projectIds));
        } else {
            customQFilters.add(new QFilter("id", QCP.equals, 0L));
        }
    }


    /**
     * 物料：发货单视图取所选项目在销售出库单中的物料，
     * 否则取所选项目在已审核物料需求清单中的物料；未选项目时取消选择并提示
     *
     * @param beforeF7SelectEvent F7选择前事件
     */
    private void materielBeforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        final List<QFilter> customQFilters = beforeF7SelectEvent.getCustomQFilters();
        // A material choice depends on a project. Without one, the picker is cancelled and a tip
        // is shown before any query runs.
        final DynamicObject projectObj = (DynamicObject) this.getModel().getValue("project");
        if (projectObj == null) {
            beforeF7SelectEvent.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请先选择项目号。", "ProjectSalDeliveryPagePlugin_2", "mmc-pmts-formplugin", new Object[0]));
            return;
        }
        final Object projectId = projectObj.getPkValue();
        final Set<Object> materialIds = new HashSet<>();

        if (isSaleOutView()) {
            // Matches outbound bill entries with status C and the fixed biztype whose entry
            // project equals the chosen project, and collects their materialmasterid values.
            final QFilter filter = new QFilter("billentry.project", QCP.equals, projectId)
                    .and(new QFilter("billstatus", QCP.equals, "C"))
                    .and(new QFilter("biztype", QCP.equals, 2444350128325150720L));
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "_salout_mat", SALOUTBILL_ENTITY, "billentry.materialmasterid as materialid", new QFilter[]{filter}, null)) {
                for (Row row : ds) {
                    final Object materialId = row.get("materialid");
                    if (materialId != null) {
                        materialIds.add(materialId);
                    }
                }
            }
        } else {
            // Requires both status C and the chosen project. The material ids come from the
            // materialplan field.
            final QFilter filter = new QFilter("billstatus", QCP.equals, "C").and(new QFilter("project", QCP.equals, projectId));
            try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getSimpleName() + "_materiel", "pmts_materialreqlist", "materialplan as materialid", new QFilter[]{filter}, null)) {
                for (Row row : ds) {
                    final Object materialId = row.get("materialid");
                    if (materialId != null) {
                        materialIds.add(materialId);
                    }
                }
            }
        }

        // As with projects, an empty result becomes id = 0 so that no material can be picked.
        if (!materialIds.isEmpty()) {
            customQFilters.add(new QFilter("id", QCP.in, materialIds));
        } else {
            customQFilters.add(new QFilter("id", QCP.equals, 0L));
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs changedArgs) {
        // The parent handler runs first, then the switch acts only on the three fields that drive
        // the workbench.
        super.propertyChanged(changedArgs);
        final String propertyName = changedArgs.getProperty().getName();

        switch (propertyName) {
            case "listtype":
                // 切换模式：保存旧模式筛选 → 切子页面 → 恢复缓存的筛选 → 刷新层2
                final ChangeData changeData = changedArgs.getChangeSet()[0];
                final String oldListType = String.valueOf(changeData.getOldValue());
                final String newListType = String.valueOf(changeData.getNewValue());

                // Must run before the setValue calls below. Those calls overwrite project,
                // materiel and match_entrymd_page, which make up the snapshot of the mode being
                // left.
                saveFilterToCache(oldListType);

                // 层1跳转：切换子页面（使用缓存中的子页面ID，无则用默认值）
                final Object[] cached = filterCache.get(newListType);
                // Example: a cache entry for "2" holding [101, 202, "A_5",
                // "pmts_prjd_saleout_entry"] yields the sale-out page. A mode never visited, or a
                // blank page string, falls back to pmts_prjd_matreq_entry.
                final String targetPage = (cached != null && cached.length > 3
                        && cached[3] instanceof String
                        && StringUtils.isNotBlank((String) cached[3]))
                        ? (String) cached[3]
                        : "pmts_prjd_matreq_entry";

                // These writes are wrapped in init mode so the match_entrymd_page and project
                // cases below are not triggered. Otherwise the page change would clear the project
                // and material that were just restored.
                getModel().beginInit();
                getModel().setValue("match_entrymd_page", targetPage);
                // With nothing cached for the new mode, project and materiel keep the values
                // carried over from the old mode.
                if (cached != null) {
                    getModel().setValue("project", cached[0]);
                    getModel().setValue("materiel", cached[1]);
                }
                getModel().endInit();
                // Writes made during init are not redrawn on their own, so the page, project and
                // material fields are refreshed explicitly.
                this.getView().updateView("match_entrymd_page");
                this.getView().updateView("project");
                this.getView().updateView("materiel");

                // 加载子页面
                loadEntryForm(targetPage);

                // 层2过滤：确定要恢复的sourcebillcombo值
                // 缓存中的值优先，其次是旧模式的值
                String comboToRestore = null;
                // Order of preference: the new mode's cached value first, then the old mode's
                // value saved a moment ago. Example: leaving a mode with "B_9" selected for a mode
                // never visited carries "B_9" over.
                if (cached != null && cached[2] instanceof String
                        && StringUtils.isNotBlank((String) cached[2])) {
                    comboToRestore = (String) cached[2];
                } else {
                    final Object[] oldCached = filterCache.get(oldListType);
                    if (oldCached != null && oldCached[2] instanceof String
                            && StringUtils.isNotBlank((String) oldCached[2])) {
                        comboToRestore = (String) oldCached[2];
                    }
                }
                final DynamicObject currentProject = (DynamicObject) getModel().getValue("project");
                if (currentProject != null) {
                    // loadSourceBillCombo内部会判断模式
                    loadSourceBillCombo();
                    if (comboToRestore != null) {
                        getModel().setValue("sourcebillcombo", comboToRestore);
                    }
                } else {
                    // Without a project, the dropdown is reduced to its single blank item.
                    clearSourceBillCombo();
                }

                // Called after the child form is loaded so that the listtype is pushed to the view
                // now shown in the container.
                syncListTypeToChildPage();
                // Runs last so that it reads the final listtype and child page.
                updateDateRangeForView();
                break;

            case "match_entrymd_page":
                // 子页面变更：清空父级输入
                getModel().setValue("project", null);
                getModel().setValue("materiel", null);
                // In the sale-out view, the dropdown is cleared again so that only the blank item
                // remains.
                if (isSaleOutView()) {
                    // 发货单子页面：清空层2来源单据
                    clearSourceBillCombo();
                }
                updateDateRangeForView();
                break;

            case "project":
                // The material list depends on the project, so any project change drops the chosen
                // material.
                getModel().setValue("materiel", null);
                // 项目变动触发层2过滤：加载来源单据下拉
                // 发货单模式下只有空白项，其他模式加载合同/订单列表
                loadSourceBillCombo();
                break;
        }
    }

    /**
     * 同步listtype到子页面：父页面切换模式时，子页面的listtype也要跟着变。
     */
    private void syncListTypeToChildPage() {
        // Each guard returns quietly when there is no listtype, no container control, or no view
        // to write to.
        final Object listType = getModel().getValue("listtype");
        if (listType == null) {
            return;
        }

        final Control flexEntryconent = getView().getControl("flex_entryconent");
        if (flexEntryconent == null) {
            return;
        }

        // The container's own view is this form; the child is the page loadEntryForm showed last.
        final IFormView subFormView = SessionManager.getCurrent().getView(this.getPageCache().get("entryPageId"));
        if (subFormView == null) {
            return;
        }

        // Writes the parent's listtype into the child form, then refreshes that field so the
        // change is shown.
        subFormView.getModel().setValue("listtype", listType);
        subFormView.updateView("listtype");
    }

    /**
     * 保存当前筛选状态到缓存。
     * Object数组固定4个元素：[projectId, materialId, sourceBillCombo, entryPage]
     */
    private void saveFilterToCache(String listType) {
        // Project and material are stored as primary keys, so the restore in propertyChanged sets
        // them back by id.
        final DynamicObject project = (DynamicObject) getModel().getValue("project");
        final DynamicObject materiel = (DynamicObject) getModel().getValue("materiel");
        final Object sourceBillCombo = getModel().getValue("sourcebillcombo");
        final String entryPage = (String) getModel().getValue("match_entrymd_page");
        // The snapshot always has four slots in a fixed order. propertyChanged reads slots 0, 1
        // and 3 for the new mode and slot 2 for both modes.
        filterCache.put(listType, new Object[]{
                project != null ? project.getPkValue() : null,
                materiel != null ? materiel.getPkValue() : null,
                sourceBillCombo,
                entryPage
        });
    }

    /**
     * 清空来源单据下拉并重置值
     */
    private void clearSourceBillCombo() {
        // Unlike loadSourceBillCombo, this never queries and gives the same result in every view.
        final ComboEdit comboEdit = this.getControl("sourcebillcombo");
        final List<ComboItem> comboItems = new ArrayList<>();
        final ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        comboItems.add(blankItem);
        comboEdit.setComboItems(comboItems);
        // The value is set to "", which matches the single blank item's value.
        getModel().setValue("sourcebillcombo", "");
    }

    /**
     * 加载来源单据下拉并重置值
     *
     * 业务规则：
     *   - 非发货单视图：按所选项目的需求来源分录加载合同/订单
     *   - 发货单视图：只有空白项
     */
    private void loadSourceBillCombo() {
        // The blank item always comes first, so "" is always a valid value.
        final ComboEdit comboEdit = this.getControl("sourcebillcombo");
        final List<ComboItem> comboItems = new ArrayList<>();
        final ComboItem blankItem = new ComboItem();
        blankItem.setValue("");
        blankItem.setCaption(new LocaleString());
        comboItems.add(blankItem);

        // 来源单据只对非发货单视图生效
        if (!isSaleOutView()) {
            final DynamicObject projectObj = (DynamicObject) getModel().getValue("project");
            if (projectObj != null) {
                final Object projectId = projectObj.getPkValue();
                // value 格式：sourcetype_billid
                final String selectFields = "demandsourceentry.demandsourcetype as sourcetype,"
                        + "demandsourceentry.demandbillno as billno,"
                        + "demandsourceentry.demandsourcebillid as billid";
                // Reads one row per demand source entry of the chosen project.
                final QFilter filter = new QFilter("id", QCP.equals, projectId);
                try (DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getSimpleName() + "_combo",
                        "pmpd_project", selectFields,
                        new QFilter[]{filter}, null)) {
                    for (Row row : ds) {
                        final String sourceType = row.getString("sourcetype");
                        final String billNo = row.getString("billno");
                        final Object billId = row.get("billid");
                        // 过滤空行
                        if (StringUtils.isBlank(billNo) || billId == null) {
                            continue;
                        }
                        final String caption;
                        // Only type A (contract caption) and type B (order caption) become items.
                        // Entries of any other type are skipped.
                        if ("A".equals(sourceType)) {
                            caption = String.format(
                                    ResManager.loadKDString("合同：%s", "ProjectSalDeliveryPagePlugin_0", "mmc-pmts-formplugin", new Object[0]),
                                    billNo);
                        } else if ("B".equals(sourceType)) {
                            caption = String.format(
                                    ResManager.loadKDString("订单：%s", "ProjectSalDeliveryPagePlugin_1", "mmc-pmts-formplugin", new Object[0]),
                                    billNo);
                        } else {
                            continue;
                        }
                        // value = "sourcetype_billid" 例如 "A_1939684754178227200"
                        final String value = sourceType + "_" + billId;
                        final ComboItem item = new ComboItem();
                        item.setValue(value);
                        item.setCaption(new LocaleString(caption));
                        comboItems.add(item);
                    }
                }
            }
        }

        comboEdit.setComboItems(comboItems);
        // The selection is reset to blank on every reload. Callers that want to keep a selection
        // must set it again afterwards.
        getModel().setValue("sourcebillcombo", "");
    }

    /**
     * 在 flex_entryconent 容器中加载明细页面
     */
    private void loadEntryForm(String formId) {
        // A blank form id shows nothing, and the container keeps whatever it held before.
        if (StringUtils.isBlank(formId)) {
            return;
        }
        final MainEntityType innerEntityType = EntityMetadataCache.getDataEntityType(formId);
        // Bill entities get a BillShowParameter and any other entity gets a plain
        // FormShowParameter. In both cases the form opens inside flex_entryconent in edit status.
        final FormShowParameter fsp = innerEntityType instanceof BillEntityType ? new BillShowParameter() : new FormShowParameter();
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        fsp.getOpenStyle().setTargetKey("flex_entryconent");
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setFormId(formId);
        // The parameter passes through WorkBenchPermissionUtils.skipPermission before it is shown.
        WorkBenchPermissionUtils.skipPermission(this.getView(), fsp);
        this.getView().showForm(fsp);
        this.getPageCache().put("entryPageId", fsp.getPageId());
    }

    /**
     * 根据模式和子页面修改时间段字段
     * - listtype=1 且子页面为 pmts_prjd_matreq_entry：今天-1周～今天
     * - listtype=1 其他子页面：近1年～今天
     * - 其他模式：今天～1周后
     */
    private void updateDateRangeForView() {
        // Returns without changes when the layout has no delverydaterange control.
        DateRangeEdit dateRangeEdit = this.getView().getControl("delverydaterange");
        if (dateRangeEdit == null) {
            return;
        }

        String startKey = dateRangeEdit.getStartDateFieldKey();
        String endKey = dateRangeEdit.getEndDateFieldKey();

        // String.valueOf turns a null value into "null", which then falls to the last branch.
        String listtype = String.valueOf(getModel().getValue("listtype"));
        String entryPage = String.valueOf(getModel().getValue("match_entrymd_page"));

        // 获取当前日期（不含时分秒）
        LocalDate today = LocalDate.now();
        LocalDate startDate, endDate;

        // Example: listtype "1" with the matreq page gives today minus 7 days to today. Listtype
        // "1" with the sale-out page gives today minus one year to today. Any other listtype gives
        // today to today plus 7 days.
        if ("1".equals(listtype)) {
            if ("pmts_prjd_matreq_entry".equals(entryPage)) {
                // 今天-1周～今天
                startDate = today.minusWeeks(1);
                endDate = today;
            } else {
                // 近1年～今天
                startDate = today.minusYears(1);
                endDate = today;
            }
        } else {
            // 今天～1周后
            startDate = today;
            endDate = today.plusWeeks(1);
        }

        // 赋值到字段
        getModel().setValue(startKey, Date.valueOf(startDate));
        getModel().setValue(endKey, Date.valueOf(endDate));

        // 刷新View
        this.getView().updateView(startKey);
        // Both halves of the range are refreshed so that the new dates are shown.
        this.getView().updateView(endKey);
    }

    /**
     * 判断当前是否是发货单
     * 逻辑：listtype = 1 且 entryPage = pmts_prjd_saleout_entry
     */
    private boolean isSaleOutView() {
        IDataModel model = this.getModel();
        Object listType = model.getValue("listtype");
        Object entryPage = model.getValue("match_entrymd_page");
        // Both conditions must hold. Example: listtype "1" with pmts_prjd_matreq_entry gives
        // false, and so does any other listtype with the sale-out page.
        return "1".equals(String.valueOf(listType))
                && "pmts_prjd_saleout_entry".equals(String.valueOf(entryPage));
    }

}
