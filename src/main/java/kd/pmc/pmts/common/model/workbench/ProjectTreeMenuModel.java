package kd.pmc.pmts.common.model.workbench;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * A context menu of an entity's tree nodes: the event key it raises, its caption and, optionally,
 * the condition a node's data must meet for the menu to show.
 */
public class ProjectTreeMenuModel {
    private String key;
    private String name;
    private List<QFilter> qFilters = new ArrayList<>();
    private boolean isCondition;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<QFilter> getqFilters() {
        return qFilters;
    }

    public void setqFilters(List<QFilter> qFilters) {
        this.qFilters = qFilters;
    }

    public boolean getIsCondition() {
        return isCondition;
    }

    public void setIsCondition(boolean isCondition) {
        this.isCondition = isCondition;
    }
}
