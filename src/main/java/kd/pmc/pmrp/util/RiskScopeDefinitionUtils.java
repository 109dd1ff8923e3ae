/*
 * Builds and fills the data for the risk matrix chart and reads risk scope definitions.
 * getRiskMatrixDiagramForRiskParaSet lays out the axes, one blank cell per tick pair and the
 * risk-level legend from a scheme. htmlAddBg then copies colours from saved chart JSON into the
 * matching cells, and setEditable adds the editable flag; both change the given map in place and
 * return it. The other methods report which schemes already have a definition and what chart data
 * was saved for one.
 */
package kd.pmc.pmrp.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.enums.RiskAxisEnum;

/**
 * 风险范围定义（pmrp_riskscopedef）与风险矩阵图控件的数据。
 * 矩阵图数据：{action:"init", data:{xAxis:{value:[刻度], desc:轴参数名}, yAxis:{value, desc},
 * bg:[[横轴刻度, 纵轴刻度, 颜色]], prevBg:[{value:颜色, desc:风险等级}], editable}}。
 */
public class RiskScopeDefinitionUtils {

    private static final String ENTITY = "pmrp_riskscopedef";

    /** 由风险参数方案的横轴、纵轴范围和风险等级生成矩阵图数据，单元格尚未着色。 */
    public static Map<String, Object> getRiskMatrixDiagramForRiskParaSet(DynamicObject riskParaSet) {
        // crosspara "B" puts impact degree on x and probability on y; any other value, null
        // included, gives the reverse.
        boolean degreeOnX = RiskAxisEnum.DEGREE.getValue().equals(riskParaSet.getString("crosspara"));
        String[] xValues = axisValues(riskParaSet.getString("crossscope"));
        String[] yValues = axisValues(riskParaSet.getString("verticalaxisscope"));
        Map<String, Object> xAxis = new HashMap<>(2);
        xAxis.put("value", xValues);
        // Captions are the localized names, the same text RiskRegisterUtils compares when it
        // places risks.
        xAxis.put("desc", degreeOnX ? RiskAxisEnum.DEGREE.getName() : RiskAxisEnum.PROBABILITY.getName());
        Map<String, Object> yAxis = new HashMap<>(2);
        yAxis.put("value", yValues);
        yAxis.put("desc", degreeOnX ? RiskAxisEnum.PROBABILITY.getName() : RiskAxisEnum.DEGREE.getName());
        List<List<String>> bg = new ArrayList<>();
        // Cells run with x as the outer loop: ticks 1,2 by 1,2 give [1,1,""], [1,2,""], [2,1,""],
        // [2,2,""].
        for (String x : xValues) {
            for (String y : yValues) {
                List<String> cell = new ArrayList<>(3);
                cell.add(x);
                cell.add(y);
                // The blank third slot is where htmlAddBg later writes the saved colour.
                cell.add("");
                bg.add(cell);
            }
        }
        List<Map<String, String>> legend = new ArrayList<>();
        // Each row of entryentity2 becomes one legend item, in entry order.
        for (DynamicObject level : riskParaSet.getDynamicObjectCollection("entryentity2")) {
            Map<String, String> item = new HashMap<>(2);
            item.put("value", level.getString("riskgradecolorval"));
            item.put("desc", level.getString("risklevel.name"));
            legend.add(item);
        }
        Map<String, Object> data = new HashMap<>();
        data.put("xAxis", xAxis);
        data.put("yAxis", yAxis);
        data.put("bg", bg);
        data.put("prevBg", legend);
        Map<String, Object> result = new HashMap<>(2);
        result.put("action", "init");
        result.put("data", data);
        return result;
    }

    private static String[] axisValues(String scope) {
        List<String> values = new ArrayList<>();
        // Pieces are trimmed and blanks dropped, so " 1, ,2" gives ["1","2"], and a null scope
        // gives an empty array.
        if (scope != null) {
            for (String value : scope.split(",")) {
                if (!value.trim().isEmpty()) {
                    values.add(value.trim());
                }
            }
        }
        return values.toArray(new String[0]);
    }

    /** 把保存的矩阵图数据（bg）中各单元格的颜色填入矩阵图。 */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> htmlAddBg(Map<String, Object> diagram, String savedJson) {
        if (StringUtils.isBlank(savedJson)) {
            return diagram;
        }
        // Only the bg list of the saved JSON is read; any axes or legend stored in it are ignored.
        List<List<String>> saved = (List<List<String>>) SerializationUtils.fromJsonString(savedJson, Map.class).get("bg");
        if (saved == null) {
            return diagram;
        }
        for (List<String> cell : (List<List<String>>) ((Map<String, Object>) diagram.get("data")).get("bg")) {
            for (List<String> savedCell : saved) {
                // Cells match on both tick labels as text, so "1" does not match "1.0"; a later
                // duplicate in the saved data overwrites an earlier one, and saved cells for ticks
                // the scheme no longer has are not copied.
                if (savedCell.size() >= 3 && cell.get(0).equals(savedCell.get(0)) && cell.get(1).equals(savedCell.get(1))) {
                    cell.set(2, savedCell.get(2));
                }
            }
        }
        return diagram;
    }

    /**
     * Expects the diagram to carry a data map, as getRiskMatrixDiagramForRiskParaSet builds it,
     * and changes that map in place.
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> setEditable(Map<String, Object> diagram, boolean editable) {
        ((Map<String, Object>) diagram.get("data")).put("editable", editable);
        return diagram;
    }

    /** 已有风险范围定义的风险参数方案 id。 */
    public static Set<Long> getRiskScopeToRiskParaSet() {
        Set<Long> ids = new HashSet<>();
        // Reads every definition with no filter; the set drops repeats, so a scheme with several
        // definitions appears once.
        for (DynamicObject row : QueryServiceHelper.query(ENTITY, "riskparaset", null)) {
            ids.add(row.getLong("riskparaset"));
        }
        return ids;
    }

    /** 风险参数方案的风险范围定义所保存的矩阵图数据，没有时为 null。 */
    public static String getRiskScopeToRiskParaSet(Long riskParaSetId) {
        DynamicObject row = QueryServiceHelper.queryOne(ENTITY, "riskmatrixdiagramdata_tag",
                new QFilter("riskparaset", "=", riskParaSetId).toArray());
        return row == null ? null : row.getString("riskmatrixdiagramdata_tag");
    }

    public static boolean existsRiskScopeToParaSet(long riskParaSetId) {
        return QueryServiceHelper.exists(ENTITY, new QFilter("riskparaset", "=", riskParaSetId).toArray());
    }
}
