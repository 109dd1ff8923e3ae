/*
 * Holds the inputs of one project tree build and derives from them the per-entity maps the tree
 * reads: filters, sorts, upper-level fields, icons, menus, column mappings and the field list each
 * entity selects. setConfigInfo needs the data source, configuration, entity list, page id and
 * publish flag set first. Because it clears and refills the derived maps, it has to run again
 * after any of them changes. The derived maps are final and handed out directly, so later
 * additions by callers go into the same maps that setConfigInfo rebuilds.
 */
package kd.pmc.pmts.common.model.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.pmc.pmts.common.consts.workbench.SingleProjectWorkBenchConst;
import kd.pmc.pmts.common.util.workbench.SingleProjectBenchUtil;

/**
 * Everything one build of the project tree needs: the bench page, the bench configuration, the
 * Gantt data source, the entity chain (leaf to root), the page filters, and the per-entity maps
 * setConfigInfo works out from them.
 */
public class ProjectTreeBuildContext {
    /**
     * A boxed flag. setConfigInfo unboxes it, so a null value fails there.
     */
    private Boolean isPublish = Boolean.FALSE;
    private String pageId;
    private DynamicObject configDyn;
    private GanttDataSourceModel ganttSourceModel;
    /**
     * Entity numbers of the tree; only these entities get a field list and, when versioned, a
     * version filter.
     */
    private List<String> patchRelation = new ArrayList<>();
    private Map<String, String> entityOpenPageMap = new HashMap<>();
    private List<QFilter> qFilters = new ArrayList<>();
    private String requestId = "";
    private String treeNameKey = "";
    private List<DynamicObject> colDynList = new ArrayList<>();

    private final Map<String, String> entityIconMap = new HashMap<>();
    /**
     * Because these maps are cleared and refilled rather than replaced, references callers already
     * hold stay valid and see the new content.
     */
    private final Map<String, List<QFilter>> entityFilterMap = new HashMap<>();
    private final Map<String, String> entityFieldMap = new HashMap<>();
    private final Map<String, String> entitySortMap = new HashMap<>();
    private final Map<String, List<ProjectTreeMenuModel>> entityMenuMap = new HashMap<>();
    /**
     * setConfigInfo neither clears nor fills this map, so its content survives a rebuild.
     */
    private final Map<String, Set<String>> entityMenuApplyIdMap = new HashMap<>();
    private final Map<String, List<String>> entityUpFieldMap = new HashMap<>();
    private final Map<String, Map<String, String>> entityColFieldMap = new HashMap<>();

    /**
     * Fills the per-entity maps. Filters, sorts and upper-level fields come from the data source;
     * the versioned entities are limited to the published version shown (publish mode) or to the
     * plan rows, which belong to no version. Icons, menus and the column-to-field mapping come from
     * the configuration's entity rows. Each entity selects its id, initid (versioned entities), its
     * own parent (when it has one), its upper-level fields, its sort fields and its mapped fields.
     */
    public void setConfigInfo() {
        // Clearing first makes setConfigInfo repeatable: entities dropped from the configuration
        // or data source leave no stale entries.
        entityFilterMap.clear();
        entitySortMap.clear();
        entityUpFieldMap.clear();
        entityIconMap.clear();
        entityMenuMap.clear();
        entityColFieldMap.clear();
        entityFieldMap.clear();
        // Filter lists are copied, so the version filter added below does not alter the data
        // source's own lists. The QFilter objects themselves are shared.
        ganttSourceModel.getEntityFilterMap().forEach((entity, filters) -> entityFilterMap.put(entity, new ArrayList<>(filters)));
        entitySortMap.putAll(ganttSourceModel.getEntitySortMap());
        ganttSourceModel.getEntityUpFieldMap().forEach((entity, fields) -> entityUpFieldMap.put(entity, new ArrayList<>(fields)));
        // In plan mode the filter is version = 0, the plan rows. In publish mode it uses the
        // cached publish version, or 0 when none is cached.
        long versionId = getIsPublish() ? publishVersionId() : 0L;
        for (String entity : SingleProjectWorkBenchConst.VERSION_ENTITY_LIST) {
            // A versioned entity that is not part of this tree gets no version filter.
            if (patchRelation.contains(entity)) {
                entityFilterMap.computeIfAbsent(entity, e -> new ArrayList<>()).add(new QFilter("version", "=", versionId));
            }
        }
        // configDyn must be set before this call; its configentry rows supply icons, menus and
        // column mappings.
        for (DynamicObject row : configDyn.getDynamicObjectCollection("configentry")) {
            DynamicObject confEntity = row.getDynamicObject("confentity");
            // Rows without an entity are skipped. A later row for the same entity replaces the
            // earlier row's menus and mappings, but keeps the earlier icon when the later one is
            // blank.
            if (confEntity == null) {
                continue;
            }
            String entity = confEntity.getString("number");
            if (StringUtils.isNotBlank(row.getString("icon"))) {
                entityIconMap.put(entity, row.getString("icon"));
            }
            entityMenuMap.put(entity, menus(entity, row));
            Map<String, String> colFields = new HashMap<>();
            if (StringUtils.isNotBlank(row.getString("fieldmapping"))) {
                // Each JSON object maps its fieldIndentif to its fieldConfTag; if a column key
                // appears twice, the last one wins.
                for (Map<?, ?> mapping : SerializationUtils.fromJsonStringToList(row.getString("fieldmapping"), Map.class)) {
                    colFields.put((String) mapping.get("fieldIndentif"), (String) mapping.get("fieldConfTag"));
                }
            }
            entityColFieldMap.put(entity, colFields);
        }
        // Example: for pmts_task without a parent property, with up field projectnum, sort "number
        // desc" and one column mapped to planstartdate, the field list becomes
        // "id,initid,projectnum,number,planstartdate".
        for (String entity : patchRelation) {
            // Keeps the order in which fields are first added and drops duplicates, so a sort
            // field that is also an upper-level field is selected once.
            Set<String> fields = new LinkedHashSet<>();
            fields.add("id");
            if (SingleProjectWorkBenchConst.VERSION_ENTITY_LIST.contains(entity)) {
                fields.add("initid");
            }
            // parent is selected only when the entity's metadata defines it, so the query never
            // names a field the entity lacks.
            if (EntityMetadataCache.getDataEntityType(entity).findProperty("parent") != null) {
                fields.add("parent");
            }
            fields.addAll(entityUpFieldMap.getOrDefault(entity, new ArrayList<>()));
            String sort = entitySortMap.get(entity);
            if (StringUtils.isNotBlank(sort)) {
                for (String item : sort.split(",")) {
                    // Cuts a sort item such as "number desc" down to its field name by dropping
                    // everything after the first whitespace.
                    fields.add(item.trim().split("\\s+")[0]);
                }
            }
            // Mapped fields come last, in HashMap order, so their order among themselves is not
            // fixed.
            fields.addAll(entityColFieldMap.getOrDefault(entity, new HashMap<>()).values());
            entityFieldMap.put(entity, String.join(",", fields));
        }
    }

