package reflection;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import logging.Logger;

public final class ReflectionUtils {
    private ReflectionUtils() {
    }

    /**
     * Returns null when the target is null or has no such public method.
     */
    public static Method findMethod(Object target, String name, Class<?>... parameterTypes) {
        if (target == null) {
            return null;
        }
        try {
            // getMethod finds public methods only, inherited ones included; parameter types must
            // match exactly.
            return target.getClass().getMethod(name, parameterTypes);
        } catch (NoSuchMethodException e) {
            Logger.error(e);
            return null;
        }
    }

    /**
     * Returns null when the call cannot be made or throws.
     */
    public static Object invokeMethod(Object target, Method method, Object... args) {
        if (method == null) {
            return null;
        }
        try {
            // A static method may be given a null target. An exception the method throws is logged
            // and gives null, as does a void method.
            return method.invoke(target, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logger.error(e);
            return null;
        }
    }
}
