package kd.pmc.pmts.common.util.workbench;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bd.mpdm.common.gantt.util.GanttBigObjectCache;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.common.model.workbench.GanttDataSourceModel;

/**
 * The project tree's configuration and pages: the bench configuration of a project, the chain of
 * entities the tree shows, the bill of a node shown in a container, and the page-cache entries a
 * freshly sent tree replaces.
 */
public class ProjectTreeUtil {
    /** The bench configuration entity. */
    public static final String CONFIG_ENTITY = "pmts_benchconfig";
    private static final String BUSI_PLUGIN = "kd.pmc.pmts.formplugin.workbench.SingleProjectBenchBusiOpEdit";
    private static final String MENU_KEYS = "treeMenuKeys";

    private ProjectTreeUtil() {
    }

    /**
     * The configuration for the project's type; without one, the configuration for no type; null
     * when neither exists (or the project does not).
     */
    public static DynamicObject getProjectBenchConfig(Object projectId) {
        DynamicObject project = QueryServiceHelper.queryOne("pmpd_project", "id,pjtype", new QFilter[]{new QFilter("id", "=", projectId)});
        if (project == null) {
            return null;
        }
        for (long type : new long[]{project.getLong("pjtype"), 0L}) {
            DynamicObject config = QueryServiceHelper.queryOne(CONFIG_ENTITY, "id", new QFilter[]{new QFilter("projecttype", "=", type)});
            if (config != null) {
                return loadProjectBenchConfig(config.getLong("id"));
            }
        }
        return null;
    }

    public static DynamicObject loadProjectBenchConfig(long configId) {
        return BusinessDataServiceHelper.loadSingle(configId, CONFIG_ENTITY);
    }

    /**
     * The configured entities the data source links, leaf first and root last: an entity comes
     * after every entity whose upper level it is. A configured entity with no configured upper
     * entity is the root.
     */
    public static List<String> getPatchRelation(DynamicObject config, GanttDataSourceModel sourceModel) {
        List<String> entities = new ArrayList<>();
        for (DynamicObject row : config.getDynamicObjectCollection("configentry")) {
            DynamicObject entity = row.getDynamicObject("confentity");
            if (entity != null && !entities.contains(entity.getString("number"))) {
                entities.add(entity.getString("number"));
            }
        }
        Map<String, Integer> depths = new HashMap<>();
        for (String entity : entities) {
            depth(entity, entities, sourceModel.getUpEntityMap(), depths, new ArrayList<>());
        }
        List<String> relation = new ArrayList<>(entities);
        relation.sort((a, b) -> Integer.compare(depths.get(b), depths.get(a)));
        return relation;
    }

    /** Levels below the root: one more than the deepest configured upper entity (self links count none). */
    private static int depth(String entity, List<String> entities, Map<String, List<String>> upEntityMap,
                             Map<String, Integer> depths, List<String> path) {
        Integer known = depths.get(entity);
        if (known != null) {
            return known;
        }
        path.add(entity);
        int depth = 0;
        for (String up : upEntityMap.getOrDefault(entity, Collections.emptyList())) {
            if (entities.contains(up) && !path.contains(up)) {
                depth = Math.max(depth, depth(up, entities, upEntityMap, depths, path) + 1);
            }
        }
        path.remove(entity);
        depths.put(entity, depth);
        return depth;
    }

    /**
     * Shows the bill of a node in the container: in the layout the configuration opens the entity
     * with (the entity's own form when none), in EDIT. The container's page id goes to the page
     * cache under the container key and the bill id under modifyId; the bill's close with
     * "updateProjectTree" reaches the bench operations plug-in as updateTree.
     */
    @SuppressWarnings("unchecked")
    public static void showBillFormInContainer(IFormView view, String entityKey, long id, String containerKey) {
        Map<String, String> openPage = (Map<String, String>) GanttBigObjectCache.get(view.getPageId(), "openPage");
        String formId = openPage == null ? null : openPage.get(entityKey);
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(StringUtils.isBlank(formId) ? entityKey : formId);
        parameter.setPkId(id);
        parameter.setStatus(OperationStatus.EDIT);
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey(containerKey);
        String pageId = containerKey + "_" + id + "_" + view.getPageId();
        parameter.setPageId(pageId);
        parameter.setCloseCallBack(new CloseCallBack(BUSI_PLUGIN, "updateTree"));
        view.getPageCache().put(containerKey, pageId);
        view.getPageCache().put("modifyId", String.valueOf(id));
        view.showForm(parameter);
    }

    /**
     * A tree just sent has new node ids: the node remembered for reselecting and the stashed click
     * of the old tree are dropped. The menu actions of the configuration shown replace those of
     * the tree before, under "<entity>_<menu key>".
     */
    public static void removeCache(IFormView view) {
        IPageCache pageCache = view.getPageCache();
        pageCache.remove("cur_nodeid");
        pageCache.remove("CustomEventArgs");
        String oldKeys = pageCache.get(MENU_KEYS);
        if (StringUtils.isNotBlank(oldKeys)) {
            for (String key : SerializationUtils.fromJsonStringToList(oldKeys, String.class)) {
                pageCache.remove(key);
            }
        }
        List<String> keys = new ArrayList<>();
        String configId = pageCache.get("workconfigid");
        if (StringUtils.isNotBlank(configId)) {
            for (DynamicObject row : loadProjectBenchConfig(Long.parseLong(configId)).getDynamicObjectCollection("configentry")) {
                DynamicObject entity = row.getDynamicObject("confentity");
                for (DynamicObject menu : row.getDynamicObjectCollection("menuentry")) {
                    if (entity != null && StringUtils.isNotBlank(menu.getString("actionclass"))) {
                        String key = entity.getString("number") + "_" + menu.getString("menukey");
                        pageCache.put(key, menu.getString("actionclass"));
                        keys.add(key);
                    }
                }
            }
        }
        pageCache.put(MENU_KEYS, SerializationUtils.toJsonString(keys));
    }
}
