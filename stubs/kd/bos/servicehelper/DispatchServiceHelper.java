// Stand-in for the Kingdee Cosmic platform: calls a micro-service of an application in this JVM. Services are
// registered by application and service name: in the classpath file bizservices.properties (lines
// "APP.SERVICE=implementation class", e.g. "cal.CalBizService=kd.fi.cal...."; one instance is made at the first call).
// The method is found by name and arguments; an unknown service is an error.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.ClassUtils;

import kd.bos.exception.KDException;

/**
 * cloudId appears only in the error text: the service is picked by application and service name
 * alone, whereas the platform also routes the call by cloud.
 */
public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static final Properties CLASSES = new Properties();

    static {
        try (InputStream in = DispatchServiceHelper.class.getClassLoader().getResourceAsStream("bizservices.properties")) {
            if (in != null) {
                CLASSES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... params) {
        Object service = service(appId + "." + serviceName);
        Object[] args = params == null ? new Object[0] : params;
        for (Method m : service.getClass().getMethods()) {
            if (m.getName().equals(methodName) && accepts(m.getParameterTypes(), args)) {
                try {
                    return (T) m.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new IllegalStateException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException("服务" + cloudId + "/" + appId + "/" + serviceName + "没有方法" + methodName + "(" + args.length + "个参数)");
    }

    private static Object service(String key) {
        Object s = SERVICES.get(key);
        if (s == null) {
            String className = CLASSES.getProperty(key);
            if (className == null) {
                throw new KDException("服务不存在: " + key);
            }
            try {
                s = Class.forName(className.trim()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("服务" + key + "无法创建: " + className, e);
            }
            SERVICES.putIfAbsent(key, s);
        }
        return SERVICES.get(key);
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null ? types[i].isPrimitive() : !ClassUtils.isAssignable(args[i].getClass(), types[i], true)) {
                return false;
            }
        }
        return true;
    }
}
