// Stand-in for the Gantt module's GanttBigObjectCache: large objects kept per page id and key
// (in this JVM's memory; the values are the objects themselves).
package kd.bd.mpdm.common.gantt.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class GanttBigObjectCache {
    private static final Map<String, Map<String, Object>> PAGES = new ConcurrentHashMap<>();

    public static void put(String pageId, String key, Object value) {
        PAGES.computeIfAbsent(pageId, p -> new ConcurrentHashMap<>()).put(key, value);
    }

    /** The value, or null when none was put. */
    public static Object get(String pageId, String key) {
        Map<String, Object> page = PAGES.get(pageId);
        return page == null ? null : page.get(key);
    }
}
