/*
 * Carries out the follow-up work after the single-project workbench finishes a toolbar operation:
 * it opens quick-entry forms for projects, WBS nodes, tasks and material demands, asks before
 * deleting, refreshes the project tree and opens a Gantt list. The current selection lives in the
 * page cache under keys such as selectEntity, selectDataId, the project id and the publish version
 * id. These keys decide which node types may be added and which plan version is shown.
 * afterDoOperation starts each flow. closedCallBack finishes the flows whose forms return data,
 * keyed by action id, and confirmCallBack finishes the flows that end in a confirm box, keyed by
 * the callback ids declared below.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.ganttmodel.GanttFilterParamModel;
import kd.bd.mpdm.common.gantt.util.GanttCommandUtils;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.consts.workbench.SingleProjectWorkBenchConst;
import kd.pmc.pmts.common.model.workbench.ProjectTreeBuildContext;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;
import kd.pmc.pmts.formplugin.workbench.helper.ProjectTreeDataBuildHelper;

/**
 * Desc 单项目工作台提供的业务插件实现
 **/
public class SingleProjectBenchBusiOpEdit extends AbstractFormPlugin {

    /**
     * 调度类型-任务
     */
    public static final String SCHEDULETYPE_TASK = "1";
    private static Log logger = LogFactory.getLog(SingleProjectBenchBusiOpEdit.class);
    /**
     * WBS默认数据缓存
     */
    private static final String CACHE_WBS_DEFAULT = "cache_wbs_default";
    /**
     * 任务默认数据缓存
     */
    private static final String CACHE_TASK_DEFAULT = "cache_task_default";
    /**
     * 更新到最新版本
     */
    private static final String LOADNEWVERSIONCONFIRM = "loadNewVersionConfirm";
    /**
     * 删除确认
     */
    private static final String SELFDELETECONFIRM = "selfDeleteConfirm";

