/*
 * Entry point called by the libxposed framework. onModuleLoaded runs once per process and records
 * the process name. onPackageLoaded passes each loaded package, that name and the package's class
 * loader to ModuleInit.install. Errors from install and from logging are caught so they do not
 * reach the host.
 */
package io.github.solvatra.xiaobu;

import android.util.Log;

import io.github.solvatra.xiaobu.xp.Xp;
import io.github.libxposed.api.XposedModule;
import io.github.libxposed.api.XposedModuleInterface;

/**
 * libxposed 模块入口。
 *
 * <p>{@link #onModuleLoaded} 每进程一次，记录进程名与 API；{@link #onPackageLoaded} 每个被
 * 注入包一次，交给 {@link ModuleInit#install}，由其按 {@link ModuleInit#TARGET} 过滤非 UMS 包。
 */
public final class ModernEntry extends XposedModule {

    private static final String TAG = "XiaoBuUnlocker";

    // onModuleLoaded 取到的进程名，供后续 onPackageLoaded 安装与日志用。
    private static volatile String sProcessName;

    @Override
    public void onModuleLoaded(XposedModuleInterface.ModuleLoadedParam param) {
        // The module instance is bound before anything else in the callback.
        Xp.attach(this); // 先绑定模块实例
        try {
            sProcessName = param.getProcessName();
        } catch (Throwable ignored) {
        }
        try {
            log(Log.INFO, TAG, "module loaded, api=" + getApiVersion()
                    + " process=" + sProcessName + " systemServer=" + param.isSystemServer());
        } catch (Throwable ignored) {
        }
    }

    @Override
    public void onPackageLoaded(XposedModuleInterface.PackageLoadedParam param) {
        // The same instance is bound again on every package load.
        Xp.attach(this);
        String pkg = param.getPackageName();
        String proc = sProcessName;
        // When no process name was captured, the package name takes its place, which
        // afterApplication then treats as the main process.
        if (proc == null || proc.length() == 0) proc = pkg;
        try {
            // 非 UMS 包由 install() 内部判定并忽略；UMS 包安装全套 hook。
            ModuleInit.install(pkg, proc, param.getDefaultClassLoader(), param.isFirstPackage());
        } catch (Throwable t) {
            try {
                log(Log.ERROR, TAG, "install failed: " + t);
            } catch (Throwable ignored) {
            }
        }
    }
}
