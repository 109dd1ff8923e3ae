// Stand-in for the host platform's FilterContainerInitArgs: the list's common filter columns.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.Map;

import kd.bos.filter.FilterColumn;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Map<String, FilterColumn> columns;

    public FilterContainerInitArgs(Object source, Map<String, FilterColumn> columns) {
        super(source);
        this.columns = columns;
    }

    public FilterColumn getFilterColumn(String fieldName) {
        return columns.computeIfAbsent(fieldName, k -> new FilterColumn(k, null));
    }
}
