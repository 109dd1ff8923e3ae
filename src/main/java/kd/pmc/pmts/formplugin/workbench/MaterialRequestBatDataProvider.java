/*
 * Fills the entry sourceseq column of each list page after the base provider loads it, reading it
 * from the source entries that those entries point to. The page's nonzero entry ids are collected
 * first. One query on pmts_materialreqlistbat then gives each entry its source type and source
 * entry id. The source entry ids are grouped by type, keeping only "A" and "B", and the helper is
 * called once per type. Its results go into one map keyed "type:id", and a final pass over the
 * rows copies the value across. Each stage returns early on empty input, so no query runs for
 * nothing.
 */
package kd.pmc.pmts.formplugin.workbench;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmts.business.helper.MaterialRequestListHelper;

/**
 * 单据汇总列表数据提供器.
 *
 * <p>在 getData 内部完成分录 sourceseq 填充。</p>
 *
 * @see MaterialRequestListDataProvider
 */
public class MaterialRequestBatDataProvider extends ListDataProvider {

    /**
     * One path serves the row reads, the query's select list and its filter, so all three use the
     * same key for an entry.
     */
    private static final String ENTRY_ID = "entryentity.id";
    private static final String ENTRY_SOURCESEQ = "entryentity.sourceseq";

    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // The base provider builds the page; this class only adds to the rows it returns, in
        // place.
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        fillSourceSeqIfNeeded(rows);
        return rows;
    }

    /**
     * 填充 sourceseq 字段.
     */
    void fillSourceSeqIfNeeded(DynamicObjectCollection rows) {
        // 1. 安全地收集 entryId（字段不存在时返回空列表）
        List<Long> entryIds = collectEntryIds(rows);
        // Reached when the rows have no entry id property or every id is zero; the rows are
        // returned unchanged.
        if (entryIds.isEmpty()) {
            return;
        }
        
        // 2. 一次查询获取所有分录的源单信息
        Map<Long, EntrySourceInfo> entrySourceMap = queryEntrySourceInfo(entryIds);
        // None of the page's ids matched a record in the query, so there is nothing to look up.
        if (entrySourceMap.isEmpty()) {
            return;
        }
        
        // 3. 提取分录 ID 并按单据类型分组
        Map<String, List<Long>> sourceEntryIdsByType = groupSourceEntryIdsByType(entrySourceMap);
        
        // 4. 批量查询并缓存源单信息
        Map<String, Map<String, Object>> allSourceInfoMap = queryAllSourceInfo(sourceEntryIdsByType);
        
        // 5. 一次遍历完成填充
        fillSourceSeq(rows, entrySourceMap, allSourceInfoMap);
    }

    /**
     * 防御性地收集 entryId 列表
     *
     * @param rows 数据集合
     * @return entryId 列表（字段不存在时返回空列表）
     */
    List<Long> collectEntryIds(DynamicObjectCollection rows) {
        // Sized to the page, since each row adds at most one id.
        List<Long> entryIds = new ArrayList<>(rows.size());
        // 防御性检查：字段不存在时安全地跳过
        if (rows.getDynamicObjectType().getProperty(ENTRY_ID) == null) {
            return entryIds;
        }
        for (DynamicObject row : rows) {
            long entryId = row.getLong(ENTRY_ID);
            // An id of zero is treated as no entry and is never queried.
            if (entryId != 0L) {
                entryIds.add(entryId);
            }
        }
        return entryIds;
    }

    /**
     * 查询分录的源单信息
     *
     * @param entryIds 分录 ID 列表
     * @return Map<entryId, EntrySourceInfo>
     */
    Map<Long, EntrySourceInfo> queryEntrySourceInfo(List<Long> entryIds) {
        Map<Long, EntrySourceInfo> resultMap = new HashMap<>(entryIds.size());
        String selectFields = "entryentity.id,entryentity.sourcetype,entryentity.sourceentryid";
        // A single "in" filter over every id on the page makes this one query per page instead of
        // one per row.
        QFilter filter = new QFilter(ENTRY_ID, "in", entryIds);
        
        // try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MaterialRequestBatDataProvider_queryEntrySource",
                "pmts_materialreqlistbat",
                selectFields,
                filter.toArray(),
                "")) {
            for (Row row : ds) {
                // If the same entry id comes back more than once, the later put overwrites the
                // earlier one, so each entry keeps one source pair.
                long eid = row.getLong(ENTRY_ID);
                String sourceType = row.getString("entryentity.sourcetype");
                long sourceEntryId = row.getLong("entryentity.sourceentryid");
                resultMap.put(eid, new EntrySourceInfo(sourceType, sourceEntryId));
            }
        }
        return resultMap;
    }

    /**
     * 将分录按源单类型分组
     *
     * @param entrySourceMap 分录源单信息 Map
     * @return Map<sourceType, List<sourceEntryId>>
     */
    Map<String, List<Long>> groupSourceEntryIdsByType(Map<Long, EntrySourceInfo> entrySourceMap) {
        // Small capacity because at most the two accepted types become keys.
        Map<String, List<Long>> result = new HashMap<>(4);
        for (EntrySourceInfo info : entrySourceMap.values()) {
            // 跳过无效的源单类型
            if (!"A".equals(info.sourceType)
                    && !"B".equals(info.sourceType)) {
                continue;
            }
            // Two entries that share a source entry add the same id twice; the list is passed on
            // without removing duplicates.
            result.computeIfAbsent(info.sourceType, k -> new ArrayList<>(10))
                  .add(info.sourceEntryId);
        }
        return result;
    }

    /**
     * 批量查询所有源单信息并缓存
     *
     * @param sourceEntryIdsByType 按类型分组的源单分录 ID
     * @return Map<"sourceType:sourceEntryId", sourceBillInfo>
     */
    Map<String, Map<String, Object>> queryAllSourceInfo(Map<String, List<Long>> sourceEntryIdsByType) {
        Map<String, Map<String, Object>> allSourceInfoMap = new HashMap<>(16);
        
        for (Map.Entry<String, List<Long>> entry : sourceEntryIdsByType.entrySet()) {
            String sourceType = entry.getKey();
            // One helper call per type present, so at most two calls per page.
            Map<Long, Map<String, Object>> infoMap =
                    MaterialRequestListHelper.querySourceBillInfoByType(sourceType, entry.getValue());
            
            // 将结果缓存，使用 sourceType:sourceEntryId 作为 key
            for (Map.Entry<Long, Map<String, Object>> infoEntry : infoMap.entrySet()) {
                // The type prefix keeps ids of different types apart: id 5 of type A and id 5 of
                // type B are stored as "A:5" and "B:5".
                allSourceInfoMap.put(
                        buildSourceKey(sourceType, infoEntry.getKey()),
                        infoEntry.getValue()
                );
            }
        }
        return allSourceInfoMap;
    }

    /**
     * 构建源单信息缓存的 key
     */
    static String buildSourceKey(String sourceType, Long entryId) {
        // Both the cache writer and the row filler build keys here, so their formats always match;
        // "A" with 1001 gives "A:1001".
        return sourceType + ":" + entryId;
    }

    /**
     * 一次遍历完成填充
     *
     * @param rows            数据集合
     * @param entrySourceMap  分录源单信息
     * @param allSourceInfoMap 所有源单信息
     */
    void fillSourceSeq(DynamicObjectCollection rows,
                       Map<Long, EntrySourceInfo> entrySourceMap,
                       Map<String, Map<String, Object>> allSourceInfoMap) {
        // Nothing was found for any type, so the rows are left untouched.
        if (allSourceInfoMap.isEmpty()) {
            return;
        }
        
        for (DynamicObject row : rows) {
            // Rows whose entry id is zero, or was not returned by the query, find no info and are
            // skipped.
            long entryId = row.getLong(ENTRY_ID);
            EntrySourceInfo info = entrySourceMap.get(entryId);
            if (info == null) {
                continue;
            }
            
            // The long source entry id is boxed to Long and concatenated, giving the same text the
            // cache writer produced.
            String key = buildSourceKey(info.sourceType, info.sourceEntryId);
            Map<String, Object> sourceInfo = allSourceInfoMap.get(key);
            if (sourceInfo != null) {
                // Copies whatever the helper map holds under "sourceseq", which may be null; rows
                // without a match keep their current value.
                row.set(ENTRY_SOURCESEQ, sourceInfo.get("sourceseq"));
            }
        }
    }

    /**
     * 分录源单信息
     */
    private static class EntrySourceInfo {
        /**
         * Holds the two columns read for one entry; the fields are final and set once in the
         * constructor.
         */
        final String sourceType;
        final long sourceEntryId;

        EntrySourceInfo(String sourceType, long sourceEntryId) {
            this.sourceType = sourceType;
            this.sourceEntryId = sourceEntryId;
        }
    }
}
