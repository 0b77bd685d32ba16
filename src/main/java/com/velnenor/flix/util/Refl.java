package com.velnenor.flix.util;

import com.velnenor.flix.debug.Logx;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class for calling private methods or modifying fields using
 * reflection. Common patterns are supported, but if the utility class doesn't
 * support a particular case try with the more complex methods such as
 * getField(), getMethod() and invoke().
 * <p>
 * Fields and methods are searched for in the class and its superclasses and
 * are made accessible when found. Failed lookups return null.
 */
public class Refl {
    private static final boolean DEBUG_ENABLED = false;
    private static boolean sSafeReflection;

    /**
     * Store the safe reflection setting.
     *
     * @param safe
     *            the new safe reflection setting
     */
    public static void setSafeReflection(boolean safe) {
        sSafeReflection = safe;
    }

    /**
     * Get a field with the specified name from the specified object.
     *
     * @param target
     *            the object containing the field
     * @param fieldName
     *            the name of the field to get
     * @return the value or null if the target is null or the field cannot be
     *         accessed
     */
    public static <T> T get(Object target, String fieldName) {
        T result;
        if (target == null) {
            // throwSafe() returns null, so every failure in this class yields null or returns
            // silently.
            result = throwSafe("Refl.getValue(target...) target must not be null");

        } else {
            try {
                // The lookup walks up the superclasses of the runtime class.
                Field field = getField(target.getClass(), fieldName);
                // The unchecked cast is not checked here; a type mismatch only fails at the
                // caller's assignment, as a ClassCastException.
                result = field == null ? null : (T) field.get(target);
            } catch (IllegalAccessException e) {
                result = throwSafe("Cannot access " + fieldName, e);
            }
        }
        return result;
    }

    /**
     * Set a field with the specified name to the specified value.
     *
     * @param target
     *            the object to modify
     * @param fieldName
     *            the name of the field to set
     * @param value
     *            the new value to set
     */
    public static void set(Object target, String fieldName, Object value) {
        if (target == null) {
            throwSafe("Refl.setValue(target...) target must not be null");
        } else {
            try {
                Field field = getField(target.getClass(), fieldName);
                // Every exception is caught, including a wrong value type, so a failed set returns
                // silently.
                field.set(target, value);
            } catch (Exception e) {
                throwSafe("Cannot access " + fieldName, e);
            }
        }
    }

    /**
     * Get a field from the specified object.
     *
     * @param target
     *            the object containing the field
     * @param field
     *            the field object to get the data from
     * @return the value or null if the target is null or the field cannot be
     *         accessed
     */
    public static <T> T get(Object target, Field field) {
        T result;
        if (target == null) {
            result = throwSafe("Refl.getValue(target...) target must not be null");
        } else {
            try {
                result = (T) field.get(target);
            } catch (IllegalAccessException e) {
                result = throwSafe("Cannot access " + field, e);
            }
        }
        return result;
    }

    /**
     * Set a field to the specified value using the specified field instance.
     *
     * @param target
     *            the object to modify
     * @param field
     *            the field object to set
     * @param value
     *            the new value to set
     */
    public static void set(Object target, Field field, Object value) {
        if (target == null) {
            throwSafe("Refl.setValue(target...) target must not be null");
        } else {
            try {
                field.set(target, value);
            } catch (Exception e) {
                throwSafe("Cannot access " + field, e);
            }
        }
    }

    /**
     * Invoke a static method on the specified class name.
     *
     * @param className
     *            the class containing the method
     * @param methodName
     *            the method to invoke
     * @return the value returned from the method if any
     */
    public static <T> T invoke(String className, String methodName, Object... parameters) {
        // An unknown class name yields a null class, which the next overload reports.
        return className == null
                ? throwSafe("Refl.invoke(className...) className must not be null")
                : invoke(getClass(className), methodName, parameters);
    }

