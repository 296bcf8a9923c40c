/*
 * Platform stand-in: calls a service of another cloud or app. Outside servers are replaced by the
 * small local replacements registered here (by "<app>/<cloud>/<service>"); a method is found by
 * name and argument count. A failure inside the service arrives as an
 * UndeclaredThrowableException wrapping the InvocationTargetException, as from a remote proxy.
 */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.HashMap;
import java.util.Map;

public class DispatchServiceHelper {
    private static final Map<String, String> SERVICES = new HashMap<>();

    static {
        SERVICES.put("epm/eb/BgControlService", "kd.bos.host.BgControlService");
    }

    public static Object invokeBizService(String appId, String cloudId, String serviceName, String methodName, Object... params) {
        String className = SERVICES.get(appId + "/" + cloudId + "/" + serviceName);
        if (className == null) {
            throw new IllegalStateException("no service " + appId + "/" + cloudId + "/" + serviceName);
        }
        try {
            Object service = Class.forName(className).getDeclaredConstructor().newInstance();
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(methodName) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
            throw new IllegalStateException("no method " + methodName + " on " + serviceName);
        } catch (InvocationTargetException e) {
            throw new UndeclaredThrowableException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
