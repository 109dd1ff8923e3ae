/*
 * Builds the project-structure tree for a workbench page's custom control and later refreshes it
 * in part. buildProjectTree reads the field configuration into tree and column headers, then calls
 * buildRowModelList. That method queries each entity in patchRelation from root to leaf, limits
 * each child entity to the ids of its parent level, links rows to parents into components and
 * flattens them depth-first into row models. The models and the context are written to
 * GanttBigObjectCache. partRefresh and openReturnData depend on those cached values: they rebuild
 * the rows, diff them against the cached list and send only the changed row ranges to the control.
 */
package kd.pmc.pmts.formplugin.workbench.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bd.mpdm.common.utils.MMCCommonThreadPoolUtil;
import kd.bos.algo.DataSet;
import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IFormView;
import kd.bos.form.container.Tab;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.bos.util.CollectionUtils;
import kd.pmc.pmts.business.helper.workbench.BuildFilterImpl;
import kd.pmc.pmts.business.helper.workbench.BuildFilterInterface;
import kd.pmc.pmts.common.consts.workbench.SingleProjectWorkBenchConst;
import kd.pmc.pmts.common.model.workbench.ProjectTreeBuildContext;
import kd.pmc.pmts.common.model.workbench.ProjectTreeHeaderModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeMenuModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeResultModel;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowCompent;
import kd.pmc.pmts.common.model.workbench.ProjectTreeRowModel;
import kd.pmc.pmts.common.util.workbench.ProjectTreeUtil;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

/**
 * @Description 树构建帮助类
 */
public class ProjectTreeDataBuildHelper {

    /**
     * Used only for the timing logs that measure context setup, the data queries, the menu queries
     * and component building.
     */
    private static Log logger=LogFactory.getLog(ProjectTreeDataBuildHelper.class);

    /**
     * Maps each entity whose rows can have a parent row of the same entity to the field that holds
     * that parent id. Entities found here are sorted parents-first, and their own parent is tried
     * before the upper-level fields.
     */
    private static final Map<String, String> existTreeEntityMap = new HashMap<>();
    /**
     * Key of the custom control that receives both the full tree and the row updates.
     */
    private static final String CTRKEY="custom_projecttree";

    static {
        // Work-breakdown rows nest under other work-breakdown rows through their "parent" field.
        existTreeEntityMap.put("pmts_wbs","parent");
    }


