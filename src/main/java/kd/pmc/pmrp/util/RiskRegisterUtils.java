/*
 * Supplies the data for the risk matrix chart: the users of a project team, the value interval
 * each axis tick covers, and the points for one scheme's audited risk registers that are not
 * closed. getAxisMap builds the intervals that getRiskRegisterToParaSetId then uses to place each
 * risk's impact degree and probability on a tick. The bg cells passed in give each point its
 * colour, and getBorderStyle is a fixed style for the points.
 */
package kd.pmc.pmrp.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmc.pmrp.enums.RiskAxisEnum;
import kd.pmc.pmrp.enums.RiskStatusTypeEnum;

/**
 * 风险登记相关查询。
 */
public class RiskRegisterUtils {

    /** 项目团队（pmpd_project 的 team 分录）的成员用户 id。 */
    public static Set<Long> getUserForProjectTeam(Long projectId) {
        Set<Long> users = new HashSet<>();
        for (DynamicObject row : QueryServiceHelper.query("pmpd_project", "team.user as user",
                new QFilter("id", "=", projectId).toArray())) {
            long user = row.getLong("user");
            // Rows whose user reads as 0 are skipped, and the set drops members who appear more
            // than once.
            if (user != 0L) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * 各轴刻度对应的数值区间（下限不含，上限含），键为 "x_刻度" 或 "y_刻度"。
     * 如刻度 1,2,3：1 为 (0,1]，2 为 (1,2]。
     */
    public static Map<String, List<BigDecimal>> getAxisMap(String[] xValues, String[] yValues) {
        // Insertion order is kept, so axisLabel scans x ticks and then y ticks in the order they
        // were given.
        Map<String, List<BigDecimal>> map = new LinkedHashMap<>();
        putRanges(map, "x_", xValues);
        putRanges(map, "y_", yValues);
        return map;
    }

    private static void putRanges(Map<String, List<BigDecimal>> map, String prefix, String[] values) {
        // Each axis starts from 0, so a value at or below 0 falls in no interval.
        BigDecimal low = BigDecimal.ZERO;
        for (String value : values) {
            // Ticks must be numeric text, or new BigDecimal throws; a descending tick gets an
            // interval no value can fall in, e.g. ticks 3,2 give 3 as (0,3] and 2 as (3,2].
            BigDecimal high = new BigDecimal(value);
            List<BigDecimal> range = new ArrayList<>(2);
            range.add(low);
            range.add(high);
            // A repeated tick replaces its earlier entry, while low still moves on to it.
            map.put(prefix + value, range);
            low = high;
        }
    }

    /**
     * 方案下已审核、未关闭的风险登记在矩阵图上的点：按影响程度、发生概率落入的刻度（xAxisDesc 指明横轴参数），
     * 颜色取所在单元格的颜色；落不进矩阵的风险不画。
     */
    public static List<Map<String, Object>> getRiskRegisterToParaSetId(long paraSetId, String xAxisDesc, List<List<String>> bg,
                                                                       Map<String, List<BigDecimal>> axisMap, QFilter filter) {
        // Limits the risks to this scheme, billstatus C, a status whose type is not close, and the
        // caller's extra filter.
        QFilter[] filters = {new QFilter("riskparaset", "=", paraSetId), new QFilter("billstatus", "=", "C"),
            new QFilter("riskstatus.type", "!=", RiskStatusTypeEnum.CLOSE.getValue()), filter};
        // The caption decides orientation: when it equals the localized impact-degree name, degree
        // goes on x and probability on y; any other caption gives the reverse.
        boolean degreeOnX = RiskAxisEnum.DEGREE.getName().equals(xAxisDesc);
        List<Map<String, Object>> points = new ArrayList<>();
        for (DynamicObject risk : QueryServiceHelper.query("pmrp_riskregister",
                "id,billno,name,riskimpactdegree,riskprobability", filters, "billno")) {
            BigDecimal degree = risk.getBigDecimal("riskimpactdegree");
            BigDecimal probability = risk.getBigDecimal("riskprobability");
            String x = axisLabel(axisMap, "x_", degreeOnX ? degree : probability);
            String y = axisLabel(axisMap, "y_", degreeOnX ? probability : degree);
            // A risk outside every interval, e.g. degree 7 with ticks 1 to 5, has no cell and is
            // left off the chart.
            if (x == null || y == null) {
                continue;
            }
            Map<String, Object> point = new HashMap<>();
            point.put("id", risk.get("id"));
            point.put("billno", risk.get("billno"));
            point.put("name", risk.get("name"));
            point.put("x", x);
            point.put("y", y);
            // The colour comes from the bg cell matching both tick labels, or is an empty string
            // when none matches.
            point.put("color", cellColor(bg, x, y));
            points.add(point);
        }
        return points;
    }

    private static String axisLabel(Map<String, List<BigDecimal>> axisMap, String prefix, BigDecimal value) {
        for (Map.Entry<String, List<BigDecimal>> e : axisMap.entrySet()) {
            List<BigDecimal> range = e.getValue();
            // Only keys with the prefix count, so x values never match y intervals; e.g. 2.5 with
            // ticks 1,2,3 falls in (2,3] and gives "3".
            if (e.getKey().startsWith(prefix) && value.compareTo(range.get(0)) > 0 && value.compareTo(range.get(1)) <= 0) {
                return e.getKey().substring(prefix.length());
            }
        }
        return null;
    }

    private static String cellColor(List<List<String>> bg, String x, String y) {
        for (List<String> cell : bg) {
            // Cells with fewer than three items are ignored, and the first matching cell wins.
            if (cell.size() >= 3 && x.equals(cell.get(0)) && y.equals(cell.get(1))) {
                return cell.get(2);
            }
        }
        return "";
    }

    /** 矩阵图上风险点的边框样式。 */
    public static Map<String, String> getBorderStyle() {
        Map<String, String> style = new HashMap<>(3);
        style.put("width", "1px");
        style.put("style", "solid");
        style.put("color", "#ffffff");
        return style;
    }
}
