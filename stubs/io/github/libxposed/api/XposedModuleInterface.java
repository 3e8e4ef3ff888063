/*
 * Stand-in for the libxposed API (the Xposed framework cannot be had here): the callback
 * parameters the framework hands to a module.
 */
package io.github.libxposed.api;

public interface XposedModuleInterface {

    interface ModuleLoadedParam {
        String getProcessName();

        boolean isSystemServer();
    }

    interface PackageLoadedParam {
        String getPackageName();

        ClassLoader getDefaultClassLoader();

        boolean isFirstPackage();
    }

    void onModuleLoaded(ModuleLoadedParam param);

    void onPackageLoaded(PackageLoadedParam param);
}
