/*
 * Small checks shared by the report helpers.
 */
package kd.pmc.pmts.formplugin.workbench.rpt;

import java.util.Collection;
import java.util.Map;

public class CommonUtils {

    /** True for null, an empty collection or map, and a blank string. */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        return value.toString().trim().isEmpty();
    }
}
