package kd.hdtc.hrcc.business.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates domain services: the implementation of a.b.IXxx is a.b.impl.XxxImpl.
 */
public class ServiceFactory {
    private static final Map<Class<?>, Object> SERVICES = new HashMap<>(16);

    /**
     * One shared instance per interface.
     */
    public static synchronized <T> T getService(Class<T> type) {
        Object service = SERVICES.get(type);
        if (service == null) {
            service = createInstance(type);
            SERVICES.put(type, service);
        }
        return type.cast(service);
    }

    /**
     * A new instance on each call.
     */
    public static <T> T createInstance(Class<T> type) {
        String implName = type.getPackage().getName() + ".impl." + type.getSimpleName().substring(1) + "Impl";
        try {
            return type.cast(Class.forName(implName).getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no implementation of " + type.getName(), e);
        }
    }
}