    /**
     * Entry point for a full redraw. It tags the context with a fresh request id, builds the whole
     * tree, pushes it to the control and then clears the page's tree cache through
     * ProjectTreeUtil.
     */
    public static void sendProjectTreeData(IFormView view, ProjectTreeBuildContext context){
        //绑定请求id
        String requestId = UUID.randomUUID().getMostSignificantBits()+"&";
        // The id is the signed high 64 bits of a random UUID followed by "&". partRefresh later
        // puts it in front of a selected data id to form detailId.
        context.setRequestId(requestId);
        //构建项目树
        ProjectTreeResultModel resultModel = buildProjectTree(context);
        // The control receives the whole result model, and its method name "init" marks this as a
        // full load rather than a row update.
        CustomControl customCtr = view.getControl(CTRKEY);
        customCtr.setData(resultModel);
        //清空缓存数据
        ProjectTreeUtil.removeCache(view);

    }
    /**
     * 构建项目树模型
     */
    public static ProjectTreeResultModel buildProjectTree(ProjectTreeBuildContext context){
        // The order of steps matters: field configuration, then context.setConfigInfo, then the
        // filter extension, then the row query. The row query reads the icon, field, sort, filter
        // and menu maps that the earlier steps fill on the context.
        ProjectTreeResultModel resultModel = new ProjectTreeResultModel();
        ProjectTreeModel projectTreeModel = new ProjectTreeModel();
        resultModel.setData(projectTreeModel);
        // "init" tells the control to replace its contents, while partRefresh sends "updateRows"
        // instead.
        resultModel.setMethodName("init");
        //获取字段配置
        DynamicObject fieldConfigDyn = context.getConfigDyn().getDynamicObject("fieldconfig");
        // The fieldconfig reference on the workbench configuration is reloaded as a full bill, so
        // its fielddefentry rows are available.
        fieldConfigDyn= BusinessDataServiceHelper.loadSingle(fieldConfigDyn.getPkValue(),"pmts_wkbenchfield_def");
        //字段子分录
        DynamicObjectCollection fieldColl = fieldConfigDyn.getDynamicObjectCollection("fielddefentry");
        //树分录
        List<DynamicObject> treeNameList = fieldColl.stream().filter(x->x.getBoolean("isprojstruct")).collect(Collectors.toList());
        //设置树名称
        String treeName=ResManager.loadKDString("项目结构", "ProjectTreeDataBuildHelper_0", "mmc-pmts-formplugin", new Object[0]);
        // These defaults are kept unless exactly one entry is flagged as the project-structure
        // column. With zero or two such entries, the tree keeps this caption, a width of 250 and
        // an empty name key.
        int treeWidth=250;
        String treeNameKey = "";
        if(CollectionUtils.isNotEmpty(treeNameList) && treeNameList.size()==1){
            treeName=treeNameList.get(0).getString("fieldname");
            treeWidth=treeNameList.get(0).getInt("colwidth");
            treeNameKey=treeNameList.get(0).getString("fieldindentif");
        }
        // The width set here is replaced by the widest row's text width once at least one row has
        // been built.
        projectTreeModel.getConfigMap().put("treeName",treeName);
        projectTreeModel.getConfigMap().put("treeWidth",treeWidth);
        context.setTreeNameKey(treeNameKey);
        //过滤出列分录
        List<DynamicObject> colDynList = fieldColl.stream().filter(x->!x.getBoolean("isprojstruct")).collect(Collectors.toList());
        // Every entry that is not the tree column becomes a data column, and its position in this
        // list becomes the header's colIndex.
        context.setColDynList(colDynList);

        // context.setConfigInfo fills the per-entity maps used below and by buildRowModelList, so
        // it must come after setColDynList and setTreeNameKey.
        long startTime = System.currentTimeMillis();
        //设置配置信息
        context.setConfigInfo();
        logger.info("contextbuild:" + (System.currentTimeMillis() - startTime));
        // The icon map is read after setConfigInfo, because that call is what fills it on the
        // context.
        projectTreeModel.setIconMap(context.getEntityIconMap());
        //构建数据表头信息
        List<ProjectTreeHeaderModel> headers = new ArrayList<>(colDynList.size());
        //创建表头模型
        for(int i=0;i<colDynList.size();i++){
            DynamicObject dynamicObject = colDynList.get(i);
            ProjectTreeHeaderModel headerModel = new ProjectTreeHeaderModel();
            headerModel.setColIndex(i);
            headerModel.setId(dynamicObject.getString("id"));
            headerModel.setColWidth(dynamicObject.getInt("colwidth"));
            headerModel.setColName(dynamicObject.getString("fieldindentif"));
            headerModel.setColCaption(dynamicObject.getString("fieldname"));
            headers.add(headerModel);
        }
        // Header i matches colDynList.get(i), so the column order on screen follows the order of
        // the configuration entries.
        projectTreeModel.setHeaders(headers);
        //全局过滤条件
        List<QFilter> qFilterList = context.getqFilters();

        // This map and qFilterList are handed to the filter extension. buildRowModelList later
        // reads the per-entity filters back from the context, so the extension must run first.
        Map<String, List<QFilter>> entityFilterMap = context.getEntityFilterMap();

        //处理扩展
        PluginProxy<BuildFilterInterface> pluginProxy = PluginProxy.create(new BuildFilterImpl(),
                BuildFilterInterface.class,"MMC_PMTS_PROJECTTREE_FILTER_EXT",null);
        // Runs BuildFilterImpl and any plugin registered under the MMC_PMTS_PROJECTTREE_FILTER_EXT
        // extension point. These can add filters built from page data to the entity filter map and
        // to the global filter list.
        pluginProxy.callAfter(e -> {
            e.buildEntityFilterByPageData(entityFilterMap,qFilterList);
            return null;
        });

        //构建项目树结构
        List<ProjectTreeRowModel> allModelList = buildRowModelList(context);
        // The row list is already flattened in depth-first order: every parent comes directly
        // before its subtree.
        projectTreeModel.setList(allModelList);

        //设置树宽度
        if(CollectionUtils.isNotEmpty(allModelList)){
            // Finds the row with the largest text width by comparing getTextWidth values. The
            // orElseGet fallback cannot run, because the list was checked as non-empty.
            ProjectTreeRowModel rowModel = allModelList.stream()
                    .max((x1, x2) -> x1.getTextWidth().compareTo(x2.getTextWidth())).orElseGet(()-> {return new ProjectTreeRowModel();} );
            projectTreeModel.getConfigMap().put("treeWidth",rowModel.getTextWidth());
        }

        // The cache writes run on the shared pool under the current request and operation context.
        // The method returns without waiting for them, so the cached values can appear after the
        // control already has its data.
        ThreadExecutorService threadExecutorService = MMCCommonThreadPoolUtil.getThreadExecutorService();
        threadExecutorService.execute(() -> {GanttBigObjectCache.put(context.getPageId(), "projectTreeModel", projectTreeModel);
                                             GanttBigObjectCache.put(context.getPageId(), "context", context);},
                MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());
        return resultModel;
    }

