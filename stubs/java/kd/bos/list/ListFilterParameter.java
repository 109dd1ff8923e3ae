// Stand-in for the host platform's ListFilterParameter: the filters a list opens with.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class ListFilterParameter {
    private final List<QFilter> qfilters = new ArrayList<>();
    private QFilter filter;
    private String selectEntity;

    public List<QFilter> getQFilters() {
        return qfilters;
    }

    /** Replaces the filters of the list. */
    public void setQFilters(List<QFilter> filters) {
        qfilters.clear();
        qfilters.addAll(filters);
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    /** The entry whose rows the list selects. */
    public String getSelectEntity() {
        return selectEntity;
    }

    public void setSelectEntity(String selectEntity) {
        this.selectEntity = selectEntity;
    }

    /** Every filter of this parameter, the single one included. */
    public List<QFilter> all() {
        List<QFilter> all = new ArrayList<>(qfilters);
        if (filter != null) {
            all.add(filter);
        }
        return all;
    }
}
