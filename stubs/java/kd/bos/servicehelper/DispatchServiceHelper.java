// Stand-in for the host platform's DispatchServiceHelper: calls another app's business service,
// here a class of the stand-in (by cloud, app and service name) in the same JVM.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("bd/sbd/RequireTypeService", "kd.bd.sbd.service.RequireTypeService");
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        // Only the one service in this map can be reached, and any other name throws; the
        // platform's dispatcher reaches the business services of every app.
        String className = SERVICES.get(cloudId + "/" + appId + "/" + serviceName);
        if (className == null) {
            throw new IllegalArgumentException("No service " + cloudId + "/" + appId + "/" + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method m : type.getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(type.getDeclaredConstructor().newInstance(), params);
                }
            }
            throw new IllegalArgumentException("No method " + methodName + " on " + serviceName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