    /**
     * 构建Model数据
     * @param context
     * @return
     */
    public static List<ProjectTreeRowModel> buildRowModelList(ProjectTreeBuildContext context){
        // patchRelation lists entity keys from leaf to root, so its last element is the root
        // entity. Rows are queried from the root down, so each level can be filtered by the ids
        // found one level up. A child row whose parent was not loaded is dropped from the tree.
        List<ProjectTreeRowModel> allModelList = new ArrayList<>(10);
        // Entity keys are handled as they stand. Only the project, work-breakdown, task and
        // material-requirement keys get parent-id filters built here.
        List<String> patchRelation = context.getPatchRelation();
        //所有数据 Map【实体,数据列表】
        Map<String, List<DynamicObject>> entityMap = new HashMap<>(patchRelation.size());
        //初始化ID到ID的映射
        Map<Long,Long> initIdToIdMap = new HashMap<>(16);
        //实体到下级实体过滤用ID的映射
        Map<String, List<Long>> entityToFilterIdMap = new HashMap<>(16);
        //实体到数据ID集合的映射
        Map<String, Set<Long>> entityToIdMap = new HashMap<>(16);

        // Each map is filled for one level before the next level reads from it. This is why the
        // loop runs from the end of patchRelation toward its start.
        long startTime = System.currentTimeMillis();
        //倒序 从根级到子级取数据
        for(int i =patchRelation.size()-1;i>=0;i--){
            String entityKey = patchRelation.get(i);
            // A missing entry means no configured filter, not an empty result. The rows are then
            // limited only by the parent ids added below.
            List<QFilter> filterList = context.getEntityFilterMap().getOrDefault(entityKey, new ArrayList<>());
            //实际过滤的条件
            List<QFilter> realFilterList = new ArrayList<>();
            realFilterList.addAll(filterList);
            // A parent filter is added only when the parent entity was queried earlier in this
            // loop. If it was not, the child entity is queried unfiltered by parent.
            if(StringUtils.equals("pmts_wbs",entityKey)){
                List<Long> idList = entityToFilterIdMap.get("pmpd_project");
                if(idList!=null){
                    realFilterList.add(new QFilter("projectnum","in",idList));
                }
            }
            else if(StringUtils.equals("pmts_task",entityKey)){
                //任务根据主工作分解
                List<Long> idList = entityToFilterIdMap.get("pmts_wbs");
                if(idList!=null){
                    // Adding 0 also keeps tasks with no work breakdown. This call changes the id
                    // list stored for pmts_wbs itself, which is harmless because that list is only
                    // read here.
                    idList.add(0L);
                    realFilterList.add(new QFilter("wbs","in",idList));
                }
            }else if(StringUtils.equals("pmts_materialreqlist",entityKey)){
                //物料需求清单根据任务
                List<Long> idList = entityToFilterIdMap.get("pmts_task");
                // In publish mode the task id list holds initid values (see below), so material
                // lists are matched on the task's initid.
                if(idList!=null){
                    realFilterList.add(new QFilter("task","in",idList));
                }
            }
            // The selected fields must include id, plus initid and every parent field that is read
            // later. Otherwise the getLong calls below read fields that were not queried.
            String selectItems = context.getEntityFieldMap().get(entityKey);

            String sortStr = context.getEntitySortMap().get(entityKey);
            DynamicObjectCollection query = new DynamicObjectCollection();
            // With a sort string the query runs as a DataSet ordered by its comma-separated
            // fields. If that DataSet is empty, query stays the empty collection created above.
            if(StringUtils.isNotBlank(sortStr)){
                DataSet dataSet = QueryServiceHelper.queryDataSet("ProjectTreeDataBuildHelper_query", entityKey, selectItems, realFilterList.toArray(new QFilter[realFilterList.size()]), null);
                try{
                    if(!dataSet.isEmpty()){
                        String[] split = sortStr.split(",");
                        dataSet = dataSet.orderBy(split);
                        query = ORM.create().toPlainDynamicObjectCollection(dataSet);
                    }
                }finally{
                    dataSet.close();
                }
            }else{
                // Without a sort string, rows come back in whatever order the query returns them.
                query = QueryServiceHelper.query(entityKey, selectItems, realFilterList.toArray(new QFilter[realFilterList.size()]));
            }
            //按数据ID去重
            List<DynamicObject> distinctRows = new ArrayList<>(query.size());
            // The first row with a given id wins, and later duplicates are skipped. This set also
            // becomes the id restriction for the menu queries.
            Set<Long> idSet = new HashSet<>(query.size());
            //过滤条件中的id
            List<Long> realIdList = new ArrayList<>(query.size());
            for(DynamicObject dynamicObject : query){
                // Duplicates are possible, for example when a joined field in selectItems returns
                // several lines for one bill.
                if(idSet.contains(dynamicObject.getLong("id"))){
                    continue;
                }
                distinctRows.add(dynamicObject);
                idSet.add(dynamicObject.getLong("id"));
                // When publishing, versioned entities record initid to id. This lets a parent
                // reference that holds an initid still find the component stored under the current
                // id.
                if(context.getIsPublish() && SingleProjectWorkBenchConst.VERSION_ENTITY_LIST.contains(entityKey)){
                    initIdToIdMap.put(dynamicObject.getLong("initid"),dynamicObject.getLong("id"));
                }
                // Published tasks pass their initid to the level below, and every other entity
                // passes its own id.
                if(context.getIsPublish() && StringUtils.equals("pmts_task",entityKey)){
                    realIdList.add(dynamicObject.getLong("initid"));
                }else{
                    realIdList.add(dynamicObject.getLong("id"));
                }
            }
            // All three maps are keyed by entity, so a repeated key in patchRelation would
            // overwrite the earlier level's rows.
            entityMap.put(entityKey,distinctRows);
            entityToFilterIdMap.put(entityKey,realIdList);
            entityToIdMap.put(entityKey,idSet);
        }
        logger.info("querydata:" + (System.currentTimeMillis() - startTime));
        long menuStart = System.currentTimeMillis();
        // These are menus whose conditions mark which already-loaded rows they apply to.
        Map<String, List<ProjectTreeMenuModel>> entityMenuMap = context.getEntityMenuMap();
        //查询子菜单信息
        for(String entityKey : patchRelation){
            List<ProjectTreeMenuModel> menuList = entityMenuMap.getOrDefault(entityKey, new ArrayList<>());
            for(ProjectTreeMenuModel projectTreeMenuModel : menuList){
                //如果查询条件不为空 则要根据过滤条件过滤出标记数据
                if(CollectionUtils.isNotEmpty(projectTreeMenuModel.getqFilters())){
                    // The flag is set on the shared menu model, so it stays set for later builds
                    // that use this context.
                    projectTreeMenuModel.setIsCondition(true);
                    //查询符合查询条件的数据
                    List<QFilter> realFilterList = new ArrayList<>();
                    realFilterList.addAll(projectTreeMenuModel.getqFilters());
                    //根据已查出的数据ID进行过滤
                    realFilterList.add(new QFilter("id","in",entityToIdMap.getOrDefault(entityKey,new HashSet<>())));
                    // A limit of -1 fetches every matching primary key. The id restriction above
                    // keeps the result inside the rows shown in the tree.
                    List<Object> objectList = QueryServiceHelper.queryPrimaryKeys(entityKey, realFilterList.toArray(new QFilter[realFilterList.size()]), null, -1);
                    // Keys are stored as strings. Each conditional menu of an entity writes the
                    // same map key, so the set from the last such menu is the one kept.
                    context.getEntityMenuApplyIdMap().put(entityKey, objectList.stream().map(x->x.toString()).collect(Collectors.toSet()));
                }
            }
        }
        logger.info("querymenudata:" + (System.currentTimeMillis() - menuStart));


        //构建组件
        List<ProjectTreeRowCompent> rootComponent = new ArrayList<>(16);
        //获取根级别的数据
        String rootEntityName = patchRelation.get(patchRelation.size()-1);
        // If the root entity returns no rows, no components are built and an empty list is still
        // cached and returned.
        List<DynamicObject> rootDynList = entityMap.get(rootEntityName);
        if(CollectionUtils.isNotEmpty(rootDynList)){
            long buildCompentStart = System.currentTimeMillis();
            //设置根级数据
            for(DynamicObject dynamicObject : rootDynList){
                // Root components keep the default level and parent set by the constructor, which
                // is not shown here. getAllRowModel gives roots an empty pids list.
                ProjectTreeRowCompent rc = new ProjectTreeRowCompent(context,dynamicObject);
                rc.setEntityName(rootEntityName);
                rootComponent.add(rc);
            }
            //所有组件MAP
            Map<Long,ProjectTreeRowCompent> compMap = new HashMap<>(16);
            // compMap holds every component added so far, keyed by its own id. Each level can
            // therefore attach to any level above it, not only the one directly above.
            for(ProjectTreeRowCompent compent : rootComponent){
                compMap.put(compent.getDynobj().getLong("id"),compent);
            }
            //实体的上级字段映射
            Map<String, List<String>> upEntityFieldMap = context.getEntityUpFieldMap();
            //构建所有的树结构
            for(int i = patchRelation.size()-2; i>=0; i--){
                // The loop starts from the level below the root and goes down toward the leaf.
                String entityKey = patchRelation.get(i);
                List<DynamicObject> dynList = entityMap.get(entityKey);
                if(!CollectionUtils.isEmpty(dynList)){
                    //是否存在自身父级标识
                    String upLevelSelfFlag = existTreeEntityMap.getOrDefault(entityKey, "");
                    // Self-parented rows are reordered so that a parent row is in compMap before
                    // its children are processed.
                    if(StringUtils.isNotBlank(upLevelSelfFlag)){
                        //对数据进行排序 保证父级在前面
                        dynList = sortDynamicObject(upLevelSelfFlag,dynList);
                    }
                    // The upper-level fields are tried in their configured order. The first one
                    // whose value resolves to an existing component decides the parent.
                    List<String> upFieldList = upEntityFieldMap.getOrDefault(entityKey, new ArrayList<>());
                    for(DynamicObject dynamicObject : dynList){
                        // The row's own parent takes priority, so a work breakdown nests under its
                        // parent work breakdown before the project is tried.
                        Long parentId = null;
                        if(StringUtils.isNotBlank(upLevelSelfFlag)){
                            // The field must be among the selected fields, because getLong is read
                            // for every row of this entity.
                            long selfParentId = dynamicObject.getLong(upLevelSelfFlag);
                            //父级组件存在
                            if(selfParentId!=0L && hasParentComp(initIdToIdMap, compMap, selfParentId)){
                                parentId = selfParentId;
                            }
                        }
                        if(parentId==null){
                            // If no field resolves, parentId is left holding the last field's
                            // value. getParentComponent then returns null, and the row is skipped
                            // at the check below.
                            for(String upField : upFieldList){
                                parentId =  dynamicObject.getLong(upField);
                                // 0 means the field is empty. The same existence check as for the
                                // self parent applies, through both id and initid.
                                if(parentId==null || parentId==0L || !hasParentComp(initIdToIdMap, compMap, parentId)){
                                    continue;
                                }
                                break;
                            }
                        }
                        //父级端为空 或者不存在上级数据 则不添加到树中
                        if(parentId==null || parentId==0L){
                            // Rows with no usable parent reference are left out of the tree
                            // entirely, along with anything that would have hung under them.
                            continue;
                        }
                        // The parentId may be an initid. In that case the component is found
                        // through initIdToIdMap.
                        ProjectTreeRowCompent parentComponent = getParentComponent(compMap, initIdToIdMap, parentId);
                        //存在父级才能把自己添加到树中
                        if(parentComponent!=null){
                            ProjectTreeRowCompent rc = new ProjectTreeRowCompent(context,dynamicObject);
                            // Levels count down from the root. For example, a root at level L
                            // gives its work breakdown L+1 and that work breakdown's task L+2.
                            rc.setLevel(parentComponent.getLevel()+1);
                            rc.setParentComponent(parentComponent);
                            rc.setEntityName(entityKey);
                            parentComponent.getChildComps().add(rc);
                            //MAP中设置自身
                            compMap.put(dynamicObject.getLong("id"),rc);
                            //父级不再是叶子节点
                            parentComponent.setLeaf(false);
                        }
                    }
                }
            }
            logger.info("buildCompent:" + (System.currentTimeMillis() - buildCompentStart));
            // Flattening follows root order and then each subtree in depth-first order, which is
            // the row order sent to the control.
            for(ProjectTreeRowCompent compent : rootComponent){
                //获取所有model
                getAllRowModel(allModelList, compent);
            }
        }
        // This cache entry is the old list that partRefresh diffs against on the next refresh.
        ThreadExecutorService threadExecutorService = MMCCommonThreadPoolUtil.getThreadExecutorService();
        threadExecutorService.execute(() -> {GanttBigObjectCache.put(context.getPageId(), "allModelList", allModelList);},
                MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());
        return allModelList;
    }

