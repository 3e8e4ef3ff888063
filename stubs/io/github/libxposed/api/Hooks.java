/*
 * Stand-in for the Xposed framework's hook engine (the framework cannot be had here). It keeps a
 * registry of hookers per method; a stand-in host method passes its body to run(), which calls
 * the before hookers, the body unless a hooker returned early, then the after hookers.
 */
package io.github.libxposed.api;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public final class Hooks {

    static final int API_VERSION = 100;

    private static final Map<Member, List<Hooker>> HOOKS = new ConcurrentHashMap<>();
    private static final ThreadLocal<Boolean> BYPASS = new ThreadLocal<>();

    /** One call of a hooked method as the hookers see it. */
    public static final class Call {
        public final Member member;
        public final Object thisObject;
        public final Object[] args;
        public Object result;
        public Throwable throwable;
        public boolean returnEarly;

        Call(Member member, Object thisObject, Object[] args) {
            this.member = member;
            this.thisObject = thisObject;
            this.args = args;
        }
    }

    public interface Hooker {
        void before(Call call) throws Throwable;

        void after(Call call) throws Throwable;
    }

    private Hooks() {
    }

    static void add(Member target, Hooker hooker) {
        HOOKS.computeIfAbsent(target, k -> new CopyOnWriteArrayList<>()).add(hooker);
    }

    /** Finds the declared method or constructor of owner by name (null for the constructor) and types. */
    public static Member member(Class<?> owner, String name, Class<?>... types) {
        try {
            return name == null ? owner.getDeclaredConstructor(types) : owner.getDeclaredMethod(name, types);
        } catch (NoSuchMethodException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs body as the hooked method target, with its hookers around it. */
    @SuppressWarnings("unchecked")
    public static <T> T run(Member target, Object thiz, Object[] args, Callable<T> body) {
        List<Hooker> list = HOOKS.get(target);
        if (list == null || list.isEmpty() || Boolean.TRUE.equals(BYPASS.get())) {
            BYPASS.remove();
            return call(body);
        }
        Call c = new Call(target, thiz, args);
        List<Hooker> ran = new ArrayList<>();
        for (Hooker h : list) {
            ran.add(h);
            try {
                h.before(c);
            } catch (Throwable t) {
                // A failing hooker is skipped, as the framework does.
            }
            if (c.returnEarly) break;
        }
        if (!c.returnEarly) {
            try {
                c.result = call(body);
            } catch (RuntimeException e) {
                c.throwable = e;
            }
        }
        for (int i = ran.size() - 1; i >= 0; i--) {
            try {
                ran.get(i).after(c);
            } catch (Throwable ignored) {
            }
        }
        if (c.throwable instanceof RuntimeException) throw (RuntimeException) c.throwable;
        if (c.throwable != null) throw new RuntimeException(c.throwable);
        return (T) c.result;
    }

    /** Calls target without its hookers. */
    public static Object invokeOriginal(Member target, Object thiz, Object[] args)
            throws InvocationTargetException, IllegalAccessException, InstantiationException {
        BYPASS.set(Boolean.TRUE);
        try {
            if (target instanceof Method) {
                ((Method) target).setAccessible(true);
                return ((Method) target).invoke(thiz, args);
            }
            ((Constructor<?>) target).setAccessible(true);
            return ((Constructor<?>) target).newInstance(args);
        } finally {
            BYPASS.remove();
        }
    }

    private static <T> T call(Callable<T> body) {
        try {
            return body.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