    private long publishVersionId() {
        // Reads the version from the current session's cache for pageId. A missing cache or a
        // blank value gives 0, and a non-numeric value throws NumberFormatException.
        IPageCache pageCache = SessionManager.getCurrent().getPageCache(pageId);
        String versionId = pageCache == null ? null : SingleProjectBenchUtil.getPublishVersion(pageCache);
        return StringUtils.isBlank(versionId) ? 0L : Long.parseLong(versionId);
    }

    private static List<ProjectTreeMenuModel> menus(String entity, DynamicObject configRow) {
        List<ProjectTreeMenuModel> menus = new ArrayList<>();
        // Each menuentry row becomes one menu, in entry order; a row without a condition gets no
        // filters.
        for (DynamicObject menuRow : configRow.getDynamicObjectCollection("menuentry")) {
            ProjectTreeMenuModel menu = new ProjectTreeMenuModel();
            menu.setKey(menuRow.getString("menukey"));
            menu.setName(menuRow.getString("menuname"));
            String condition = menuRow.getString("menufilter");
            if (StringUtils.isNotBlank(condition)) {
                // The JSON condition is parsed against the entity's own metadata and turned into
                // QFilters for the menu.
                FilterBuilder builder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entity),
                        SerializationUtils.fromJsonString(condition, FilterCondition.class));
                builder.buildFilter(false);
                menu.setqFilters(builder.getQFilters());
            }
            menus.add(menu);
        }
        return menus;
    }

    public Boolean getIsPublish() {
        return isPublish;
    }

    public void setIsPublish(Boolean isPublish) {
        this.isPublish = isPublish;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public DynamicObject getConfigDyn() {
        return configDyn;
    }

    public void setConfigDyn(DynamicObject configDyn) {
        this.configDyn = configDyn;
    }

    public void setGanttSourceModel(GanttDataSourceModel ganttSourceModel) {
        this.ganttSourceModel = ganttSourceModel;
    }

    public List<String> getPatchRelation() {
        return patchRelation;
    }

    public void setPatchRelation(List<String> patchRelation) {
        this.patchRelation = patchRelation;
    }

    public Map<String, String> getEntityOpenPageMap() {
        return entityOpenPageMap;
    }

    public void setEntityOpenPageMap(Map<String, String> entityOpenPageMap) {
        this.entityOpenPageMap = entityOpenPageMap;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public String getTreeNameKey() {
        return treeNameKey;
    }

    public void setTreeNameKey(String treeNameKey) {
        this.treeNameKey = treeNameKey;
    }

    public List<DynamicObject> getColDynList() {
        return colDynList;
    }

    public void setColDynList(List<DynamicObject> colDynList) {
        this.colDynList = colDynList;
    }

    public Map<String, String> getEntityIconMap() {
        return entityIconMap;
    }

    public Map<String, List<QFilter>> getEntityFilterMap() {
        return entityFilterMap;
    }

    public Map<String, String> getEntityFieldMap() {
        return entityFieldMap;
    }

    public Map<String, String> getEntitySortMap() {
        return entitySortMap;
    }

    public Map<String, List<ProjectTreeMenuModel>> getEntityMenuMap() {
        return entityMenuMap;
    }

    public Map<String, Set<String>> getEntityMenuApplyIdMap() {
        return entityMenuApplyIdMap;
    }

    public Map<String, List<String>> getEntityUpFieldMap() {
        return entityUpFieldMap;
    }

    /** Per entity: tree or data column key (fieldindentif) to the entity field it shows. */
    public Map<String, Map<String, String>> getEntityColFieldMap() {
        return entityColFieldMap;
    }
}
