/*
 * Runs a single-project workbench list page: the list grid is forced empty, while a custom tree
 * control, report tabs and a plan revenue bill show data for the project chosen in the list
 * filter. On creation it caches Gantt data-source models for this page. setFilter reads the
 * project filter, caches the workbench configuration and entity open pages, then schedules a
 * client callback. That callback locks or unlocks projects, picks the draft or published data
 * source and sends tree data. Tree events go to action classes named in the page cache, and tab
 * selections open reports or the plan revenue bill in tab containers using page-cache values such
 * as cache_project and selectEntity.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.trace.TraceSpanType;
import kd.bd.mpdm.common.gantt.trace.TracerWrapper;
import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.ReportShowParameter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.pmc.pmts.common.model.workbench.GanttDataSourceModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeActionParam;
import kd.pmc.pmts.common.model.workbench.ProjectTreeBuildContext;
import kd.pmc.pmts.common.model.workbench.ProjectTreeResultModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowModel;
import kd.pmc.pmts.common.util.SingleProjectBenchLockUtils;
import kd.pmc.pmts.common.util.workbench.ProjectTreeUtil;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;
import kd.pmc.pmts.formplugin.workbench.action.ProjectTreeActionInterface;
import kd.pmc.pmts.formplugin.workbench.helper.ProjectTreeDataBuildHelper;

public class SingleProjectBenchTplPlugin extends AbstractListPlugin implements TabSelectListener {
    /**
     * span类型
     */
    private static final TraceSpanType PMC_SINGLEPROJECTBENCH = new TraceSpanType("PMC.SingleProjectBench");

    private static Log logger = LogFactory.getLog(SingleProjectBenchTplPlugin.class);
    /**
     * Key of the custom tree control; customEvent only handles events whose key equals this value.
     */
    private static final String CTRKEY = "custom_projecttree";

    /**
     * Page-cache key that is present only while the current project has a published version;
     * setPageEnable writes it or removes it.
     */
    private static final String ISPUBLISH = "ispublish";

    /**
     * Passed as the algo key to queryDataSet in prepareCommonParams.
     */
    private static final String algokey = SingleProjectBenchTplPlugin.class.getName();

    /**
     * 计划收入页签相关 pageCache key
     */
    private static final String PLAN_REVENUE_TAB_PAGEID = "planrevenue_tab_pageId";
    /**
     * Holds the id of the plan revenue bill last opened, or an empty string when a new bill was
     * opened or the bill's form closed.
     */
    private static final String PLAN_REVENUE_CACHED_BILL_ID = "planrevenue_cached_billId";
    private static final String PLAN_REVENUE_LOADED_PROJECT_ID = "planrevenue_loaded_projectId";
    /**
     * Name of the client callback scheduled by closedCallBack; clientCallBack answers it with a
     * forced reopen of the plan revenue tab.
     */
    private static final String CB_REOPEN_AFTER_DELETE = "planrevenue_reopen_after_delete";

    /**
     * Hooks this plugin to the three tab containers so tabSelected receives their switches; each
     * lookup is null-checked, so a layout missing one of them still loads.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Tab tabAp = getView().getControl("tabap");
        if (tabAp != null) {
            tabAp.addTabSelectListener(this);
        }
        Tab tabAp1 = getView().getControl("tabap1");
        if (tabAp1 != null) {
            tabAp1.addTabSelectListener(this);
        }
        Tab tabAp2 = getView().getControl("tabap2");
        if (tabAp2 != null) {
            tabAp2.addTabSelectListener(this);
        }
    }

    /**
     * Resets the tree control, registers the class for the singleClick event under that event
     * name, and caches data-source models before any project is queried.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        projectTreeSetNullValue();

        // customEvent reads this entry first, so singleClick events use this class whatever row
        // entity they come from.
        getPageCache().put("singleClick", "kd.pmc.pmts.formplugin.workbench.action.SingleClickAction");
        cacheDataSourceModel();
    }

    /**
     * Builds one GanttDataSourceModel per mapped Gantt data source and stores it in
     * GanttBigObjectCache under this page id and the mapped model entity number. clientCallBack
     * later reads these back by the numbers pmts_task_gantt and pmts_task_release_version.
     */
    private void cacheDataSourceModel() {
        QFilter qFilter = new QFilter("status", "=", "C");
        qFilter.and(new QFilter("enable", "=", "1"));
        // Only mappings for the two task model entities are read, so at most those two cache
        // entries exist per page.
        qFilter.and("modelentity.number", "in", Arrays.asList(
                "pmts_task_gantt",  // 任务规划表
                "pmts_task_release_version"  // 任务进度版本表
        ));
        DynamicObjectCollection mapColl = QueryServiceHelper.query("msplan_gemapping", "datasource, modelentity.number modelentity",
                new QFilter[]{qFilter});

        // Maps data-source id to model entity number; Collectors.toMap throws
        // IllegalStateException if one data source is mapped twice, so each datasource must appear
        // once among the matching mappings.
        Map<Object, String> geMap = mapColl.stream().collect(Collectors.toMap(row -> row.get("datasource"),
                row -> row.getString("modelentity")));

        if (geMap != null && geMap.size() > 0) {

            QFilter ganttQFilter = new QFilter("id", "in", geMap.keySet());
            ganttQFilter.and(new QFilter("status", "=", "C"));
            ganttQFilter.and(new QFilter("enable", "=", "1"));

            Map<Object, DynamicObject> dataSourceMap = BusinessDataServiceHelper.loadFromCache("msplan_gantt_source",
                    "status, enable, gantttype, centity, cfilter_tag, fieldsortflag, rentity, rentityflag, ruplevelentity", new QFilter[]{ganttQFilter});

            // A model is cached even when no entry passes the gantttype check below; it then holds
            // empty filter, sort and relation maps.
            for (Map.Entry<Object, DynamicObject> dataSourceEntry : dataSourceMap.entrySet()) {
                DynamicObject dataSourceDyn = dataSourceEntry.getValue();
                GanttDataSourceModel ganttDataSourceModel = new GanttDataSourceModel();

                DynamicObjectCollection entityselect = dataSourceDyn.getDynamicObjectCollection("entityselect");
                for (DynamicObject entryDyn : entityselect) {
                    // Only entries whose gantttype is B are read, and the break at the end of the
                    // loop stops after the first one.
                    if (!StringUtils.equals(entryDyn.getString("gantttype"), "B")) {
                        continue;
                    }

                    DynamicObjectCollection conditionColl = entryDyn.getDynamicObjectCollection("entitycondition");
                    for (DynamicObject conditionDyn : conditionColl) {
                        String entityNumber = conditionDyn.getString("centity.number");
                        String filterStr = conditionDyn.getString("cfilter_tag");
                        // A blank filter adds no filter entry for that entity, but its sort flag
                        // is still recorded below, so the sort map can hold entities the filter
                        // map lacks.
                        if (StringUtils.isNotBlank(filterStr)) {
                            // Turns the stored filter JSON into a FilterCondition and builds
                            // QFilters against the entity's metadata; if an entity number occurs
                            // twice, the later condition row replaces the earlier one in both
                            // maps.
                            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterStr, FilterCondition.class);
                            MainEntityType mainType = EntityMetadataCache.getDataEntityType(entityNumber);
                            FilterBuilder fb = new FilterBuilder(mainType, filterCondition);
                            fb.buildFilter(false);
                            ganttDataSourceModel.getEntityFilterMap().put(entityNumber, fb.getQFilters());
                        }

                        String sortStr = conditionDyn.getString("fieldsortflag");
                        ganttDataSourceModel.getEntitySortMap().put(entityNumber, sortStr);
                    }

                    DynamicObjectCollection relationColl = entryDyn.getDynamicObjectCollection("entityrelation");

                    Map<String, List<String>> entityUpFieldMap = ganttDataSourceModel.getEntityUpFieldMap();
                    Map<String, List<String>> upEntityMap = ganttDataSourceModel.getUpEntityMap();
                    // Relations are appended in row order, so an entity with two relation rows
                    // gets two flags and two upper entities, kept at matching list positions.
                    for (DynamicObject relationDyn : relationColl) {
                        String entityNumber = relationDyn.getString("rentity.number");
                        String flag = relationDyn.getString("rentityflag");
                        String upEntityNumber = relationDyn.getString("ruplevelentity.number");

                        List<String> fieldList = entityUpFieldMap.computeIfAbsent(entityNumber, key -> new ArrayList<>());
                        fieldList.add(flag);

                        List<String> upList = upEntityMap.computeIfAbsent(entityNumber, key -> new ArrayList<>());
                        upList.add(upEntityNumber);
                    }

                    break;
                }

                // Stored under the model entity number from the mapping rather than the
                // data-source id, e.g. a source mapped to pmts_task_gantt is stored with key
                // pmts_task_gantt.
                GanttBigObjectCache.put(getView().getPageId(), geMap.get(dataSourceEntry.getKey()), ganttDataSourceModel);
            }
        }
    }


    /**
     * Sends a result model whose method name is init, with no other data set, to the tree control.
     */
    private void projectTreeSetNullValue() {
        CustomControl customCtr = getControl(CTRKEY);
        ProjectTreeResultModel resultModel = new ProjectTreeResultModel();
        resultModel.setMethodName("init");
        customCtr.setData(resultModel);
    }

    /**
     * Runs the project query as a side effect of the list's filter step, then adds the
     * always-false 1!=1 condition so the list grid itself returns no rows.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        try (TraceSpan span = TracerWrapper.create(PMC_SINGLEPROJECTBENCH, this.getClass(), "setFilter")) {
            List<QFilter> qFilters = e.getMergeQFilters();
            doQuery(qFilters);
            e.addCustomQFilter(QFilter.of("1!=1"));
        }
    }

    /**
     * Reads the first project.id condition from the merged filters; without one nothing is cached
     * or shown. The value is cast to Long when the project page is opened, so the filter must
     * carry a Long id.
     */
    private void doQuery(List<QFilter> qFilters) {
        List<QFilter> projectFilters = qFilters.stream().filter(filter -> filter != null && StringUtils.equals("project.id", filter.getProperty())).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(projectFilters)) {
            return;
        }

        Object projectId = projectFilters.get(0).getValue();
        DynamicObject configDyn = ProjectTreeUtil.getProjectBenchConfig(projectId);
        if (configDyn == null) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护工作台配置方案。", "SingleProjectBenchTplPlugin_4",
                    "mmc-pmts-formplugin", new Object[0]));
            return;
        }

        // clientCallBack parses this id for the projecttreerefresh step, so it must be stored
        // before that callback is added below.
        this.getView().getPageCache().put("workconfigid", configDyn.getPkValue().toString());
        // Fills the openPage cache entry that clientCallBack passes to the tree build context.
        this.cacheOpenPage(configDyn);

        SingleProjectBenchUtil.asynOpenProjectPage(this.getView(), (Long) projectId);

        // The tree is built in clientCallBack after the client answers, not inside setFilter.
        this.getView().addClientCallBack("projecttreerefresh");
        this.getView().sendFormAction(this.getView());
    }

    /**
     * Two callbacks are handled: the reopen request from closedCallBack forces the plan revenue
     * tab to reload, and projecttreerefresh rebuilds the tree for the project currently in the
     * list filter.
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        super.clientCallBack(e);
        if (StringUtils.equals(CB_REOPEN_AFTER_DELETE, e.getName())) {
            handlePlanRevenueTab(true);
        } else if (StringUtils.equals("projecttreerefresh", e.getName())) {
            BillList billList = this.getControl("billlistap");
            // Re-reads the filters from the list control, because the setFilter event that
            // triggered this callback is no longer available.
            List<QFilter> qFilters = billList.getClientQueryFilterParameter().getQFilters();

            List<QFilter> projectFilters = qFilters.stream().filter(filter -> filter != null && StringUtils.equals("project.id", filter.getProperty())).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(projectFilters)) {
                return;
            }

            Object projectId = projectFilters.get(0).getValue();

            String preProjectIdStr = SingleProjectBenchUtil.getPreProjectIdStr(getPageCache());
            // A blank previous id also counts as a change, so the first load of a project shows
            // the publish notice or takes the lock; reloading the same project does neither.
            boolean projectIsChange = !StringUtils.equals(preProjectIdStr, projectId.toString());
            // Releases the lock held on the previously shown project before the new one is
            // handled; nothing is unlocked on the first load, since there is no previous id.
            if (StringUtils.isNotBlank(preProjectIdStr) && projectIsChange) {
                SingleProjectBenchLockUtils.unLockProject(this.getView().getPageId(), Long.parseLong(preProjectIdStr));
            }

            DynamicObject publishVersionDyn = SingleProjectBenchUtil.queryPublishVersion(projectId);
            ProjectTreeBuildContext context = new ProjectTreeBuildContext();

            GanttDataSourceModel sourceModel = null;
            // A published project is read from the release-version data source and marked as
            // publish; a draft project is locked for this page and read from the task Gantt
            // source.
            if (publishVersionDyn != null) {

                if (projectIsChange) {
                    this.getView().showTipNotification(ResManager.loadKDString("当前项目计划已发布，不支持修改。若需修改，请进入项目计划进度预排进行修改处理。",
                            "SingleProjectBenchTplPlugin_0", "mmc-pmts-formplugin", new Object[0]));
                }

                // Records which published version is shown; the draft branch removes the key, so
                // it only exists while a published project is loaded.
                this.getPageCache().put("publishVersionId", publishVersionDyn.getString("id"));

                sourceModel = (GanttDataSourceModel) GanttBigObjectCache.get(this.getView().getPageId(), "pmts_task_release_version");
                context.setIsPublish(Boolean.TRUE);
            } else {

                if (projectIsChange) {
                    SingleProjectBenchLockUtils.lockProject(getView(), (Long) projectId);
                }

                this.getPageCache().remove("publishVersionId");

                sourceModel = (GanttDataSourceModel) GanttBigObjectCache.get(this.getView().getPageId(), "pmts_task_gantt");
                context.setIsPublish(Boolean.FALSE);
            }
            // A null model means cacheDataSourceModel found no active mapping for that entity
            // number; the message names one of two localized pages, chosen by the publish state,
            // and the tree is not rebuilt.
            if (sourceModel == null) {
                String pageName = context.getIsPublish() ? ResManager.loadKDString("项目进度任务发布版本", "SingleProjectBenchTplPlugin_2", "mmc-pmts-formplugin",
                        new Object[0]) : ResManager.loadKDString("项目计划进度预排", "SingleProjectBenchTplPlugin_1",
                        "mmc-pmts-formplugin", new Object[0]);
                this.getView().showTipNotification(ResManager.loadKDString("请先维护“%s”页面的数据源。", "SingleProjectBenchTplPlugin_3",
                        "mmc-pmts-formplugin", new Object[]{pageName}));
                return;
            }

            // Disables the addwbs and addtask buttons for published projects and records or clears
            // the ISPUBLISH flag.
            this.setPageEnable(context.getIsPublish());

            String workcConfigId = this.getView().getPageCache().get("workconfigid");
            // Depends on doQuery having stored workconfigid during setFilter; a missing entry
            // would make parseLong throw.
            DynamicObject configDyn = ProjectTreeUtil.loadProjectBenchConfig(Long.parseLong(workcConfigId));
            List<String> patchRelation = ProjectTreeUtil.getPatchRelation(configDyn, sourceModel);

            context.setPageId(this.getView().getPageId());
            context.setConfigDyn(configDyn);
            context.setGanttSourceModel(sourceModel);
            context.setPatchRelation(patchRelation);
            // Reads the entity-to-layout map written by cacheOpenPage for this page.
            context.setEntityOpenPageMap((Map<String, String>) GanttBigObjectCache.get(this.getView().getPageId(), "openPage"));
            // The unfiltered client filters, including project.id, are passed along for the tree
            // build.
            context.setqFilters(qFilters);

            ProjectTreeDataBuildHelper.sendProjectTreeData(this.getView(), context);
        }
    }

    private void setPageEnable(Boolean isPublish) {
        // Unboxes isPublish, so a null value would throw; callers pass the Boolean set on the
        // build context.
        if (isPublish) {
            this.getPageCache().put(ISPUBLISH, isPublish.toString());
        } else {
            this.getPageCache().remove(ISPUBLISH);
        }

        this.getView().setEnable(Boolean.valueOf(!isPublish), new String[]{"addwbs", "addtask"});
    }

    /**
     * Maps each configured entity number to the number of its tab layout; entries without a layout
     * are skipped, and a repeated entity keeps the last layout.
     */
    private void cacheOpenPage(DynamicObject configDyn) {
        // 缓存实体的打开页设计
        Map<String, String> entityOpenPageMap = new HashMap<>(16);
        DynamicObjectCollection entryColl = configDyn.getDynamicObjectCollection("configentry");
        for (DynamicObject dynamicObject : entryColl) {
            DynamicObject tabLayoutDyn = dynamicObject.getDynamicObject("tablelayout");
            if (tabLayoutDyn != null) {
                DynamicObject entityDyn = dynamicObject.getDynamicObject("confentity");
                String number = entityDyn.getString("number");
                entityOpenPageMap.put(number, tabLayoutDyn.getString("number"));
            }
        }

        GanttBigObjectCache.put(this.getView().getPageId(), "openPage", entityOpenPageMap);
    }

    /**
     * Resolves the action class for a tree event in two steps: first a page-cache entry named
     * after the event alone, then one named entityKey_eventName taken from the row JSON. For row
     * entity pmts_wbs and event name E the second key is pmts_wbs_E. Events from other controls
     * are ignored.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String ctlkey = e.getKey();
        if (StringUtils.equals(ctlkey, CTRKEY)) {
            String eventName = e.getEventName();
            String classPath = getPageCache().get(eventName);
            if (StringUtils.isBlank(classPath)) {
                try {
                    // Arguments that are not a row model are only logged; the blank check below
                    // then ends the event.
                    ProjectTreeRowModel rowModel = SerializationUtils.fromJsonString(e.getEventArgs(), ProjectTreeRowModel.class);
                    String entityKey = rowModel.getEntityKey();
                    classPath = getPageCache().get(entityKey.concat("_").concat(eventName));
                } catch (Exception exception) {
                    logger.error("获取行对象失败：", exception);
                }

                if (StringUtils.isBlank(classPath)) {
                    logger.info(String.format("未找到实现类, eventName:%s", eventName));
                    return;
                }
            }

            executeOp(classPath, eventName, e.getEventArgs());
        }
    }

    /**
     * For the workbench_continue_close box, Yes replays the stored click; any other result,
     * including No, sends the tree back to the node being edited.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        final String callBackId = messageBoxClosedEvent.getCallBackId();
        if ("workbench_continue_close".equals(callBackId)) {
            MessageBoxResult result = messageBoxClosedEvent.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                this.continueExitCurPage();
            } else {
                this.returnEditPage();
            }
        }
    }

    /**
     * Tells the tree control to select the node id held in cur_nodeid again; nothing is sent when
     * no node id is cached.
     */
    private void returnEditPage() {
        String curNodeId = this.getView().getPageCache().get("cur_nodeid");
        if (StringUtils.isNotBlank(curNodeId)) {
            Map<String, Object> treeResultModel = new HashMap<>(4);
            Map<String, Object> resultData = new HashMap<>(1);
            resultData.put("id", curNodeId);

            treeResultModel.put("data", resultData);
            treeResultModel.put("success", true);
            treeResultModel.put("methodName", "updateDetailId");
            // The current time makes each payload differ, even when the node id is the same as
            // last time.
            treeResultModel.put("time_tag", System.currentTimeMillis());
            CustomControl control = getControl(CTRKEY);
            control.setData(treeResultModel);
        }
    }

    /**
     * Replays the click stashed in CustomEventArgs through SingleClickAction. The entry is removed
     * before use, so a second confirmation cannot replay it again.
     */
    private void continueExitCurPage() {
        String eventArgs = this.getView().getPageCache().get("CustomEventArgs");
        this.getView().getPageCache().remove("CustomEventArgs");
        if (StringUtils.isNotBlank(eventArgs)) {
            // Marks the flex_change area as unchanged before replaying the click.
            SingleProjectBenchUtil.setNotChangedByPageId(getView(), "flex_change");
            executeOp("kd.pmc.pmts.formplugin.workbench.action.SingleClickAction", "singleClick", eventArgs);
        }
    }

    /**
     * Creates the named class by reflection and runs it with the view, this plugin, the event name
     * and the raw arguments; a class that does not implement ProjectTreeActionInterface is created
     * and then dropped without running.
     */
    private void executeOp(String classPath, String eventName, String eventArgs) {
        Object classInstance = TypesContainer.createInstance(classPath);
        if (classInstance instanceof ProjectTreeActionInterface) {
            ProjectTreeActionParam param = new ProjectTreeActionParam(this.getView(), this, eventName, eventArgs);
            ProjectTreeActionInterface instance = (ProjectTreeActionInterface)classInstance;
            instance.execute(param);
        }
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {

        String tabKey = tabSelectEvent.getTabKey();
        doRptTabSelected(tabKey);
    }

    /**
     * Each report tab opens its report into the container with the same key. The two parent
     * analysis tabs switch to their summary child tab and load it through a recursive call.
     */
    private void doRptTabSelected(String tabKey) {
        switch (tabKey) {
            case "tab_change":
                SingleProjectBenchUtil.showChangeTabInfo(getView());
                break;
            case "tab_projproduct":
                handleProjProductTab(tabKey);
                break;
            case "tab_projoutproduct":
                handleProjOutProductTab(tabKey);
                break;
            case "tab_projsale": //销售利润分析
                String projSaleSumPageId = getCacheTabPageId("tab_projsalesum");
                // checkTabFirstOpen also removes the first-open flag, so it is read once per
                // selection.
                Boolean isFirstOpen = checkTabFirstOpen("tab_projsale");
                // Redirects on a first open, or when the summary report was never opened; e.g. a
                // later selection after the summary's page id was cached does nothing.
                if (!isFirstOpen) {
                    if (!StringUtils.isEmpty(projSaleSumPageId)) {
                        break;
                    }
                }
                SingleProjectBenchUtil.changeViewTab(getView(), "tabap2", "tab_projsalesum");
                // The recursive call loads the child tab, since it is unclear from this code alone
                // whether changeViewTab fires tabSelected again.
                doRptTabSelected("tab_projsalesum");
                break;
            case "tab_projsalesum":
                handleProjSaleSum(tabKey);
                break;
            case "tab_projfulacct":
                handleProjFulAcct(tabKey);
                break;
            case "tab_projorserexec":
                handleProjSerExec(tabKey);
                break;
            case "tab_projsumcontract": //采购利润分析
                String projContSumPageId = getCacheTabPageId("tab_projcontractsum");
                Boolean isFirstOpenPur = checkTabFirstOpen("tab_projsumcontract");
                if (!isFirstOpenPur) {
                    if (!StringUtils.isEmpty(projContSumPageId)) {
                        break;
                    }
                }
                SingleProjectBenchUtil.changeViewTab(getView(), "tabap1", "tab_projcontractsum");
                doRptTabSelected("tab_projcontractsum");
                break;
            case "tab_projcontractsum":
                handleProjContractSum(tabKey);
                break;
            case "tab_projfuldetail":
                handleProjFulDetail(tabKey);
                break;
            case "tab_projorderexec":
                handleProjOrderExec(tabKey);
                break;
            // Goes through the non-forced path, so an already open plan revenue view for the same
            // project is kept as it is.
            case "tab_planrevenue":
                handlePlanRevenueTab();
                break;
            default:
                // Unlisted tab keys are only logged; a null key would make the switch throw a
                // NullPointerException.
                logger.warn("Unknown tab key: " + tabKey);
                break;
        }
    }

    /**
     * 检查是否首次打开页签
     */
    private Boolean checkTabFirstOpen(String parentTab) {
        // Returns true only when the stored value is exactly TRUE; a missing entry or any other
        // value gives false, and the entry is cleared either way.
        String tabCacheKey = SingleProjectBenchUtil.getFirstOpenTabCacheKey(parentTab);
        String firstOpen = getView().getPageCache().get(tabCacheKey);

        //使用后 从pageCache移除
        getView().getPageCache().remove(tabCacheKey);
        return "TRUE".equals(firstOpen);
    }

    /**
     * 合同利润分析 采购执行明细
     *
     * @param tabKey tabKey
     */
    private void handleProjFulDetail(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("pmts_purexecutedetailed");
        showReportView("pmts_purexecutedetailed", tabKey, customParams, null);
    }

    /**
     * 销售利润分析  销售执行明细
     *
     * @param tabKey tabKey
     */
    private void handleProjFulAcct(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("pmts_salexecutedetailed");
        showReportView("pmts_salexecutedetailed", tabKey, customParams, null);
    }

    /**
     * 采购订单执行分析
     *
     * @param tabKey tabKey
     */
    private void handleProjOrderExec(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("pmts_purorderbillrpt_new");
        showReportView("pmts_purorderbillrpt_new", tabKey, customParams, null);
    }

    /**
     * 采购合同汇总分析
     *
     * @param tabKey tabKey
     */
    private void handleProjContractSum(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("pmts_pursynthesisrpt");
        showReportView("pmts_pursynthesisrpt", tabKey, customParams, null);
    }

    /**
     * 销售订单执行情况跟踪
     */
    private void handleProjSerExec(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("pmts_salorderbillrpt");
        showReportView("pmts_salorderbillrpt", tabKey, customParams, null);
    }

    /**
     * 销售合同汇总分析
     */
    private void handleProjSaleSum(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("pmts_salsynthesisrpt");
        showReportView("pmts_salsynthesisrpt", tabKey, customParams, null);
    }

    /**
     * 外购件利润分析报表
     *
     * @param tabKey tabKey
     */
    private void handleProjOutProductTab(String tabKey) {
        Map<String, Object> customParams = prepareCommonParams("om_mftorder");
        // Adds the order execute detail search plugin before showReportView appends the common
        // auto-query plugin.
        List<String> plugins = new ArrayList<String>() {{
            add("kd.bd.mpdm.report.tpl.OrderExecuteDetailSearchFormPlugin");
        }};
        showReportView("mpdm_projorderdetail_tpl", tabKey, customParams, plugins);
    }

    /**
     * 自制件利润分析报表
     */
    private void handleProjProductTab(String tabKey) {
        List<String> plugins = new ArrayList<String>() {{
            add("kd.bd.mpdm.report.tpl.OrderExecuteDetailSearchFormPlugin");
        }};
        Map<String, Object> customParams = prepareCommonParams("pom_mftorder");
        showReportView("mpdm_projorderdetail_tpl", tabKey, customParams, plugins);
    }

    /**
     * Opens the report inside the container named by the tab key. Custom plugins come first, then
     * ReportAutoQueryCommonPlugin is always added, and every prepared parameter is copied as a
     * custom parameter. It then records a page id for the tab, which the parent tab cases use to
     * tell whether the report was already opened.
     */
    private void showReportView(String reportNumber, String tabFlexName,
                                Map<String, Object> customParam, List<String> plugins) {
        ReportShowParameter reportShowParameter = new ReportShowParameter();
        reportShowParameter.setFormId(reportNumber);
        reportShowParameter.getOpenStyle().setShowType(ShowType.InContainer);
        reportShowParameter.getOpenStyle().setTargetKey(tabFlexName);

        // A null plugin list is allowed; only the common plugin is then added.
        if (!CollectionUtils.isEmpty(plugins)) {
            for (String plugin : plugins) {
                reportShowParameter.addCustPlugin(plugin);
            }
        }
        reportShowParameter.addCustPlugin("kd.bd.mpdm.formplugin.report.ReportAutoQueryCommonPlugin");
        for (Map.Entry<String, Object> entry : customParam.entrySet()) {
            reportShowParameter.setCustomParam(entry.getKey(), entry.getValue());
        }
        cacheTabPageId(tabFlexName, reportShowParameter);

        this.getView().showForm(reportShowParameter);
    }
    /**
     * E.g. tab_projsalesum gives the cache key tab_projsalesum_pageId.
     */
    private String getPageIdCacheKey(String tabFlexName){
        return tabFlexName + "_" + "pageId";
    }

    private void cacheTabPageId(String tabFlexName, FormShowParameter showParameter) {
        // The cached value is the tab key joined to this view's page id, e.g. tab_projsalesum_
        // plus the page id; getCacheTabPageId only tests whether it exists.
        String pageId = tabFlexName + "_" + getView().getPageId();
        getPageCache().put(getPageIdCacheKey(tabFlexName), pageId);
    }

    private String getCacheTabPageId(String tabFlexName) {
        return getPageCache().get(getPageIdCacheKey(tabFlexName));
    }

    /**
     * 准备传递到报表页面的参数
     * @param order 不同报表的标识
     */
    private Map<String, Object> prepareCommonParams(String order) {
        // 准备查询参数
        Map<String, Object> customParams = new HashMap<>();
        // These entries are written elsewhere; when cache_project is blank, no date or project
        // parameters are set and the WBS branch below only uses selectDataId.
        String selectEntity = getView().getPageCache().get("selectEntity");
        String selectDataIdStr = getView().getPageCache().get("selectDataId");
        String cacheProjectIdStr = getView().getPageCache().get("cache_project");
        if (StringUtils.isNotBlank(cacheProjectIdStr)) {
            Long projectId = Long.parseLong(cacheProjectIdStr);
            // queryOne is expected to find the cached project; the dates are formatted by
            // SingleProjectBenchUtil before being passed on.
            DynamicObject projectObj = QueryServiceHelper.queryOne("pmpd_project",
                    "id,number,expstartdate,expfinshdate",
                    new QFilter[]{new QFilter("id", "=", projectId)});
            Date startDate = projectObj.getDate("expstartdate");
            Date endDate = projectObj.getDate("expfinshdate");
            customParams.put("query_startDate", SingleProjectBenchUtil.formatDate(startDate));
            customParams.put("query_endDate", SingleProjectBenchUtil.formatDate(endDate));
            customParams.put("query_projectid", cacheProjectIdStr);
        }

        // A selected WBS narrows the report to that WBS and its organisations; otherwise every WBS
        // of the cached project is scanned to pick organisations, and query_wbs stays null.
        if ("pmts_wbs".equals(selectEntity)) {
            if (StringUtils.isNotBlank(selectDataIdStr)) {
                Long wbsId = Long.parseLong(selectDataIdStr);
                DynamicObject wbsEntity = QueryServiceHelper.queryOne("pmts_wbs", "id,productorg,saleorg,purchaseorg",
                        new QFilter[]{new QFilter("id", "=", wbsId)});
                Long productorg = wbsEntity.getLong("productorg");
                // Zero ids are skipped, so a WBS without a production organisation leaves
                // query_productorg unset rather than passing 0.
                if (productorg != null && !productorg.equals(0L)){
                    customParams.put("query_productorg", String.valueOf(productorg));
                }
                Long saleorg = wbsEntity.getLong("saleorg");
                if (saleorg != null && !saleorg.equals(0L)){
                    customParams.put("query_saleorg", String.valueOf(saleorg));
                }
                Long purchaseorg = wbsEntity.getLong("purchaseorg");
                if (purchaseorg != null && !purchaseorg.equals(0L)){
                    customParams.put("query_purchaseorg", String.valueOf(purchaseorg));
                }
                // Passes a one-element JSON array holding the initial-version WBS id instead of
                // the selected id.
                customParams.put("query_wbs", SerializationUtils.toJsonString(Collections.singleton(getInitVersionWBSId(wbsId))));
            }
        }
        else {
            if (StringUtils.isNotBlank(cacheProjectIdStr)) {
                // Reads all WBS rows whose projectnum equals the cached project; the DataSet is
                // closed in the finally block even if a row read throws.
                DataSet ds = QueryServiceHelper.queryDataSet(algokey, "pmts_wbs", "id,projectnum,productorg,saleorg",
                        new QFilter[]{new QFilter("projectnum", "=", Long.parseLong(cacheProjectIdStr))}, null);
                try {
                    Set<Long> wbsIds= new HashSet<>(2);
                    Set<Long> productOrgs = new HashSet<>(2);
                    Set<Long> saleOrgs = new HashSet<>(2);
                    for (Row row : ds) {
                        wbsIds.add(row.getLong("id"));
                        Long productorg = row.getLong("productorg");
                        // Unboxes the value, so a null organisation would throw; only non-zero ids
                        // are collected.
                        if (productorg != 0){
                            productOrgs.add(productorg);
                        }
                        Long saleorg = row.getLong("saleorg");
                        if (saleorg != 0){
                            saleOrgs.add(saleorg);
                        }
                    }
                    customParams.put("query_wbs",null);
                    if(productOrgs.size()>0){
                        // HashSet iteration order is unspecified, so when the project's WBS rows
                        // carry several distinct organisations, which one is passed is not set by
                        // row order.
                        Long productOrgId = productOrgs.iterator().next();
                        if (productOrgId != null && !productOrgId.equals(0L)){
                            customParams.put("query_productorg", String.valueOf(productOrgId));
                        }
                    }
                    if(saleOrgs.size()>0){
                        Long saleOrgId = saleOrgs.iterator().next();
                        if (saleOrgId != null && !saleOrgId.equals(0L)){
                            customParams.put("query_saleorg", String.valueOf(saleOrgId));
                        }
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }
            }
        }
        // Every parameter map carries the report marker passed in, e.g. pmts_salsynthesisrpt for
        // the sales contract summary.
        customParams.put("order", order);
        return customParams;
    }

    /**
     * Returns initid when it is non-zero, else the given id. E.g. WBS 200 with initid 100 gives
     * 100; with initid 0, or when no row is found, it gives 200.
     */
    private Long getInitVersionWBSId(Long wbsId) {
        DynamicObject wbsObj = QueryServiceHelper.queryOne("pmts_wbs", "id,initid",
                new QFilter[]{new QFilter("id", "=", wbsId)});
        if (wbsObj != null) {
            Long initId = wbsObj.getLong("initid");
            if (initId != 0L) {
                return initId;
            }
        }
        return wbsId;
    }

    /**
     * 处理计划收入页签（每个项目绑定一个计划收入单，新增/编辑统一）
     */
    private void handlePlanRevenueTab() {
        handlePlanRevenueTab(false);
    }

    /**
     * Opens the plan revenue bill of the cached project in the tab_planrevenue container. It edits
     * the project's existing bill or creates one with the project id and lockProject flag. Unless
     * forceReopen is set, a live view for the same project is left untouched.
     */
    private void handlePlanRevenueTab(boolean forceReopen) {
        String projectIdStr = getView().getPageCache().get("cache_project");
        logger.info("[PlanRevenueTab] 入口 | projectIdStr={}, pageId={}",
                projectIdStr, getView().getPageId());

        // 未选择项目时，提示用户
        if (StringUtils.isBlank(projectIdStr)) {
            logger.warn("[PlanRevenueTab] CACHE_PROJECT 为空，无法加载计划收入页签");
            getView().showTipNotification(ResManager.loadKDString("请先选择一个项目",
                    "SingleProjectBenchTplPlugin_5", "mmc-pmts-formplugin", new Object[0]));
            return;
        }

        IPageCache cache = getPageCache();
        String tabKey = "tab_planrevenue";
        // The page id includes the project id, so each project opened in this workbench gets its
        // own child page, e.g. tab_planrevenue_42_ followed by this view's page id.
        String pageId = tabKey + "_" + projectIdStr + "_" + getView().getPageId();

        // 检查 view 是否真实存在（而不是只看 pageCache）
        boolean viewExists = SessionManager.getCurrent().getView(pageId) != null;

        // 非强制刷新时，如果 view 已存在，直接返回
        if (!forceReopen && viewExists) {
            return;
        }

        // 查询该项目绑定的计划收入单
        long projectId = Long.parseLong(projectIdStr);
        QFilter filter = new QFilter("projectid", "=", projectId);
        DynamicObjectCollection results = QueryServiceHelper.query("pmts_planrevenue", "id", new QFilter[]{filter});

        boolean hasBill = results != null && results.size() > 0;
        // Only the first matching bill is used; 0 marks that no bill exists.
        long billId = hasBill ? results.get(0).getLong("id") : 0L;

        // 清除页面级别的 bos_open_done 标记
        IPageCache formPageCache = SessionManager.getCurrent().getPageCache(pageId);
        if (formPageCache != null) {
            formPageCache.remove("bos_open_done");
        }

        // view 不存在或 forceReopen 时，打开表单
        BillShowParameter showParam = new BillShowParameter();
        showParam.setFormId("pmts_planrevenue");
        showParam.getOpenStyle().setShowType(ShowType.InContainer);
        showParam.getOpenStyle().setTargetKey(tabKey);
        showParam.setPageId(pageId);
        // closedCallBack reacts to this action id when the child form closes.
        showParam.setCloseCallBack(new CloseCallBack(this, "planrevenue_deleted"));
        cache.put(PLAN_REVENUE_TAB_PAGEID, pageId);
        if (hasBill) {
            showParam.setPkId(Long.valueOf(billId));
            showParam.setStatus(OperationStatus.EDIT);
            cache.put(PLAN_REVENUE_CACHED_BILL_ID, String.valueOf(billId));
        } else {
            showParam.setStatus(OperationStatus.ADDNEW);
            showParam.getCustomParams().put("projectid", projectIdStr);
            showParam.getCustomParams().put("lockProject", "true");
            // An empty string marks that the open bill is new and has no id yet.
            cache.put(PLAN_REVENUE_CACHED_BILL_ID, "");
        }

        logger.info("[PlanRevenueTab] showForm | targetKey={}, pageId={}, status={}, viewExists={}",
                tabKey, showParam.getPageId(), showParam.getStatus(), viewExists);
        getView().showForm(showParam);
        // Written after showForm, so it records the project whose bill was last opened.
        cache.put(PLAN_REVENUE_LOADED_PROJECT_ID, projectIdStr);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if ("planrevenue_deleted".equals(event.getActionId())) {
            // 单据已删除，同步清除所有 pageCache 引用，然后刷新以恢复空视图
            IPageCache cache = getPageCache();
            cache.put(PLAN_REVENUE_CACHED_BILL_ID, "");
            cache.put(PLAN_REVENUE_TAB_PAGEID, "");
            cache.put(PLAN_REVENUE_LOADED_PROJECT_ID, "");
            getView().addClientCallBack(CB_REOPEN_AFTER_DELETE);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        final IFormView parentView = this.getView().getParentView();
        parentView.close();
        this.getView().sendFormAction(this.getView().getParentView());
    }
}