    /**
     * 获取父组件
     * @param compMap
     * @param initIdToIdMap
     * @param parentId
     * @return
     */
    private static ProjectTreeRowCompent getParentComponent( Map<Long,ProjectTreeRowCompent> compMap, Map<Long,Long> initIdToIdMap, Long parentId){
        // First looks up parentId as a current id, then treats it as an initid and maps it to the
        // current id. This matches the two checks in hasParentComp.
        ProjectTreeRowCompent compent = compMap.get(parentId);
        if(compent==null){
            //上级id也可能是初始化的
            compent = compMap.get(initIdToIdMap.getOrDefault(parentId,0L));
        }
        return compent;
    }

    /**
     * 是否存在父级组件
     * @param initIdToIdMap
     * @param compMap
     * @param parentId
     * @return
     */
    private static boolean hasParentComp(Map<Long,Long> initIdToIdMap,Map<Long,ProjectTreeRowCompent> compMap,long parentId){
        // This check must give the same answer as getParentComponent, because rows accepted here
        // are expected to find a component there.
        return compMap.containsKey(parentId) || compMap.containsKey(initIdToIdMap.getOrDefault(parentId, 0L));
    }


    /**
     * 获取所有的ROWModel
     * @param allModelList
     * @param compent
     */
    private static void getAllRowModel(List<ProjectTreeRowModel> allModelList,ProjectTreeRowCompent compent){
        // The row model is created before it is read, so parentComponent.getRowDataModel() below
        // always refers to an already-created model.
        compent.createRowModel();
        ProjectTreeRowModel rowDataModel = compent.getRowDataModel();
        //设置父ID
        ProjectTreeRowCompent parentComponent = compent.getParentComponent();
        // pids lists the ancestor ids from the nearest to the root. For example, with root R,
        // child A and grandchild B, B gets [A, R] by taking A's id followed by A's pids [R].
        List<String> pidList = new ArrayList<>();
        if(parentComponent!=null){
            ProjectTreeRowModel parentModel = parentComponent.getRowDataModel();
            // The parent's pids are already set, because this recursion visits a parent before any
            // of its children.
            pidList.add(parentModel.getId());
            List<String> pids = parentModel.getPids();
            if(CollectionUtils.isNotEmpty(pids)){
                pidList.addAll(new ArrayList<>(pids));
            }
        }
        rowDataModel.setPids(pidList);
        allModelList.add(compent.getRowDataModel());
        // Children are visited in the order they were attached, which follows the sorted or
        // queried order of their entity.
        for(ProjectTreeRowCompent childComp : compent.getChildComps()){
            getAllRowModel(allModelList,childComp);
        }
    }

