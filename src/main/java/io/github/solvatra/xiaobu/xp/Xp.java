/*
 * Binds the libxposed module instance that the framework loaded. Every hook and log of this
 * package goes through it, so nothing hooks before the framework has loaded the module.
 */
package io.github.solvatra.xiaobu.xp;

import io.github.libxposed.api.XposedModule;

public final class Xp {

    private static volatile XposedModule sModule;

    private Xp() {}

    public static void attach(XposedModule module) {
        sModule = module;
    }

    static XposedModule module() {
        XposedModule m = sModule;
        if (m == null) throw new IllegalStateException("module not attached");
        return m;
    }
}
