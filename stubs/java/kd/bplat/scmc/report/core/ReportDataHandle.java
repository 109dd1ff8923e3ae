// Stand-in for the report engine's ReportDataHandle: reads a report's configuration from the
// "scmcReport" section of its form metadata and builds the report's big table: one row per source
// row of each block (its report columns filled, the others null), then the configured transforms.
package kd.bplat.scmc.report.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.RowMeta;
import kd.bos.algox.DataSetX;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.FormMeta;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bplat.scmc.report.conf.ReportConf;
import kd.bplat.scmc.report.conf.SrcBlockConf;
import kd.bplat.scmc.report.core.tpl.IDataXTransform;
import kd.bplat.scmc.report.core.tpl.IReportDataHandle;

public class ReportDataHandle {
    /** A fresh configuration of the report (blocks, columns, plug-ins, transforms). */
    public static ReportConf loadReportConf(String reportEntity) {
        JSONObject json = JSON.parseObject(FormMeta.get(reportEntity).getString("scmcReport"));
        List<SrcBlockConf> blocks = new ArrayList<>();
        for (Object item : json.getJSONArray("blocks")) {
            JSONObject block = (JSONObject) item;
            Map<String, String> cols = new LinkedHashMap<>();
            for (Map.Entry<String, Object> col : block.getJSONObject("cols").entrySet()) {
                cols.put(col.getKey(), col.getValue().toString());
            }
            JSONArray fs = block.getJSONArray("dataFs");
            blocks.add(new SrcBlockConf(block.getString("srcEntity"), cols,
                    fs == null ? null : new QFilter(fs.getString(0), fs.getString(1), fs.get(2))));
        }
        List<IReportDataHandle> plugins = new ArrayList<>();
        for (String name : strings(json, "plugins")) {
            plugins.add((IReportDataHandle) newInstance(name, null));
        }
        return new ReportConf(blocks, plugins, strings(json, "keyCols"), strings(json, "qtyCols"), strings(json, "transforms"));
    }

    /** Runs the report: the big table of the shown columns, after the transforms that accept it. */
    public static DataSetX query(ReportDataCtx ctx) {
        ReportConf conf = ctx.getReportConf();
        Set<String> cols = new LinkedHashSet<>(ctx.getShowKeyCols());
        cols.addAll(ctx.getShowQtyCols());
        for (IReportDataHandle plugin : conf.getPlugins()) {
            plugin.handleBigtableCols(cols, ctx);
        }
        RowMeta meta = new RowMeta(cols);
        List<RowX> rows = new ArrayList<>();
        for (SrcBlockConf block : conf.getSrcBlockConf()) {
            List<String> blockCols = new ArrayList<>();
            List<String> select = new ArrayList<>();
            for (Map.Entry<String, String> col : block.getRepoColFullSrcColMap().entrySet()) {
                if (cols.contains(col.getKey())) {
                    blockCols.add(col.getKey());
                    select.add(col.getValue() + " as " + col.getKey());
                }
            }
            if (select.isEmpty()) {
                continue;
            }
            QFilter[] filters = block.getDataFs() == null ? null : new QFilter[] {block.getDataFs()};
            for (DynamicObject src : QueryServiceHelper.query(block.getSrcEntity(), String.join(",", select), filters)) {
                RowX row = new RowX(meta.getFieldCount());
                for (String col : blockCols) {
                    row.set(meta.getFieldIndex(col), src.get(col));
                }
                rows.add(row);
            }
        }
        DataSetX data = new DataSetX(meta, rows);
        for (String name : conf.getTransforms()) {
            IDataXTransform transform = (IDataXTransform) newInstance(name, ctx);
            if (transform.validFields(new ArrayList<>(cols))) {
                data = transform.transform(data);
            }
        }
        return data;
    }

    private static List<String> strings(JSONObject json, String key) {
        JSONArray arr = json.getJSONArray(key);
        return arr == null ? new ArrayList<>() : arr.toJavaList(String.class);
    }

    private static Object newInstance(String className, ReportDataCtx ctx) {
        try {
            Class<?> cls = Class.forName(className);
            return ctx == null ? cls.getDeclaredConstructor().newInstance()
                    : cls.getDeclaredConstructor(ReportDataCtx.class).newInstance(ctx);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }
}
