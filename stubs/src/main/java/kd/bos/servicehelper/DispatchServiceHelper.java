// Stands in for the ERP platform's remote service dispatcher: calls the registered service object,
// else the class standin.<serviceName> (created once by its public no-arg constructor).
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.KDBizException;

public class DispatchServiceHelper {

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    /** Stand-in only: the object that serves serviceName from now on. */
    public static void register(String serviceName, Object service) {
        SERVICES.put(serviceName, service);
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        // cloudId and appId play no part in finding the service here and appear only in the error
        // message; the platform uses them to reach the app that serves serviceName.
        Object service = SERVICES.computeIfAbsent(serviceName, DispatchServiceHelper::load);
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                try {
                    m.setAccessible(true);
                    return m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    Throwable cause = e.getCause();
                    if (cause instanceof RuntimeException) {
                        throw (RuntimeException) cause;
                    }
                    if (cause instanceof Error) {
                        throw (Error) cause;
                    }
                    throw new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException(String.format("%s.%s.%s has no method %s with %d args",
                cloudId, appId, serviceName, methodName, args.length));
    }

    private static Object load(String serviceName) {
        try {
            return Class.forName("standin." + serviceName).getConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            throw new KDBizException("unknown service " + serviceName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create service " + serviceName, e);
        }
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        return t == double.class ? Double.class : Object.class;
    }
}