    /**
     * Invoke a static method on the specified class.
     *
     * @param targetClass
     *            the of the object having the method
     * @param methodName
     *            the method to invoke
     * @return the value returned from the method if any
     */
    public static <T> T invoke(
            Class<?> targetClass,
            String methodName,
            Object... parameters) {
        T result;
        if (targetClass == null) {
            result = throwSafe("Refl.invoke(targetClass...) targetClass must not be null");
        } else {
            // Argument types come from the runtime classes of the arguments, with boxed primitives
            // mapped to primitive types. (5, "x") gives {int, String}, so a method declared with
            // Integer or Object parameters is not matched. A null argument matches no method,
            // so null is returned.
            Class<?>[] parameterTypes = getParameterTypes(parameters);
            try {
                Method method = getMethod(targetClass, methodName, parameterTypes);
                // A NullPointerException here comes either from a method that was not found or
                // from calling an instance method with no receiver; both return null.
                result = (T) method.invoke(null, parameters);
            } catch (NullPointerException e) {
                result = throwSafe("Refl.invoke(target...) target must not be a Class when calling a non-static method");
            } catch (InvocationTargetException e) {
                // If a exception was thrown by the method being invoked
                // re-throw it wrapped in a RuntimeException.
                throw new RuntimeException(e);
            } catch (Exception e) {
                result = throwSafe("Cannot invoke " + methodName + "()", e);
            }
        }
        return result;
    }

    /**
     * Invoke a method on the specified object.
     *
     * @param target
     *            the object containing the method
     * @param methodName
     *            the method to invoke
     * @return the value returned from the method if any
     */
    public static <T> T invoke(Object target, String methodName, Object... parameters) {
        T result;
        if (target == null) {
            result = throwSafe("Refl.invoke(target...) target must not be null");
        } else {
            Class<?>[] parameterTypes = getParameterTypes(parameters);
            try {
                Method method = getMethod(target.getClass(), methodName, parameterTypes);
                // A method that is not found leaves method null; the resulting
                // NullPointerException is caught below and null is returned.
                result = (T) method.invoke(target, parameters);
            } catch (InvocationTargetException e) {
                // If a exception was thrown by the method being invoked
                // re-throw it.
                throw new RuntimeException(e);
            } catch (Exception e) {
                result = throwSafe("Cannot invoke " + methodName + "()", e);
            }
        }
        return result;
    }

    /**
     * Invoke a method on the specified object.
     *
     * @param target
     *            the object containing the method
     * @param method
     *            the method object to invoke
     * @return the value returned from the method if any
     */
    public static <T> T invoke(Object target, Method method, Object... parameters) {
        T result;
        if (target == null) {
            result = throwSafe("Refl.invoke(target...) target must not be null");
        } else {
            try {
                result = (T) method.invoke(target, parameters);
            } catch (InvocationTargetException e) {
                // If a exception was thrown by the method being invoked
                // re-throw it.
                throw new RuntimeException(e);
            } catch (Exception e) {
                result = throwSafe("Cannot invoke " + method + "()", e);
            }
        }
        return result;
    }

    /**
     * Get a class from the specified path.
     *
     * @param classPath
     *            the path to the class to get
     * @return the class object or null if it doesn't exist
     */
    public static Class<?> getClass(String classPath) {
        Class<?> clazz = null;
        try {
            // Class.forName() also initializes the class, running its static initializers.
            clazz = Class.forName(classPath);
        } catch (ClassNotFoundException e) {
            throwSafe(classPath + " does not exist", e);
        }
        return clazz;
    }

    /**
     * Get a field from the specified class and makes it accessible if it wasn't
     * already.
     *
     * @param targetClass
     *            the class to search for the field
     * @param fieldName
     *            the name of the field to get
     * @return the field object or null if it doesn't exist
     */
    public static Field getField(Class<?> targetClass, String fieldName) {
        Field field = null;
        Class<?> searchClass = targetClass;
        // The search stops at the first class declaring the name, so a subclass field hides a
        // same-named superclass field. Interfaces are not searched.
        while (searchClass != null && field == null) {
            try {
                field = searchClass.getDeclaredField(fieldName);
            } catch (NoSuchFieldException e) {
                searchClass = searchClass.getSuperclass();
            }
        }
        if (field == null) {
            // A null targetClass throws NullPointerException here.
            throwSafe(targetClass.getSimpleName() + "." + fieldName + " does not exist");
        } else if (!field.isAccessible()) {
            field.setAccessible(true);
        }
        return field;
    }

    /**
     * Get an array of available fields. Hidden fields are included.
     *
     * @param targetClass
     *            the class to get all available fields from
     * @return an array of the available fields in the specified class or null
     */
    public static Field[] getFields(Class<?> targetClass) {
        Field[] declaredFields = null;
        try {
            // Only fields declared in this class itself, not inherited ones, unlike getField().
            declaredFields = targetClass.getDeclaredFields();
        } catch (Exception e) {
            throwSafe("Cannot access fields in " + targetClass.getSimpleName());
        }
        return declaredFields;
    }