    /**
     * Branches on the operation key. Each branch returns early, opening nothing, when a selection
     * check fails or the cached project id is blank.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        switch (operateKey) {
            case "addproject":
                //增加项目数据
                FormShowParameter projectShowParameter = SingleProjectBenchUtil.getBillShowParam(this.getView(), this, operateKey);
                if (projectShowParameter != null) {
                    projectShowParameter.addCustPlugin("kd.pmc.pmts.formplugin.base.projecttree.ProjectFastInsertPlugin");
                    projectShowParameter.setCaption(ResManager.loadKDString("项目定义", "SingleProjectBenchBusiOpEdit_0", "mmc-pmts-formplugin", new Object[0]));
                    getView().showForm(projectShowParameter);
                }
                break;
            case "addwbs":
                //增加WBS数据
                FormShowParameter wbsShowParameter = SingleProjectBenchUtil.getBillShowParam(this.getView(), this, operateKey);
                if (wbsShowParameter != null) {
                    wbsShowParameter.addCustPlugin("kd.pmc.pmts.formplugin.base.projecttree.WbsOrTaskFastInsertPlugin");
                    wbsShowParameter.setCaption(ResManager.loadKDString("WBS", "SingleProjectBenchBusiOpEdit_1", "mmc-pmts-formplugin", new Object[0]));
                    String entity = getPageCache().get("selectEntity");
                    // Only a project or WBS node may receive a new WBS. With nothing selected the
                    // cached entity is null, contains(null) is false, and the same tip is shown.
                    if (!Arrays.asList(new String[]{"pmpd_project", "pmts_wbs"}).contains(entity)) {
                        this.getView().showTipNotification(ResManager.loadKDString("该节点不允许新增WBS。", "SingleProjectBenchBusiOpEdit_14", "mmc-pmts-formplugin", new Object[0]));
                        return;
                    }
                    // For a selected WBS its id is passed as parentWBS. For a project node no
                    // parentWBS is passed.
                    if (StringUtils.equals(entity, "pmts_wbs")) {
                        String dataId = getPageCache().get("selectDataId");
                        wbsShowParameter.setCustomParam("parentWBS", dataId);
                    }
                    // The project id is checked only after the node checks, so a blank id aborts
                    // quietly with no tip.
                    String projectIdStr = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                    if (StringUtils.isBlank(projectIdStr)) {
                        return;
                    }
                    wbsShowParameter.setCustomParam("project", projectIdStr);
                    wbsShowParameter.setCustomParam("entity", "fastdefined");
                    wbsShowParameter.setCustomParam("benchPageId", this.getView().getPageId());
                    getView().showForm(wbsShowParameter);
                }

                break;
            case "addtask":
                //增加任务
                FormShowParameter taskShowParameter = SingleProjectBenchUtil.getBillShowParam(this.getView(), this, operateKey);
                if (taskShowParameter != null) {
                    taskShowParameter.addCustPlugin("kd.pmc.pmts.formplugin.base.projecttree.WbsOrTaskFastInsertPlugin");
                    taskShowParameter.setCaption(ResManager.loadKDString("项目任务", "SingleProjectBenchBusiOpEdit_2", "mmc-pmts-formplugin", new Object[0]));
                    String entity = getPageCache().get("selectEntity");
                    // Unlike addwbs, an empty selection is allowed here. The node checks are
                    // skipped and the task form opens without parentWBS.
                    if (StringUtils.isNotBlank(entity)) {
                        if (!Collections.singletonList("pmts_wbs").contains(entity)) {
                            this.getView().showTipNotification(ResManager.loadKDString("该节点不允许新增任务。", "SingleProjectBenchBusiOpEdit_15", "mmc-pmts-formplugin", new Object[0]));
                            return;
                        }
                        if (StringUtils.equals(entity, "pmts_wbs")) {
                            String dataId = getPageCache().get("selectDataId");
                            if(StringUtils.isNotBlank(dataId)){
                                // Long.parseLong throws on a non-numeric id. If no WBS row is
                                // found, wbs is null and the cost-object check is passed over.
                                DynamicObject wbs = QueryServiceHelper.queryOne("pmts_wbs", "costobj", new QFilter[]{new QFilter("id", "=", Long.parseLong(dataId))});
                                if(wbs!=null && !wbs.getBoolean("costobj")){
                                    this.getView().showTipNotification(ResManager.loadKDString("只有标识了成本核算对象的WBS才能够创建任务。", "SingleProjectBenchBusiOpEdit_13", "mmc-pmts-formplugin", new Object[0]));
                                    return;
                                }
                            }

                            // dataId is passed as parentWBS even when it is blank, because the
                            // blank check above only guards the query.
                            taskShowParameter.setCustomParam("parentWBS", dataId);
                        }
                    }
                    String projectIdStr = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                    if (StringUtils.isBlank(projectIdStr)) {
                        return;
                    }
                    taskShowParameter.setCustomParam("project", projectIdStr);
                    taskShowParameter.setCustomParam("operation", "fastdefinedtask");
                    taskShowParameter.setCustomParam("entity", "fastdefined");
                    getView().showForm(taskShowParameter);
                }
                break;
            case "addmaterial":
                //新增需求
                Map<String, Object> openParameter = new HashMap<>(2);
                openParameter.put("formId", "pmts_matreqlist_insert");
                FormShowParameter showParameter = FormShowParameter.createFormShowParameter(openParameter);
                String projectIdStr = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                if (StringUtils.isBlank(projectIdStr)) {
                    return;
                }
                //添加自定义参数
                showParameter.setCustomParam("newadd_param_project", projectIdStr);
                String selectEntity = getPageCache().get("selectEntity");
                // Only a selected task node can receive a material demand. Every other selection,
                // or no selection, falls through to the warning after the if.
                if (StringUtils.equals(selectEntity, "pmts_task")) {
                    //任务
                    long taskId = Long.parseLong(getPageCache().get("selectDataId"));
                    String scheduleType = "";
                    // If no task row matches, scheduleType stays empty, the schedule-type test
                    // fails, and the warning is shown.
                    DynamicObject taskObj = QueryServiceHelper.queryOne("pmts_task", "initid,scheduletype", new QFilter[]{new QFilter("id", "=", taskId)});
                    if (taskObj != null) {
                        scheduleType = taskObj.getString("scheduletype");
                        // On a published page the id is swapped for initid before the second
                        // query. That query, and the task and WBS ids handed to the form, then
                        // come from the baseline task and not from the row that was clicked.
                        if (SingleProjectBenchUtil.isPulishPage(getPageCache())) {
                            //发布版任务，回写的时候，改为回写基线任务的id
                            taskId = taskObj.getLong("initid");
                        }
                    }
                    // The schedule type must equal SCHEDULETYPE_TASK ("1"). For example, a task
                    // whose scheduletype is "2" reaches the warning.
                    if (SCHEDULETYPE_TASK.equals(scheduleType)) {
                        //调度类型必须是任务，才能新增物料需求
                        DynamicObject taskWbsObj = QueryServiceHelper.queryOne("pmts_task",
                                "id, wbs", new QFilter[] {new QFilter("id", "=", taskId)});
                        showParameter.setCustomParam("newadd_param_wbs", taskWbsObj.getLong("wbs"));
                        showParameter.setCustomParam("newadd_param_task", taskWbsObj.getLong("id"));
                        //添加自定义插件
                        showParameter.addCustPlugin("kd.pmc.pmts.formplugin.base.projecttree.WbsOrTaskFastInsertPlugin");
                        // The operation key becomes the close-callback action id, so
                        // closedCallBack later sees "addmaterial" and reloads the tree with the
                        // material demand entity.
                        showParameter.setCloseCallBack(new CloseCallBack(this, operateKey));
                        showParameter.getOpenStyle().setShowType(ShowType.Modal);
                        showParameter.setStatus(OperationStatus.ADDNEW);
                        this.getView().showForm(showParameter);
                        // This break leaves the switch before the warning. Reaching the warning
                        // therefore means a non-task node or a schedule type other than "1".
                        break;
                    }

                }
                warnMaterialDemandAdditionNotPermitted();
                break;
            case "deletedata":
                //删除选中数据
                String deleteId = getPageCache().get("selectDataId");
                // With no selected id, the tip is shown and no confirm box is opened.
                if (StringUtils.isBlank(deleteId)) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需要删除的数据。", "SingleProjectBenchBusiOpEdit_4", "mmc-pmts-formplugin", new Object[0]));
                    return;
                }
                // On a published page, entities listed in VERSION_ENTITY_LIST cannot be deleted
                // here, and the tip sends the user to the pre-arrangement page. Other entities go
                // on to the confirm box.
                if (SingleProjectBenchUtil.isPulishPage(getPageCache())) {
                    String entityNumber = getPageCache().get("selectEntity");
                    if (SingleProjectWorkBenchConst.VERSION_ENTITY_LIST.contains(entityNumber)) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前项目计划已发布，不支持修改，若需修改，请进入项目计划进度预排处理。", "SingleProjectBenchBusiOpEdit_12", "mmc-pmts-formplugin", new Object[0]));
                        return;
                    }

                }
                //删除确认框
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(SELFDELETECONFIRM, this);
                // Deletion itself happens only in confirmCallBack, under the SELFDELETECONFIRM id.
                // Cancelling leaves everything untouched.
                this.getView().showConfirm(
                        ResManager.loadKDString("删除选中记录后，无法恢复。", "SingleProjectBenchBusiOpEdit_5", "mmc-pmts-formplugin", new Object[0])
                                .concat("\r\n")
                                .concat(ResManager.loadKDString("是否删除？", "SingleProjectBenchBusiOpEdit_6", "mmc-pmts-formplugin", new Object[0])),
                        MessageBoxOptions.OKCancel,
                        confirmCallBacks);

                break;
            case "refresh":
                //刷新操作
                ProjectTreeBuildContext context = SingleProjectBenchUtil.getContextByCache(getView().getPageId());
                if (context != null) {
                    String projectId = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                    String publishVersion = SingleProjectBenchUtil.getPublishVersion(getPageCache());
                    // A cached publish version means the page shows a released plan. It is
                    // compared with the project's latest published version id. On a mismatch the
                    // user is asked, and the newer id travels as the confirm's custom value, so
                    // the reload continues in confirmCallBack instead of here.
                    if (StringUtils.isNotBlank(publishVersion)) {
                        DynamicObject publishVersionDyn = SingleProjectBenchUtil.queryPublishVersion(Long.parseLong(projectId));
                        if (!StringUtils.equals(publishVersionDyn.getString("id"), publishVersion)) {
                            //发布版，非当前版本，提示是否更新到最新版本
                            ConfirmCallBackListener confirmListener = new ConfirmCallBackListener(LOADNEWVERSIONCONFIRM, this);
                            String msg = ResManager.loadKDString("当前项目存在最新发布版本的计划，是否更新？", "SingleProjectBenchBusiOpEdit_11", "mmc-pmts-formplugin", new Object[0]);
                            this.getView().showConfirm(msg, null, MessageBoxOptions.YesNo, null, confirmListener, null,
                                    publishVersionDyn.getString("id"));
                            return;
                        }
                    }
                    // When the version is current, or no version is cached, the project page is
                    // reopened asynchronously and the tree data is sent again from the cached
                    // context.
                    SingleProjectBenchUtil.asynOpenProjectPage(this.getView(), Long.parseLong(projectId));
                    ProjectTreeDataBuildHelper.sendProjectTreeData(this.getView(), context);
                }
                break;
            case "togantt":
                //项目计划进度预排
                String projectId = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                if (StringUtils.isBlank(projectId)) {
                    return;
                }
                String publishVersion = SingleProjectBenchUtil.getPublishVersion(getPageCache());
                // A cached publish version selects the release-version list. Otherwise the
                // editable Gantt list is opened.
                ListShowParameter showGanttParameter = ShowFormHelper.createShowListForm(StringUtils.isNotBlank(publishVersion) ? "pmts_task_release_version" : "pmts_task_gantt", false, 0, false);
                showGanttParameter.setStatus(OperationStatus.EDIT);
                showGanttParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // One filter model on projectnum is built, with the current project id as its only
                // default value. For project 123 the defaults are ["123"].
                List<GanttFilterParamModel> filterParamModels = new ArrayList<>(10);
                GanttFilterParamModel paramModel = new GanttFilterParamModel();
                paramModel.setFieldName("projectnum");
                paramModel.setqFilter(null);//默认无数据，默认数据从【defaultValues】中获取
                List<String> defaultList = new ArrayList<>(1);
                defaultList.add(projectId);
                paramModel.setDefaultValues(defaultList);
                filterParamModels.add(paramModel);
                showGanttParameter.setCaption(ResManager.loadKDString("项目计划进度预排", "SingleProjectBenchBusiOpEdit_8", "mmc-pmts-formplugin", new Object[0]));
                // The released-version view also receives versionId and replaces the caption set
                // just above.
                if (StringUtils.isNotBlank(publishVersion)) {
                    showGanttParameter.setCustomParam("versionId", publishVersion);
                    showGanttParameter.setCaption(ResManager.loadKDString("项目计划进度发布版本", "SingleProjectBenchBusiOpEdit_10", "mmc-pmts-formplugin", new Object[0]));
                }
                // The filter models are serialized to JSON under filterColumn. The default scheme
                // is applied before showForm, so it is in place when the list opens.
                showGanttParameter.setCustomParam("filterColumn", SerializationUtils.toJsonString(filterParamModels));
                GanttCommandUtils.openGanttDealDefaultScheme(showGanttParameter);
                this.getView().showForm(showGanttParameter);
                break;
            default:
                break;
        }
    }


    /**
     * 警告：不准予新增物料需求
     */
    private void warnMaterialDemandAdditionNotPermitted() {
        this.getView().showTipNotification(
                ResManager.loadKDString("该节点不允许新增物料需求。", "SingleProjectBenchBusiOpEdit_9", "mmc-pmpd-formplugin", new Object[0]));
    }

