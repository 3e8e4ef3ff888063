/*
 * Hooks the module into the target package when it loads; any other package is only logged. It
 * first hooks to obtain the Application context, then installs each hook in its own try block. It
 * then starts a thread that polls every 500 ms, up to 120 times, for the Application. Once it has
 * a context, that thread reports the process and version to the layout provider. In the main
 * process only, it also closes a round trip left open and fires the editor's boot notification.
 */
package io.github.solvatra.xiaobu;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import io.github.solvatra.xiaobu.xp.XposedBridge;

/**
 * 模块初始化：只在 UMS 包内安装 hook；Application 就绪后发 hello 并做一次往返标志自愈。
 */
public final class ModuleInit {

    static final String TARGET = "com.oplus.pantanal.ums";
    static final String TAG = "XiaoBuUnlocker";

    private ModuleInit() {}

    /** 模块版本；取不到时回退静态值。 */
    static String version() {
        // The first attempt reads the version through the current application context; if that
        // throws, the static fallback is used.
        try {
            return BuildInfo.version(AppContext.get());
        } catch (Throwable ignored) {
            return BuildInfo.versionOrFallback();
        }
    }

    /** 加 TAG 前缀写 Xposed 日志。 */
    static void log(String msg) {
        try {
            XposedBridge.log(TAG + ": " + msg);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 包加载回调。非 UMS 包只记日志后忽略；UMS 包安装各 hook 并启动 welcome 线程。
     */
    static void install(String pkg, String processName, ClassLoader cl, boolean first) {
        // A null package name is ignored without logging.
        if (pkg == null) return;
        if (!TARGET.equals(pkg)) {
            XposedBridge.log(
                    TAG + ": loaded into " + pkg + " v=" + version() + " process="
                    + processName + " (out of scope, ignored)");
            return;
        }

        XposedBridge.log(
                TAG + ": loaded into " + pkg + " v=" + version()
                + " process=" + processName + " first=" + first);

        // 1) 握 Application context。
        try {
            // Installed first, since the welcome thread polls AppContext for the Application.
            AppContext.install(cl);
        } catch (Throwable t) {
            XposedBridge.log(TAG + ": context hook failed " + t);
        }

        // 2) 各 hook 独立安装，单个失败不影响其它。
        installModel(cl);
        try {
            SceneServiceRewriter.install(cl);
        } catch (Throwable t) {
            Diag.always("dswap", "install failed " + t);
        }
        try {
            EditorHook.install(cl);
        } catch (Throwable t) {
            Diag.always("editor", "install failed " + t);
        }

        // 3) welcome worker：等 Application 就绪后发 hello。
        try {
            welcome(pkg, processName);
        } catch (Throwable ignored) {
        }
    }

    private static void installModel(ClassLoader cl) {
        try {
            DefaultServiceHook.install(cl);
        } catch (Throwable t) {
            Diag.always("init", "model hook failed " + t);
        }
    }

    /**
     * welcome worker：轮询等 Application 就绪 → 发 hello → 启动后动作。
     */
    private static void welcome(final String pkg, final String processName) {
        // Waits about 60 s at most (120 × 500 ms); if the Application never appears, the thread
        // just ends, and hello and the self-heal never run in that process.
        Thread t = new Thread(new Runnable() {
            public void run() {
                // 最多等 ~60s（120 次 × 500ms）。
                for (int i = 0; i < 120; i++) {
                    if (AppContext.hasApplication()) {
                        Context ctx = AppContext.get();
                        // If the Application is reported but the context is still null, polling
                        // goes on.
                        if (ctx != null) {
                            try {
                                sendHello(ctx, pkg, processName);
                            } catch (Throwable e) {
                                Diag.always("init", "hello failed " + e);
                            }
                            // Runs even when hello failed, and only once, since the loop returns
                            // right after.
                            afterApplication(pkg, processName);
                            return;
                        }
                    }
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        // An interrupt ends the thread without sending hello.
                        return;
                    }
                }
            }
        }, "xiaobu-hello");
        t.start();
    }

    /**
     * Application 就绪后的一次性启动动作，只在主进程执行。
     */
    private static void afterApplication(String pkg, String processName) {
        if (!TARGET.equals(pkg) || !AppContext.hasApplication()) return;
        // Only the process whose name equals the package name passes, and so does a null name; for
        // example "pkg:remote" is skipped.
        if (processName != null && !processName.equals(pkg)) return;
        try {
            healInterruptedRoundTrip();
        } catch (Throwable t) {
            Diag.always("init", "self-heal failed " + t);
        }
        try {
            EditorHook.bootKickNotify();
        } catch (Throwable t) {
            Diag.always("init", "boot kick failed " + t);
        }
    }

    /**
     * 自愈：上次往返标志未清时，启动时一次性收尾（清标志、mode 写 custom）。
     */
    private static void healInterruptedRoundTrip() {
        Context ctx = AppContext.get();
        if (ctx == null) return;
        // roundTripAt reads the mark without the expiry rule, so even an expired mark gets cleaned
        // up here.
        long rtAt = LayoutStore.roundTripAt(ctx);
        log("heal check: roundtrip_at=" + rtAt + " mode=" + LayoutStore.storedMode(ctx));
        if (rtAt <= 0L) return; // 正常态
        // If this write fails, readers still get custom once the mark expires, through mode().
        boolean ok = LayoutStore.endRoundTripMark(ctx);
        log("self-heal: 上次往返未收尾(at=" + rtAt + ") -> "
                + (ok ? "mode=custom" : "写盘失败，读侧按过期规则仍走 custom"));
    }

    /**
     * 经 Provider 上报进程与版本，并刷出诊断缓冲。
     */
    private static void sendHello(Context ctx, String pkg, String processName) {
        Bundle args = new Bundle();
        // Example: the main process reports the package name twice, joined by a colon.
        args.putString(LayoutProvider.KEY_PROCESS, pkg + ":" + processName);
        args.putString(LayoutProvider.KEY_VERSION, version());
        ctx.getContentResolver().call(
                Uri.parse("content://" + LayoutProvider.AUTHORITY),
                LayoutProvider.METHOD_HELLO, null, args);
        Diag.log("init", "v" + version() + " in " + pkg);
        Diag.flush();
    }
}
