// Stand-in for the host platform's PluginProxy: calls an extension point's default implementation
// first and then the extensions registered for the point (register; Host.reset clears them).
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class PluginProxy<T> {
    private static final Map<String, List<Class<?>>> EXTENSIONS = new HashMap<>();

    private final List<T> targets = new ArrayList<>();

    private PluginProxy() {
    }

    public static <T> PluginProxy<T> create(T defaultImpl, Class<T> type, String extPointName, Object filter) {
        PluginProxy<T> proxy = new PluginProxy<>();
        if (defaultImpl != null) {
            proxy.targets.add(defaultImpl);
        }
        for (Class<?> extension : EXTENSIONS.getOrDefault(extPointName, new ArrayList<>())) {
            try {
                proxy.targets.add(type.cast(extension.getDeclaredConstructor().newInstance()));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create extension " + extension.getName(), e);
            }
        }
        return proxy;
    }

    /** Runs the call on the default implementation, then on each extension; their results in that order. */
    public <R> List<R> callAfter(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T target : targets) {
            results.add(call.apply(target));
        }
        return results;
    }

    /** Registers an extension class (created for each proxy) under an extension point. */
    public static synchronized void register(String extPointName, Class<?> extension) {
        EXTENSIONS.computeIfAbsent(extPointName, k -> new ArrayList<>()).add(extension);
    }

    public static synchronized void clearExtensions() {
        EXTENSIONS.clear();
    }
}