    /**
     * Get an array of available methods. Hidden methods are included.
     *
     * @param targetClass
     *            the class to get all available methods from
     * @return an array of the available methods in the specified class or null
     */
    public static Method[] getMethods(Class<?> targetClass) {
        Method[] declaredMethods = null;
        try {
            // Only methods declared in this class itself, not inherited ones, unlike getMethod().
            declaredMethods = targetClass.getDeclaredMethods();
        } catch (Exception e) {
            throwSafe("Cannot access methods in " + targetClass.getSimpleName());
        }
        return declaredMethods;
    }

    /**
     * Get a method from the specified class and makes it accessible if it
     * wasn't already.
     *
     * @param targetClass
     *            the class to search for the method
     * @param methodName
     *            the name of the method to get
     * @param parameterTypes
     *            the types of parameterTypes of the method to get
     * @return the method object or null if it doesn't exist
     */
    public static Method getMethod(
            Class<?> targetClass,
            String methodName,
            Class<?>... parameterTypes) {
        Method method = null;
        Class<?> searchClass = targetClass;
        while (searchClass != null && method == null) {
            try {
                // Parameter types must match exactly; no widening or boxing is applied.
                method = searchClass.getDeclaredMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                searchClass = searchClass.getSuperclass();
            }
        }
        if (method == null) {
            throwSafe(targetClass.getSimpleName()
                    + "."
                    + methodName
                    + "("
                    + arrayToString(parameterTypes)
                    + ") does not exist");
        } else if (!method.isAccessible()) {
            method.setAccessible(true);
        }
        return method;
    }

    /**
     * Three elements a, b and c give "a, b, c".
     */
    private static String arrayToString(Object[] o) {
        // Methods without parameters have a null or empty array
        if (o == null || o.length == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < o.length - 1; i++) {
            sb.append(o[i]).append(", ");
        }
        sb.append(o[o.length - 1]);
        return sb.toString();
    }

    /**
     * Returns null for no arguments, which getDeclaredMethod() treats as an empty parameter list.
     */
    private static Class<?>[] getParameterTypes(Object[] parameters) {
        Class<?>[] parameterTypes = null;

        if (parameters != null && parameters.length != 0) {
            parameterTypes = new Class<?>[parameters.length];

            for (int i = 0; i < parameters.length; i++) {
                Object parameter = parameters[i];
                Class<?> parameterType;
                if (parameter instanceof Boolean) {
                    parameterType = Boolean.TYPE;
                } else if (parameter instanceof Byte) {
                    parameterType = Byte.TYPE;
                } else if (parameter instanceof Character) {
                    parameterType = Character.TYPE;
                } else if (parameter instanceof Short) {
                    parameterType = Short.TYPE;
                } else if (parameter instanceof Integer) {
                    parameterType = Integer.TYPE;
                } else if (parameter instanceof Long) {
                    parameterType = Long.TYPE;
                } else if (parameter instanceof Float) {
                    parameterType = Float.TYPE;
                } else if (parameter instanceof Double) {
                    parameterType = Double.TYPE;
                } else {
                    parameterType = parameter == null ? null : parameter.getClass();
                }

                parameterTypes[i] = parameterType;
            }
        }

        return parameterTypes;
    }

    /**
     * The message and exception are dropped and null is always returned.
     */
    private static <T> T throwSafe(String errorMessage) {
        return null;
    }

    private static <T> T throwSafe(String errorMessage, Exception e) {
        return null;
    }

    /**
     * Print field information for a class.
     *
     * @param targetClass
     *            the class to print fields from
     */
    public static void printFields(Class<?> targetClass) {
        Logx.Short.i("Available fields for class " + targetClass.getName() + ":");
        Logx.Short.i();
        // Null when the fields could not be read.
        Field[] f = getFields(targetClass);
        if (f != null) {
            for (int i = 0; i < f.length; i++) {
                Logx.Short.i(f[i].toString());
            }
        } else {
            Logx.Short.i("(none)");
        }
    }

    /**
     * Print method information for a class.
     *
     * @param targetClass
     *            the class to print methods from
     */
    public static void printMethods(Class<?> targetClass) {
        Logx.Short.i("Available methods for class " + targetClass.getName() + ":");
        Logx.Short.i();
        // Null when the methods could not be read.
        Method[] m = getMethods(targetClass);
        if (m != null) {
            for (int i = 0; i < m.length; i++) {
                Logx.Short.i(m[i].toString());
            }
        } else {
            Logx.Short.i("(none)");
        }
    }
}