    /**
     * Reacts to forms closing. Each branch needs its own action id, and most also need non-null
     * return data, before the tree or list is reloaded.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String key = event.getActionId();
        if (StringUtils.equals("addproject", key) && event.getReturnData() != null) {
            // The new project's id comes back as the return data string.
            String projectIdStr = (String)event.getReturnData();
            //项目数据新增了，强制刷新数据
            getPageCache().remove(CACHE_WBS_DEFAULT);
            getPageCache().remove(CACHE_TASK_DEFAULT);
            getPageCache().put("ignorelock", "true");
            //刷新明细
            ListView view = (ListView) this.getView();
            // The list view registers its listener before commonSearch drives the filter
            // container.
            view.registerListener();
            FilterContainer filtercontainerap = this.getControl("filtercontainerap");
            List<Map<String, List<Object>>> filterList = new ArrayList<>();
            // One common-filter row is built as parallel FieldName, Value and Compare lists, and
            // LinkedHashMap keeps that key order. For project id "123" the row is FieldName
            // [project.id], Value ["123"], Compare [""].
            Map<String, List<Object>> filterMap = new LinkedHashMap<>(3);
            List<Object> fieldNameList = new ArrayList<>(10);
            fieldNameList.add("project.id");
            List<Object> valueList = new ArrayList<>(10);
            valueList.add(projectIdStr);
            List<Object> compareList = new ArrayList<>(10);
            compareList.add("");
            filterMap.put("FieldName", fieldNameList);
            filterMap.put("Value", valueList);
            filterMap.put("Compare", compareList);
            filterList.add(filterMap);
            // The search runs with an empty first list and the single project row, scoped to the
            // pmts_single_project_bench form.
            filtercontainerap.commonSearch(new ArrayList<>(), filterList, "pmts_single_project_bench");
        } else if (StringUtils.equals("addwbs", key) && ( event.getReturnData() != null || StringUtils.isNotBlank(getPageCache().get("fastSaveId")))) {
            //WBS数据新增了,刷新树
            ProjectTreeDataBuildHelper.openReturnData(event, this.getView(), "pmts_wbs");
        } else if (StringUtils.equals("addtask", key) && event.getReturnData() != null) {
            //任务数据新增了,刷新树
            ProjectTreeDataBuildHelper.openReturnData(event, this.getView(), "pmts_task");
        } else if (StringUtils.equals("addmaterial", key) && event.getReturnData() != null) {
            // 物料需求新增了，刷新树
            getPageCache().put("ignorelock", "true");
            // Uses the same reload path as the WBS and task branches, keyed by the material demand
            // entity. ignorelock is put in the cache first.
            ProjectTreeDataBuildHelper.openReturnData(event, this.getView(), "pmts_materialreqlist");

        }else if ("batmodifytask".equals(key)) {
            //批量修改任务后局部刷新树
            ProjectTreeDataBuildHelper.partRefresh(this.getView(), "");
        }else if(StringUtils.equals("updateTree", event.getActionId()) && event.getReturnData() != null
                && StringUtils.equals(event.getReturnData().toString(), "updateProjectTree")){
            //修改后刷新树
            String dataId = getView().getPageCache().get("modifyId");
            // With no modifyId cached, the selection is cleared and the whole project page is
            // reopened. The partial refresh below then runs with that blank id, if a context
            // exists.
            if(StringUtils.isBlank(dataId)){
                getView().getPageCache().remove("selectEntity");
                getView().getPageCache().remove("selectDataId");
                String projectId = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                SingleProjectBenchUtil.asynOpenProjectPage(this.getView(), Long.parseLong(projectId));
            }
            ProjectTreeBuildContext context = SingleProjectBenchUtil.getContextByCache(getView().getPageId());
            if (context != null) {
                ProjectTreeDataBuildHelper.partRefresh(getView() , dataId);
            }
        }
    }

    /**
     * Completes the two confirm flows: deletion of the selected record, and switching to the
     * latest published plan version.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (StringUtils.equals(event.getCallBackId(), SELFDELETECONFIRM) && event.getResult() == MessageBoxResult.Yes) {
            // Sets operation variables so that the delete runs with warnings and interaction
            // marked as ignored and tagged as coming from a message callback.
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ignorewarn", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("ignoreinteraction", String.valueOf(Boolean.TRUE));
            operateOption.setVariableValue("sourceevent", "Operation");
            operateOption.setVariableValue("sourceName", "MessageCallBackType");
            // 删除的时候不需要更新界面
            String showChangePageId = this.getPageCache().get("flex_change");
            IFormView showView = SessionManager.getCurrent().getView(showChangePageId);
            operateOption.setVariableValue("notNeedUpdate", String.valueOf(true));
            OperationResult operationResult = showView.invokeOperation("delete", operateOption);
            // On success the selection is cleared, the project page is reopened and the tree is
            // partly refreshed with a null id. On failure the operation result is shown and the
            // selection is kept.
            if (operationResult.isSuccess()) {
                getView().getPageCache().remove("selectEntity");
                getView().getPageCache().remove("selectDataId");
                String projectId = SingleProjectBenchUtil.getProjectIdStr(getPageCache());
                SingleProjectBenchUtil.asynOpenProjectPage(this.getView(), Long.parseLong(projectId));
                ProjectTreeDataBuildHelper.partRefresh(this.getView(), null);
            } else {
                this.getView().showOperationResult(operationResult);
            }
            // 清除不更新项目树的标识
            this.getPageCache().remove("notUpdateProjectTree");
        }
        // Yes stores the newer version id. Either answer then reloads the page and tree, so No
        // reloads against the version that was already cached.
        if (StringUtils.equals(event.getCallBackId(), LOADNEWVERSIONCONFIRM)) {
            String publishVersionId = event.getCustomVaule();
            if (event.getResult() == MessageBoxResult.Yes) {
                getPageCache().put("publishVersionId", publishVersionId);
            }
            // Long.parseLong throws if the cached project id is blank. The refresh path that opens
            // this confirm parses the same id first.
            long projectId = Long.parseLong(SingleProjectBenchUtil.getProjectIdStr(getPageCache()));
            ProjectTreeBuildContext context = SingleProjectBenchUtil.getContextByCache(getView().getPageId());
            SingleProjectBenchUtil.asynOpenProjectPage(this.getView(), projectId);
            ProjectTreeDataBuildHelper.sendProjectTreeData(this.getView(), context);
        }
    }


}
