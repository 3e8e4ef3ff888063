/*
 * Reflection helpers for the host's classes, and hooks found by name and parameter types.
 */
package io.github.solvatra.xiaobu.xp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class XposedHelpers {

    private XposedHelpers() {}

    public static Class<?> findClass(String name, ClassLoader cl) {
        try {
            // Passing false loads the class without running its static initializer; a miss becomes
            // an unchecked IllegalStateException.
            return Class.forName(name, false, cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("class not found: " + name, e);
        }
    }

    public static Field findField(Class<?> klass, String name) {
        // Walks from klass up through its superclasses; the first declaration found wins, so a
        // subclass field hides a parent field of the same name. Interfaces are not searched.
        // setAccessible lets private fields be read and written.
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException ignored) {
            }
        }
        throw new IllegalStateException("field not found: " + klass.getName() + "#" + name);
    }

    public static Object getObjectField(Object obj, String name) {
        try {
            // The lookup uses the runtime class of obj, not a declared type; a null obj throws
            // NullPointerException at getClass.
            return findField(obj.getClass(), name).get(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setObjectField(Object obj, String name, Object value) {
        try {
            findField(obj.getClass(), name).set(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int getIntField(Object obj, String name) {
        try {
            // Field.getInt also widens byte, short and char fields; a field of any other type
            // throws IllegalArgumentException.
            return findField(obj.getClass(), name).getInt(obj);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void setIntField(Object obj, String name, int value) {
        try {
            findField(obj.getClass(), name).setInt(obj, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The method is picked by name and by the runtime types of args; see call for the order.
     */
    public static Object callMethod(Object obj, String name, Object... args) {
        return call(obj.getClass(), obj, name, args);
    }

    /**
     * A null target makes call accept only static methods.
     */
    public static Object callStaticMethod(Class<?> klass, String name, Object... args) {
        return call(klass, null, name, args);
    }

    public static Object newInstance(Class<?> klass, Object... args) {
        // The first declared constructor whose parameters fit args is used. When several fit, the
        // pick follows getDeclaredConstructors order, which Java does not specify.
        for (Constructor<?> c : klass.getDeclaredConstructors()) {
            if (!fits(c.getParameterTypes(), args)) continue;
            try {
                c.setAccessible(true);
                return c.newInstance(args);
            } catch (InvocationTargetException e) {
                // The constructor's own unchecked exception reaches the caller as itself; see
                // unwrap.
                throw unwrap(e);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("no constructor of " + klass.getName() + " fits");
    }

    /**
     * All arguments but the last must be Class objects naming the exact parameter types, and the
     * last is the hook. For (Application.class, hook), n is 1 and types is [Application.class].
     * Matching is exact, with no boxing, and a non-Class entry throws ClassCastException.
     */
    public static Member findAndHookMethod(Class<?> klass, String name, Object... typesAndHook) {
        int n = typesAndHook.length - 1;
        // With no arguments at all n is -1, caught here before the array is made.
        if (n < 0 || !(typesAndHook[n] instanceof XC_MethodHook))
            throw new IllegalArgumentException("no hook given");
        Class<?>[] types = new Class<?>[n];
        for (int i = 0; i < n; i++) types[i] = (Class<?>) typesAndHook[i];
        // Searching upward lets a method declared in a superclass be found by naming a subclass;
        // the declaring class's method is what gets hooked.
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            try {
                return XposedBridge.hookMethod(c.getDeclaredMethod(name, types),
                        (XC_MethodHook) typesAndHook[n]);
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new IllegalStateException("method not found: " + klass.getName() + "#" + name);
    }

    public static Member findAndHookMethod(String className, ClassLoader cl, String name,
            Object... typesAndHook) {
        return findAndHookMethod(findClass(className, cl), name, typesAndHook);
    }

    /**
     * Search order: klass first, then each superclass, each class's declared methods in reflection
     * order; the first fit wins. Static-ness must match: a null obj accepts only static methods,
     * any other obj only instance methods.
     */
    private static Object call(Class<?> klass, Object obj, String name, Object[] args) {
        for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || (obj == null) != Modifier.isStatic(m.getModifiers())
                        || !fits(m.getParameterTypes(), args)) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(obj, args);
                } catch (InvocationTargetException e) {
                    throw unwrap(e);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalStateException("method not found: " + klass.getName() + "#" + name);
    }

    /**
     * Arity must match exactly. A null argument fits any reference type but no primitive; a
     * primitive parameter takes its own wrapper only, so an int parameter fits Integer 5 but not
     * Long 5L.
     */
    private static boolean fits(Class<?>[] types, Object[] args) {
        if (types.length != args.length) return false;
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
            } else if (!box(types[i]).isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) return t;
        if (t == int.class) return Integer.class;
        if (t == long.class) return Long.class;
        if (t == boolean.class) return Boolean.class;
        if (t == double.class) return Double.class;
        if (t == float.class) return Float.class;
        if (t == short.class) return Short.class;
        if (t == byte.class) return Byte.class;
        // Character is the fall-through for char; void is the only other primitive class and never
        // appears as a parameter type.
        return Character.class;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        // Reflection wraps whatever the target throws; an unchecked exception is handed back as
        // itself, while checked exceptions and errors are wrapped in IllegalStateException.
        Throwable t = e.getCause();
        return t instanceof RuntimeException ? (RuntimeException) t : new IllegalStateException(t);
    }
}
