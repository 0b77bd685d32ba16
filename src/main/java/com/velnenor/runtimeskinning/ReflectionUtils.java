package com.velnenor.runtimeskinning;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Looks up and uses framework members that are not part of the public API.
 */
class ReflectionUtils {

    /**
     * @return the method, made accessible, or null if the class has no such method with the
     *         given return type
     */
    static Method getMethod(String className, String name, Class<?> returnType,
            Class<?>... params) {
        try {
            return getMethod(Class.forName(className), name, returnType, params);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the method, made accessible, or null if the class has no such method with the
     *         given return type
     */
    static Method getMethod(Class<?> clazz, String name, Class<?> returnType,
            Class<?>... params) {
        try {
            Method method = clazz.getDeclaredMethod(name, params);
            if (method.getReturnType() != returnType) {
                return null;
            }
            method.setAccessible(true);
            return method;
        } catch (NoSuchMethodException | SecurityException e) {
            return null;
        }
    }

    /**
     * @return the field, made accessible, or null if the class has no such field of the given
     *         type
     */
    static Field getField(Class<?> clazz, String name, Class<?> type) {
        try {
            Field field = clazz.getDeclaredField(name);
            if (field.getType() != type) {
                return null;
            }
            field.setAccessible(true);
            return field;
        } catch (NoSuchFieldException | SecurityException e) {
            return null;
        }
    }

    /**
     * Reads the field of the receiver (null for a static field).
     */
    static <T> T readField(Field field, Object receiver, Class<T> type)
            throws IllegalAccessException {
        return cast(field.get(receiver), type);
    }

    /**
     * Calls the method on the receiver (null for a static method).
     */
    static <T> T invokeMethod(Method method, Object receiver, Class<T> returnType,
            Object... args) throws IllegalAccessException, InvocationTargetException {
        return cast(method.invoke(receiver, args), returnType);
    }

    /**
     * Calls the method on the receiver (null for a static method). Whatever it throws is given to
     * the handler and null is returned.
     */
    static <T> T invokeMethod(Method method, Object receiver, ExceptionHandler handler,
            Class<T> returnType, Object... args) {
        try {
            return invokeMethod(method, receiver, returnType, args);
        } catch (InvocationTargetException e) {
            handler.handle(e.getCause());
        } catch (Exception e) {
            // Also a method that was never found (null)
            handler.handle(e);
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object value, Class<T> type) {
        // Primitive types stand for their boxes, which is what reflection hands out.
        return type.isPrimitive() ? (T) value : type.cast(value);
    }
}
