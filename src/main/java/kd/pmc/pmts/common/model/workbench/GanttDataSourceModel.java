package kd.pmc.pmts.common.model.workbench;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;

/**
 * A Gantt data source as the workbench tree reads it: per entity its filters and sort fields, and
 * per entity the fields that point to its upper level together with the upper entities.
 */
public class GanttDataSourceModel {
    private final Map<String, List<QFilter>> entityFilterMap = new HashMap<>();
    private final Map<String, String> entitySortMap = new HashMap<>();
    private final Map<String, List<String>> entityUpFieldMap = new HashMap<>();
    private final Map<String, List<String>> upEntityMap = new HashMap<>();

    public Map<String, List<QFilter>> getEntityFilterMap() {
        return entityFilterMap;
    }

    public Map<String, String> getEntitySortMap() {
        return entitySortMap;
    }

    public Map<String, List<String>> getEntityUpFieldMap() {
        return entityUpFieldMap;
    }

    public Map<String, List<String>> getUpEntityMap() {
        return upEntityMap;
    }
}
