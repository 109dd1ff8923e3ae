// Stand-in for the host platform's FilterBuilder: turns a FilterCondition into QFilters on an
// entity (one per row; a row with several values, or the "in" type, compares with the list).
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class FilterBuilder {
    private final MainEntityType entityType;
    private final FilterCondition condition;
    private final List<QFilter> qFilters = new ArrayList<>();

    public FilterBuilder(MainEntityType entityType, FilterCondition condition) {
        this.entityType = entityType;
        this.condition = condition;
    }

    public void buildFilter(boolean ignoreInvalid) {
        qFilters.clear();
        for (FilterCondition.FilterRow row : condition.getFilterRow()) {
            if (ignoreInvalid && entityType.findProperty(row.getFieldName().split("\\.")[0]) == null) {
                continue;
            }
            List<Object> values = row.getValue();
            boolean list = values.size() != 1 || "in".equalsIgnoreCase(row.getCompareType());
            String cp = list && !"not in".equalsIgnoreCase(row.getCompareType()) ? "in" : row.getCompareType();
            qFilters.add(new QFilter(row.getFieldName(), cp, list ? values : values.get(0)));
        }
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }
}