    /**
     * 对动态实体集合进行排序 保证父级在下级的前面
     * @param upLevelSelfFlag 父级标识
     * @param dynList 数据集合
     * @return
     */
    private static List<DynamicObject> sortDynamicObject(String upLevelSelfFlag, List<DynamicObject> dynList) {
        //把上级是0或上级不在集合中的元素筛选出来
        List<DynamicObject> tmpList = new ArrayList<>();
        // Orders rows breadth-first from the top of each chain. Rows whose parent is 0 or outside
        // the list come first, then their children layer by layer. The passed-in list is changed
        // by removeAll. Rows on a parent cycle never join a layer and are left out of the result.
        List<DynamicObject> resultList = new ArrayList<>();
        //筛选出自己id
        List<Long> idList = dynList.stream().map(x->x.getLong("id")).collect(Collectors.toList());
        // For example, with rows 1 (parent 0), 2 (parent 1) and 3 (parent 2), the first pass keeps
        // only 1. Then 2 follows, then 3.
        for (DynamicObject resobj : dynList) {
            //上级在集合中时先跳过
            if (resobj.getLong(upLevelSelfFlag) != 0 && idList.contains(resobj.getLong(upLevelSelfFlag))){
                continue;
            }
            // tmpList holds the current layer, whose children are looked for next.
            tmpList.add(resobj);
            //排好序的元素集合添加
            resultList.add(resobj);
        }
        //循环下一轮时 则把前一轮循环处理的数据剔除掉
        dynList.removeAll(tmpList);
        // Each round removes the layer it found from dynList, so the inner search only scans rows
        // not yet placed.
        while (tmpList.size() > 0) {
            List<DynamicObject> nextTmpList = new ArrayList<DynamicObject>();
            for (DynamicObject obj : tmpList) {
                long id = obj.getLong("id");
                for (DynamicObject resobj : dynList) {
                    long parentId = resobj.getLong(upLevelSelfFlag);
                    // Only rows still in dynList are compared, so a row is placed at most once.
                    if (id == parentId) {
                        nextTmpList.add(resobj);
                        resultList.add(resobj);
                    }
                }
            }
            tmpList.clear();
            tmpList.addAll(nextTmpList);
            dynList.removeAll(tmpList);
        }
        // The result may be shorter than the input, but never contains a row twice.
        return resultList;
    }

