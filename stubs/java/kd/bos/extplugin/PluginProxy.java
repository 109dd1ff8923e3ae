// Stand-in for the host platform's PluginProxy: runs an extension point's own implementation and
// the extensions registered under its name (none are registered unless a test does).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> EXTENSIONS = new HashMap<>();
    private final List<T> plugins = new ArrayList<>();

    @SuppressWarnings("unchecked")
    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        proxy.plugins.add(defaultImpl);
        for (Object ext : EXTENSIONS.getOrDefault(extName, new ArrayList<>())) {
            proxy.plugins.add((T) ext);
        }
        return proxy;
    }

    /** Calls the function on the implementation, then on each extension; their results in order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T plugin : plugins) {
            results.add(call.apply(plugin));
        }
        return results;
    }
}
