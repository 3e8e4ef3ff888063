/*
 * Holds the host's Application. install() hooks Instrumentation.callApplicationOnCreate, through
 * which the system starts every app, so the Application is captured when the host starts.
 */
package io.github.solvatra.xiaobu;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;

import io.github.solvatra.xiaobu.xp.XC_MethodHook;
import io.github.solvatra.xiaobu.xp.XposedHelpers;

final class AppContext {

    private static volatile Application sApp;

    private AppContext() {}

    static void install(ClassLoader cl) {
        XposedHelpers.findAndHookMethod(Instrumentation.class, "callApplicationOnCreate",
                Application.class, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam param) {
                        if (param.args[0] instanceof Application) sApp = (Application) param.args[0];
                    }
                });
    }

    static Context get() {
        return sApp;
    }

    static boolean hasApplication() {
        return sApp != null;
    }
}