    /**
     * 部分刷新
     * @param view
     * @param selectDataId
     */
    public static void partRefresh(IFormView view,String selectDataId){
        //原本的组件model
        List<ProjectTreeRowModel> oldModelList = (List<ProjectTreeRowModel>)GanttBigObjectCache.get(view.getPageId(), "allModelList");
        //上下文信息
        ProjectTreeBuildContext context = SingleProjectBenchUtil.getContextByCache(view.getPageId());
        // Rebuilds the rows from the cached context with freshly queried data. This also replaces
        // the cached allModelList, because buildRowModelList writes it again.
        List<ProjectTreeRowModel> projectTreeRowModels = buildRowModelList(context);
        long startTime = System.currentTimeMillis();
        // Compares the cached list with the new one and turns the difference into row ranges to
        // delete, add and update.
        List<Map<String, Object>> modifyData = getModifyData(oldModelList, projectTreeRowModels);
        logger.info("获取修改数据的时间:"+(System.currentTimeMillis()-startTime));
        CustomControl customCtr = view.getControl(CTRKEY);
        Map<String,Object> refreshResult = new HashMap<>(2);
        // detailId is the request id followed by the selected data id, or empty when nothing is
        // selected.
        refreshResult.put("detailId",StringUtils.isNotBlank(selectDataId)?context.getRequestId().concat(selectDataId):"");
        refreshResult.put("rows",modifyData);
        //把修改的行取出去刷新
        Map<String,Object> resultMap = new HashMap<>(3);
        // "updateRows" tells the control to apply the ranges in rows instead of reloading the
        // whole tree.
        resultMap.put("methodName","updateRows");
        resultMap.put("success",true);
        resultMap.put("sendTime",System.currentTimeMillis());
        resultMap.put("data",refreshResult);
        customCtr.setData(resultMap);
        // The context is cached again because buildRowModelList changes it, for example the menu
        // apply-id map.
        ThreadExecutorService threadExecutorService = MMCCommonThreadPoolUtil.getThreadExecutorService();
        threadExecutorService.execute(() -> {GanttBigObjectCache.put(view.getPageId(), "context", context);
                                             // 更新缓存数据
                                             ProjectTreeModel projectTreeModel = (ProjectTreeModel) GanttBigObjectCache.get(context.getPageId(), "projectTreeModel");
                                             projectTreeModel.setList(projectTreeRowModels);
                                             GanttBigObjectCache.put(context.getPageId(), "projectTreeModel", projectTreeModel);},
                MMCCommonThreadPoolUtil.TaskTypeEnum.PMC_TASK.getTaskTypeName(), RequestContext.get(), OperationContext.get());
    }

