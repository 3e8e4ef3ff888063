/*
 * Logging and hooking through the module bound by Xp.attach.
 */
package io.github.solvatra.xiaobu.xp;

import android.util.Log;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

public final class XposedBridge {

    private static final String TAG = "XiaoBuUnlocker";

    private XposedBridge() {}

    public static void log(String text) {
        // Goes through Xp.module(), so logging before Xp.attach throws IllegalStateException.
        Xp.module().log(Log.INFO, TAG, text);
    }

    public static Member hookMethod(Member method, XC_MethodHook hook) {
        // Every before and after call gets a fresh MethodHookParam over the framework's call, so
        // setResult in before reaches the call itself and the original is skipped. The member
        // passed in is returned unchanged.
        Xp.module().hook(method, new Hooks.Hooker() {
            @Override public void before(Hooks.Call call) throws Throwable {
                hook.beforeHookedMethod(new XC_MethodHook.MethodHookParam(call));
            }

            @Override public void after(Hooks.Call call) throws Throwable {
                hook.afterHookedMethod(new XC_MethodHook.MethodHookParam(call));
            }
        });
        return method;
    }

    public static Set<Member> hookAllMethods(Class<?> klass, String name, XC_MethodHook hook) {
        Set<Member> hooked = new HashSet<>();
        // Only methods declared on klass itself are hooked, every overload with that name, private
        // ones included; inherited ones are not. No match gives an empty set.
        for (Method m : klass.getDeclaredMethods()) {
            if (m.getName().equals(name)) hooked.add(hookMethod(m, hook));
        }
        return hooked;
    }

    public static Object invokeOriginalMethod(Member method, Object thisObject, Object[] args)
            throws Throwable {
        // Delegates to the framework's Hooks.invokeOriginal.
        return Hooks.invokeOriginal(method, thisObject, args);
    }
}
