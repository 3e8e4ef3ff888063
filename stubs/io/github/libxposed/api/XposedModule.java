/*
 * Stand-in for the libxposed API's module base class (the Xposed framework cannot be had here):
 * logging to android.util.Log, the API version, and one hook call backed by the Hooks registry.
 */
package io.github.libxposed.api;

import android.util.Log;

import java.lang.reflect.Member;

public abstract class XposedModule implements XposedModuleInterface {

    public XposedModule() {
    }

    @Override
    public void onModuleLoaded(ModuleLoadedParam param) {
    }

    @Override
    public void onPackageLoaded(PackageLoadedParam param) {
    }

    public void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }

    public int getApiVersion() {
        return Hooks.API_VERSION;
    }

    /** Registers hooker around target; it runs whenever a host method calls Hooks.run for it. */
    public void hook(Member target, Hooks.Hooker hooker) {
        Hooks.add(target, hooker);
    }
}