    /**
     * 获取修改的数据
     * @param orginDataList 原本的数据
     * @param dataList 现在的数据
     * @return
     */
    private static List<Map<String, Object>> getModifyData(List<ProjectTreeRowModel> orginDataList, List<ProjectTreeRowModel> dataList) {
        // Works in two passes. The first removes from the old list every row that does not match,
        // in order, a non-added row of the new list, and records the old indices. The second walks
        // the new list against the trimmed old list: matching ids become updates when the models
        // differ, and the rest become adds at their new index. A moved row therefore becomes a
        // delete plus an add.
        if (orginDataList == null) {
            orginDataList = new ArrayList<>();
        }
        if (dataList == null) {
            dataList = new ArrayList<>();
        }
        //删除的行号
        List<Integer> deleteList = new ArrayList<>(10);
        //新增的行号
        List<Integer> addList = new ArrayList<>(10);
        //修改的行号
        List<Integer> updateList = new ArrayList<>(10);
        //新增的行数据
        List<ProjectTreeRowModel> addModelList = new ArrayList<>(10);
        //修改的行数据
        List<ProjectTreeRowModel> updateModelList = new ArrayList<>(10);
        //现在数据的ID集合
        Set<String> dataIdSet = dataList.stream().map(x -> x.getId()).collect(Collectors.toSet());
        //数据原本的位置
        List<String> dataIdList = dataList.stream().map(x -> x.getId()).collect(Collectors.toList());
        //找出新增的ID集合
        dataIdSet.removeAll(orginDataList.stream().map(x -> x.getId()).collect(Collectors.toSet()));
        //剔除已删除的原数据
        Iterator<ProjectTreeRowModel> iterator = orginDataList.iterator();
        //删除下标
        int deleteIndex=0;
        //最后下标
        int finalIndex=0;
        // For example, with old [A,B,C] and new [A,C,D], D is the only added id. A matches, B
        // fails against C and is deleted at old index 1, and C matches. The second pass then adds
        // D at new index 2.
        while (iterator.hasNext()){
            // Rows that are new are skipped in the new list, so they never block an old row from
            // matching.
            while (dataIdList.size()>finalIndex && dataIdSet.contains(dataIdList.get(finalIndex))){
                finalIndex++;
            }
            ProjectTreeRowModel orginData = iterator.next();
            String modelId = getModelId(orginData);
            // Rows match on id alone here. Whether their contents changed is decided in the second
            // pass.
            if(finalIndex < dataIdList.size() && StringUtils.equals(dataIdList.get(finalIndex),modelId)){
                finalIndex++;
            }else{
                // A deleted row's id is marked as added. If it shows up later in the new list, it
                // is skipped here and re-added in the second pass.
                dataIdSet.add(modelId);
                deleteList.add(deleteIndex);
                iterator.remove();
            }
            deleteIndex++;
        }
        // After the first pass, the old list's ids appear in the same order within the new list,
        // so one forward pointer is enough.
        int orginIndex = 0;
        for(int i=0;i<dataList.size();i++){
            ProjectTreeRowModel dataModel = dataList.get(i);
            // Once the old list is used up, orginModel is null and getModelId gives "". Every
            // remaining new row then counts as added.
            ProjectTreeRowModel orginModel = orginIndex>=orginDataList.size() ? null : orginDataList.get(orginIndex);
            // Ids are compared by StringUtils.equals.
            if(StringUtils.equals(getModelId(dataModel),getModelId(orginModel))){
                //同一行数据不同则为修改
                if(!dataModel.equals(orginModel)){
                    updateList.add(i);
                    updateModelList.add(dataModel);
                }
                ++orginIndex;
            }else{
                // Add indices are positions in the new list, while delete indices are positions in
                // the old list.
                addList.add(i);
                addModelList.add(dataModel);
            }
        }
        //获取出变化的行数据
        return getRowChangeList(deleteList,addList,updateList,addModelList,updateModelList);
    }

    /**
     * Maps a null model to "", so a missing row never matches a real id.
     */
    private static String getModelId(ProjectTreeRowModel model){
        return model==null?"":model.getId();
    }

    /**
     * Packs each kind of change into maps of start, deleteLen and items. Deletes come first, from
     * the highest run to the lowest, so each start still points at its row. Adds follow in
     * ascending new-list order, then updates as same-length replacements.
     */
    private static List<Map<String, Object>> getRowChangeList(List<Integer> deleteList,List<Integer> addList,List<Integer> updateList,
                                           List<ProjectTreeRowModel> addModelList,List<ProjectTreeRowModel> updateModelList){
        // Each list must be ascending for runs to form. Deletes and adds are ascending because
        // they are gathered by rising index.
        List<List<Integer>> delete = getSerialNumList(deleteList);
        List<List<Integer>> add = getSerialNumList(addList);
        List<List<Integer>> update = getSerialNumList(updateList);
        List<Map<String, Object>> changeList = new ArrayList<>(10);
        // Walking deletes from the end keeps the earlier start indices valid as rows are removed.
        // For example, runs [1] and [4,5] are removed as 4 for 2 rows and then 1 for 1 row.
        for(int i=delete.size()-1;i>=0;i--){
            Map<String, Object> rowDeleteMap = new HashMap<>(3);
            // A delete range carries an empty item list, so nothing is put in its place.
            rowDeleteMap.put("start",delete.get(i).get(0));
            rowDeleteMap.put("deleteLen",delete.get(i).size());
            rowDeleteMap.put("items",new ArrayList<>(1));
            changeList.add(rowDeleteMap);
        }
        // addModelList is in the same order as addList, so each run takes the next slice of the
        // same length.
        int addModelIndex = 0;
        for(int i = 0; i < add.size(); i++){
            Map<String, Object> rowAddMap = new HashMap<>(3);
            List<Integer> list = add.get(i);
            rowAddMap.put("start",list.get(0));
            rowAddMap.put("deleteLen",0);
            // The slice bounds are read before += moves the index forward, so a run of 3 starting
            // at index 0 takes items 0 to 2.
            rowAddMap.put("items",addModelList.subList(addModelIndex,addModelIndex+=list.size()));
            changeList.add(rowAddMap);
        }
        // Update runs replace deleteLen rows starting at start with the same number of new models.
        int updateModelIndex = 0;
        for(int i = 0; i < update.size(); i++){
            Map<String, Object> rowUpdateMap = new HashMap<>(3);
            List<Integer> list = update.get(i);
            rowUpdateMap.put("start",list.get(0));
            // deleteLen equals the number of items, so the row count does not change.
            rowUpdateMap.put("deleteLen",list.size());
            rowUpdateMap.put("items",updateModelList.subList(updateModelIndex,updateModelIndex+=list.size()));
            changeList.add(rowUpdateMap);
        }

        return changeList;
    }

