/*
 * Fills the header-level sourceseq column of each pmts_materialreqlist list page after the base
 * provider loads it. Each bill carries its own sourcetype and sourceentryid. The nonzero bill ids
 * of the page are queried in one batch for that pair. The source entry ids are grouped by type,
 * keeping only "A" and "B", and the helper is called once per type. Its results are flattened into
 * a map keyed "type:id", and one pass over the rows copies each bill's sourceseq. Every stage
 * returns early on empty input.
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
 * 项目领料需求单列表数据提供器.
 *
 * <p>通过 ListDataProvider.getData() 获取数据后立即填充 sourceseq，
 * 再返回填充后的数据集合。</p>
 */
public class MaterialRequestListDataProvider extends ListDataProvider {

    /**
     * 重写 getData 方法，完成 sourceseq 填充.
     *
     * @param start 起始位置（用于转发给 super）
     * @param limit 每页数量（用于转发给 super）
     * @return 填充后的数据集合
     */
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // Rows are filled in place and the same collection is returned; an empty page triggers no
        // queries.
        DynamicObjectCollection rows = super.getData(start, limit);
        if (rows.isEmpty()) {
            return rows;
        }
        fillSourceSeqIfNeeded(rows);
        return rows;
    }

    /**
     * 填充 sourceseq 字段
     * 核心思路：一次性批量查询，避免逐行查询
     *
     * @param rows 数据集合
     */
    void fillSourceSeqIfNeeded(DynamicObjectCollection rows) {
        // Returns early when every row has id zero.
        List<Long> billIds = collectBillIds(rows);
        if (billIds.isEmpty()) {
            return;
        }

        // An empty map means none of the page's ids matched a bill.
        Map<Long, BillSourceInfo> billSourceMap = queryBillSourceInfo(billIds);
        if (billSourceMap.isEmpty()) {
            return;
        }

        Map<String, List<Long>> sourceEntryIdsByType = groupSourceEntryIdsByType(billSourceMap);
        Map<String, Map<String, Object>> allSourceInfoMap = queryAllSourceInfo(sourceEntryIdsByType);
        fillSourceSeq(rows, billSourceMap, allSourceInfoMap);
    }

    /**
     * 收集 ID 列表
     *
     * @param rows 数据集合
     * @return ID 列表
     */
    List<Long> collectBillIds(DynamicObjectCollection rows) {
        List<Long> billIds = new ArrayList<>(rows.size());
        // Each row adds at most one id; an id of zero is never queried.
        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            if (id != 0L) {
                billIds.add(id);
            }
        }
        return billIds;
    }

    /**
     * 查询单据的源单信息
     *
     * @param billIds 单据 ID 列表
     * @return Map<billId, BillSourceInfo>
     */
    Map<Long, BillSourceInfo> queryBillSourceInfo(List<Long> billIds) {
        Map<Long, BillSourceInfo> resultMap = new HashMap<>(billIds.size());
        String selectFields = "id,sourcetype,sourceentryid";
        // One "in" filter over all ids gives a single query per page.
        QFilter filter = new QFilter("id", "in", billIds);

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MaterialRequestListDataProvider_queryBillSource",
                "pmts_materialreqlist",
                selectFields,
                filter.toArray(),
                "")) {
            for (Row row : ds) {
                long id = row.getLong("id");
                String sourceType = row.getString("sourcetype");
                long sourceEntryId = row.getLong("sourceentryid");
                // A repeated id overwrites its earlier pair, so each bill keeps one source pair.
                resultMap.put(id, new BillSourceInfo(sourceType, sourceEntryId));
            }
        }
        return resultMap;
    }

    /**
     * 将分录按源单类型分组
     *
     * @param billSourceMap 单据源单信息 Map
     * @return Map<sourceType, List<sourceEntryId>>
     */
    Map<String, List<Long>> groupSourceEntryIdsByType(Map<Long, BillSourceInfo> billSourceMap) {
        Map<String, List<Long>> result = new HashMap<>(4);
        for (BillSourceInfo info : billSourceMap.values()) {
            // 跳过无效的源单类型
            if (!"A".equals(info.sourceType)
                    && !"B".equals(info.sourceType)) {
                continue;
            }
            // Bills that share a source entry add the same id twice; the list is not deduplicated.
            result.computeIfAbsent(info.sourceType, k -> new ArrayList<>(10))
                  .add(info.sourceEntryId);
        }
        return result;
    }

    /**
     * 批量查询所有源单信息
     *
     * @param sourceEntryIdsByType 按类型分组的源单分录 ID
     * @return Map<"sourceType:sourceEntryId", sourceBillInfo>
     */
    Map<String, Map<String, Object>> queryAllSourceInfo(Map<String, List<Long>> sourceEntryIdsByType) {
        Map<String, Map<String, Object>> allSourceInfoMap = new HashMap<>(16);

        for (Map.Entry<String, List<Long>> entry : sourceEntryIdsByType.entrySet()) {
            String sourceType = entry.getKey();
            // At most two helper calls per page, one for each accepted type present.
            Map<Long, Map<String, Object>> infoMap =
                    MaterialRequestListHelper.querySourceBillInfoByType(sourceType, entry.getValue());

            // 将结果缓存，使用 sourceType:sourceEntryId 作为 key
            for (Map.Entry<Long, Map<String, Object>> infoEntry : infoMap.entrySet()) {
                // The type prefix keeps equal ids of different types apart: "A:7" and "B:7" are
                // separate cache entries.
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
     *
     * @param sourceType    源单类型
     * @param sourceEntryId 源单分录 ID
     * @return 缓存 key
     */
    static String buildSourceKey(String sourceType, Long sourceEntryId) {
        // Shared by the cache writer and the row filler, so both produce identical keys; "B" with
        // 42 gives "B:42".
        return sourceType + ":" + sourceEntryId;
    }

    /**
     * 一次遍历完成填充
     *
     * @param rows             数据集合
     * @param billSourceMap    单据源单信息
     * @param allSourceInfoMap 所有源单信息
     */
    void fillSourceSeq(DynamicObjectCollection rows,
                       Map<Long, BillSourceInfo> billSourceMap,
                       Map<String, Map<String, Object>> allSourceInfoMap) {
        // No source data at all, so the rows are left as loaded.
        if (allSourceInfoMap.isEmpty()) {
            return;
        }

        for (DynamicObject row : rows) {
            long id = row.getLong("id");
            // Bills missing from the query result find no info and are skipped.
            BillSourceInfo info = billSourceMap.get(id);
            if (info == null) {
                continue;
            }

            String key = buildSourceKey(info.sourceType, info.sourceEntryId);
            Map<String, Object> sourceInfo = allSourceInfoMap.get(key);
            if (sourceInfo != null) {
                // Writes the helper's "sourceseq" value, which may be null, straight onto the
                // header field; unmatched rows keep their value.
                row.set("sourceseq",
                        sourceInfo.get("sourceseq"));
            }
        }
    }

    /**
     * 单据源单信息
     */
    private static class BillSourceInfo {
        /**
         * Holds the two header columns read for one bill; the fields are final and set once in the
         * constructor.
         */
        final String sourceType;
        final long sourceEntryId;

        BillSourceInfo(String sourceType, long sourceEntryId) {
            this.sourceType = sourceType;
            this.sourceEntryId = sourceEntryId;
        }
    }
}
