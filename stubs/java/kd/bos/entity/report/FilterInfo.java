// Stand-in for the host platform's FilterInfo: the values of a report's filter panel.
package kd.bos.entity.report;

import java.util.Map;

public class FilterInfo {
    private final Map<String, Object> values;

    public FilterInfo(Map<String, Object> values) {
        this.values = values;
    }

    public Object getValue(String key) {
        return values.get(key);
    }
}