    /**
     * 获取连续的结果集
     * 将list中整数进行分组
     * 结果例如：
     * 原List：  1,2,3,4,6,7,8,11,12,16,17,18,20
     * 结果集（连续）：
     *    [1,2,3,4]
     *    [6,7,8]
     *    [11,12]
     *    [16,17,18]
     *    [20]
     *
     * @param list
     * @return
     */
    public static List<List<Integer>> getSerialNumList(List<Integer> list){
        // Expects numbers in ascending order. A run only continues when the next number is exactly
        // one more.
        List<List<Integer>> resultList = new ArrayList<>();
        // An empty input gives an empty result, which produces no change maps.
        if(list.size() == 0){
            return resultList;
        }
        List<Integer> arrList = new ArrayList<>();
        resultList.add(arrList);
        // A single number becomes one run of one element.
        if(list.size() == 1){
            resultList.get(resultList.size()-1).add(list.get(0));
            return resultList;
        }
        // The loop always stops at i = size-2 by the break below, so reading i+1 never goes past
        // the end.
        for(int i=0;i < list.size() ;i++){
            // For example, with [1,2,4]: at i=0 the next number is 2, so 1 joins the run. At i=1
            // the next number is 4, so 2 closes [1,2] and a new run starts, into which 4 is added
            // at the end.
            Integer nextNum =  list.get(i+1);
            Integer nowNum =  list.get(i);
            // A gap closes the current run with the current number and opens an empty one.
            if(nextNum - nowNum != 1){
                resultList.get(resultList.size()-1).add(nowNum);
                arrList = new ArrayList<>();
                resultList.add(arrList);
            }
            else {
                arrList.add(nowNum);
            }
            // The last number is never the current number in the loop, so it is added to whichever
            // run is open.
            if(i+1 == list.size()-1){
                arrList.add(nextNum);
                break;
            }
        }
        return resultList;
    }

    /**
     * 打开弹框返回关闭的处理逻辑
     * @param event
     * @param view
     */
    public static void openReturnData(ClosedCallBackEvent event, IFormView view, String entity){
        // Handles a closed pop-up. It takes the returned id, or the fastSaveId in the page cache
        // when nothing was returned.
        String dataId = (String) event.getReturnData();
        if(StringUtils.isBlank(dataId)){
            // fastSaveId is read from the page cache, so a blank return can still select a record
            // that was saved inside the pop-up.
            dataId = view.getPageCache().get("fastSaveId");
        }

        // Without a cached context there is no tree to refresh, so nothing happens.
        ProjectTreeBuildContext context = SingleProjectBenchUtil.getContextByCache(view.getPageId());
        if(context!=null){
            //部分刷新父项时 需要处理选中
            partRefresh(view,dataId);
            // A blank id clears the stored selection, so no earlier selection is kept.
            if(StringUtils.isBlank(dataId)){
                view.getPageCache().remove("selectEntity");
                view.getPageCache().remove("selectDataId");
            }else{
                //选中的实体
                view.getPageCache().put("selectEntity",entity);
                //选中的数据ID
                view.getPageCache().put("selectDataId",dataId);
            }

            // Either the open change tab is refreshed, or the change tab is made active. The tab
            // name is then set for the entity in both cases.
            Tab tabAp = view.getControl("tabap");
            // The current tab is read after the refresh and selection update.
            String currentTab = tabAp.getCurrentTab();
            //查询变更信息
            if(StringUtils.equals(currentTab,"tab_change")){
                //刷新变更信息Tab
                SingleProjectBenchUtil.showChangeTabInfo(view);
            }else{
                //激活变更Tab
                tabAp.activeTab("tab_change");
            }
            //切换变更页签数据
            SingleProjectBenchUtil.changeTabName(view, entity);
        }
    }
}
