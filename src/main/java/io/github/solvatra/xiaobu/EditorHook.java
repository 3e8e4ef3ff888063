/*
 * Installs hooks into the host app's default-service card editor so that one tab, the one whose
 * index DefaultServiceHook.customTabPos holds, edits a left and right column pair instead of a
 * single card. The initView hook resets per-open state, the page callback tracks curPage, and the
 * preview bind hook adds a badge to each column that sets pendingColumn and editActive when
 * clicked. The updateComposeServiceConfigInfo hook then routes grid picks into preview column 0 or
 * 1, while the grid stays dimmed and touch-blocked until a column is active. On save, the hook on
 * the static config writer reads the pair from the preview buffer, persists it through LayoutStore
 * and the module's content provider, and puts the left card into the native config JSON; its after
 * half re-reads the stored value and rewrites it if it differs. Static fields, most of them
 * volatile, carry this state between the hooks and the runnables they post.
 */
package io.github.solvatra.xiaobu;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.github.solvatra.xiaobu.xp.XC_MethodHook;
import io.github.solvatra.xiaobu.xp.XposedBridge;
import io.github.solvatra.xiaobu.xp.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.List;

import org.json.JSONObject;

final class EditorHook {

    /**
     * Host class loader stored by install; the Gson and ServiceBean lookups and leftSidHelper
     * resolve classes through it, and the persist and load helpers return early while it is null.
     */
    private static volatile ClassLoader sClassLoader;

    /**
     * Fragment instance from the latest initView; focusPickerOn calls M on it to rebuild the
     * picker list.
     */
    private static volatile Object editorFragment;
    /**
     * Root view handed to initView. A non-null value gates the grid attach hook and the item click
     * guard, and updateGridMask searches under it when gridRecycler is still unknown.
     */
    private static View editorRoot;
    /**
     * Card grid for the current open; cleared in initView and filled by the attach hook, the pool
     * adapter bind fallback or findGridRecycler, whichever succeeds first.
     */
    private static ViewGroup gridRecycler;
    /**
     * Class matched by isPoolRecycler through isInstance on a recycler's adapter; while null,
     * isPoolRecycler accepts any recycler.
     */
    private static Class<?> sPoolAdapter;
    /**
     * Uptime of the last "start editing" toast, shared by GRID_TOUCH_BLOCK and the item click
     * guard so that both together show at most one toast per 3000 ms.
     */
    private static long lastPickHintAt;
    private static boolean columnHintShown;
    // column currently being edited, null = inactive. gates the grid hooks
    private static volatile String pendingColumn = null;
    /**
     * Becomes true only through a badge click in applyCard and goes back to false on each editor
     * open; it decides whether picks are swallowed, whether the grid is masked and which badge is
     * blue.
     */
    private static volatile boolean editActive = false;
    /**
     * Row-0 title view cached by the pool adapter bind hook; applyPickerTitle writes to it
     * directly while it is still attached to a window.
     */
    private static volatile TextView pickerTitleView;
    /**
     * Service id of the last pick written into column 1, exposed through inFlightRightSid();
     * cleared on each editor open.
     */
    private static volatile String inFlightRightSid = null;
    private static volatile Object lastRightBean = null;
    private static volatile String lastRightSid = null;
    /**
     * Left service id seen in the last native config write, set by the save hook and cleared when
     * the precheck wipes the native config; currentLeftSid prefers it to a fresh read.
     */
    private static volatile String lastNativeLeftSid = null;
    /**
     * Raised only around the fragment's static r and p methods, so the pick hook can tell a user
     * pick from a call made while the list loads.
     */
    private static volatile boolean userPicking = false;
    /**
     * Goes true on the first row-0 bind after an open, so the picker selection is set up or
     * cleared once per open.
     */
    private static volatile boolean pickerReady = false;
    /**
     * Preview holder from the last custom-tab bind; refreshCardsPair passes it to isLeftContainer
     * to tell left from right.
     */
    private static volatile Object curHolder = null;
    private static volatile String lastRightConfigSid = null;
    /**
     * Index from the last onPageSelected, -1 until the pager reports a page after an open; the
     * save hook passes the write through untouched while it is negative.
     */
    private static volatile int curPage = -1;
    private static boolean installed = false;
    /**
     * Keeps the inactive-state write of column 0 to one per editor open.
     */
    private static volatile boolean initPreviewWritten = false;
    private static final int NO_SELECTION = -1;

    /**
     * Touch listener attached while the grid is masked. Returning true consumes the event so no
     * grid item reacts; it returns false once editActive is set, in case it is still attached.
     * Example of the throttle: touches at uptime 1000 and 2500 give one toast, and one at 4100
     * gives a second, since 4100 - 1000 > 3000.
     */
    private static final View.OnTouchListener GRID_TOUCH_BLOCK = new View.OnTouchListener() {
        @Override public boolean onTouch(View v, MotionEvent event) {
            if (editActive) return false;
            long now = SystemClock.uptimeMillis();
            if (now - lastPickHintAt > 3000) {
                lastPickHintAt = now;
                toast(ctx(), "请先点击预览卡上的「开始编辑」");
            }
            return true;
        }
    };

    /**
     * Identity tag for the injected badges; Object.equals is identity, so only views tagged by
     * makeBadge match in applyCard and findViewWithTag.
     */
    private static final Object BADGE_TAG = new Object();

    private EditorHook() {}

    /**
     * Runs only once per process because of the installed flag. Each hook sits in its own try
     * block, so a host class or method that cannot be found loses only that hook and leaves a log
     * line.
     */
    static void install(ClassLoader cl) {
        if (installed) return;
        installed = true;
        sClassLoader = cl;

        try {
            XposedHelpers.findAndHookMethod(
                    XposedHelpers.findClass(
                            "com.oplus.ums.groupcard.defaultservice.activity.EditDefaultCardFragment",
                            cl),
                    "initView",
                    View.class,
                    new XC_MethodHook() {
                        @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                // reset per-open editor state so nothing stale leaks across opens
                                pendingColumn = null;
                                editActive = false;
                                lastFocusedIdx = NO_SELECTION;
                                inFlightRightSid = null;
                                curPage = -1;
                                initPreviewWritten = false;
                                gridRecycler = null;
                                pickerReady = false;
                                curHolder = null;
                                // resync the preview and rebind its adapter
                                if (DefaultServiceHook.syncPreviewNow()) {
                                    try {
                                        // Runs only when syncPreviewNow reports success: calls H
                                        // on the fragment and, if that returns an object, calls
                                        // notifyDataSetChanged on it so the preview shows the
                                        // resynced data.
                                        Object hAdapter = XposedHelpers.callMethod(param.thisObject, "H");
                                        if (hAdapter != null) {
                                            XposedHelpers.callMethod(hAdapter, "notifyDataSetChanged");
                                            ModuleInit.log("editor open preview resynced");
                                        }
                                    } catch (Throwable e) {
                                        ModuleInit.log("editor open rebind fail " + e);
                                    }
                                }
                                // Set after the immediate sync attempt whatever its result,
                                // leaving DefaultServiceHook a pending sync request.
                                DefaultServiceHook.pendingPreviewSync = true;
                                View root = (View) param.args[0];
                                editorRoot = root;
                                columnHintShown = false;
                                // curPage was just reset to -1, so this call can never mask; it
                                // removes any mask and touch block left on a grid found under the
                                // new root.
                                updateGridMask();
                                editorFragment = param.thisObject;
                                // Posted so the title update runs after the current pass on the
                                // view's thread, when the grid may already be attached.
                                root.post(new Runnable() {
                                    @Override public void run() { updateGridTitle(); }
                                });
                            } catch (Throwable e) {
                                ModuleInit.log("editor inject fail " + e);
                            }
                        }
                    });
            ModuleInit.log("editor initView hooked");
        } catch (Throwable e) {
            ModuleInit.log("editor initView hook fail " + e);
        }

        try {
            XposedHelpers.findAndHookMethod(
                    XposedHelpers.findClass(
                            "com.oplus.ums.groupcard.defaultservice.activity."
                                    + "EditDefaultCardFragment$setViewPagerCallback$1", cl),
                    "onPageSelected",
                    int.class,
                    new XC_MethodHook() {
                        @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                // curPage is stored before updateGridMask so the mask follows the
                                // page just selected: masked only on the custom tab while no
                                // column is active.
                                curPage = (Integer) param.args[0];
                                int customPos = DefaultServiceHook.customTabPos;
                                updateGridMask();
                                if (customPos >= 0 && curPage == customPos) {
                                    updateGridTitle();
                                    // columnHintShown is reset in initView, so the column hint
                                    // toast appears at most once per editor open.
                                    if (!columnHintShown) {
                                        columnHintShown = true;
                                        toast(ctx(), "点击预览的左卡或右卡，选择要编辑的栏");
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
        } catch (Throwable e) {
            ModuleInit.log("editor page hook fail " + e);
        }

        // route picks on the custom tab into the active preview column
        try {
            Class<?> entity = XposedHelpers.findClass(
                    "com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity", cl);
            // Result unused; the lookup only makes the whole hook fail to install when the
            // ServiceBean class is missing.
            XposedHelpers.findClass("com.oplus.ums.groupcard.defaultservice.bean.ServiceBean", cl);
            XposedBridge.hookAllMethods(entity, "updateComposeServiceConfigInfo",
                    new XC_MethodHook() {
                        // Before-hook on the entity's preview update. args[0] is a tab index and
                        // args[1] a bean or a service id string. Only the custom tab index is
                        // handled. While no column is active the pick is cached as the left bean
                        // and swallowed. With a column active, a call outside the user pick
                        // handlers is swallowed, and a user pick is written into column 0 or 1 and
                        // swallowed once the write succeeds. A failed write lets the host method
                        // run.
                        @Override protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                Object pickedArg = param.args.length > 1 ? param.args[1] : null;
                                String pickedDesc = pickedArg instanceof String ? (String) pickedArg
                                        : pickedArg == null ? "null" : safeSid(pickedArg);
                                ModuleInit.log("editor preview call idx=" + param.args[0] + " picked=" + pickedDesc
                                        + " pending=" + pendingColumn + " custom=" + DefaultServiceHook.customTabPos);
                                // Nothing is changed when no custom tab is injected or the call
                                // has no arguments.
                                if (DefaultServiceHook.customTabPos < 0 || param.args.length < 1) return;
                                int idx = (Integer) param.args[0];
                                if (idx != DefaultServiceHook.customTabPos) return;
                                Object tab = DefaultServiceHook.tabEntityOf(param.thisObject, idx);
                                if (tab == null) {
                                    ModuleInit.log("editor preview tab entity null, skip");
                                    return;
                                }
                                Object picked = param.args.length > 1 ? param.args[1] : null;
                                // A service id string is resolved to a candidate bean of the tab
                                // through findCandidate with -1 as the last argument; a miss
                                // leaves null and the call is skipped below.
                                if (picked instanceof String) {
                                    picked = DefaultServiceHook.findCandidate(tab, (String) picked, -1);
                                }
                                if (picked == null) {
                                    ModuleInit.log("editor preview picked=null, skip");
                                    return;
                                }
                                Object sidObj = DefaultServiceHook.sidOf(picked);
                                String sid = sidObj == null ? null : String.valueOf(sidObj);
                                if (!editActive) {
                                    if (sid != null) {
                                        cacheLeftBean(picked, sid);
                                        // The inactive-state write reaches column 0 at most once
                                        // per open and only while LayoutStore holds no set column
                                        // 0 for index 0, so a saved pair is not overwritten on
                                        // open.
                                        if (!initPreviewWritten && !hasCol0()) {
                                            initPreviewWritten = true;
                                            ModuleInit.log("editor init preview write ok="
                                                    + DefaultServiceHook.writeComposeColumn(tab, picked, 0)
                                                    + " sid=" + sid);
                                        }
                                    }
                                    param.setResult(null);
                                    ModuleInit.log("editor preview swallowed (inactive) picked=" + sid);
                                    return;
                                }
                                // Example: the right badge was clicked (pendingColumn "col_1") and
                                // the user taps a card with sid "77"; userPicking is true, column
                                // 1 gets the bean, inFlightRightSid and the right cache become
                                // "77", and the host's own update is cancelled.
                                if ("col_1".equals(pendingColumn)) {
                                    if (!userPicking) {
                                        param.setResult(null);
                                        ModuleInit.log("editor preview swallowed (loader, col_1) picked=" + sid);
                                        return;
                                    }
                                    boolean ok = DefaultServiceHook.writeComposeColumn(tab, picked, 1);
                                    ModuleInit.log("editor preview redirect ok=" + ok);
                                    // On a failed write the result is not set, so the host applies
                                    // the pick its own way.
                                    if (ok) {
                                        if (sid != null) {
                                            inFlightRightSid = sid;
                                            cacheRightBean(picked, sid);
                                        }
                                        param.setResult(null);
                                        updateGridTitle();
                                    }
                                    return;
                                }
                                if ("col_0".equals(pendingColumn)) {
                                    if (!userPicking) {
                                        param.setResult(null);
                                        ModuleInit.log("editor preview swallowed (loader, col_0) picked=" + sid);
                                        return;
                                    }
                                    if (DefaultServiceHook.writeComposeColumn(tab, picked, 0)) {
                                        if (sid != null) {
                                            cacheLeftBean(picked, sid);
                                            ModuleInit.log("editor left bean cached " + sid);
                                        }
                                        param.setResult(null);
                                        updateGridTitle();
                                    }
                                }
                            } catch (Throwable e) {
                                ModuleInit.log("editor preview redirect fail " + e);
                            }
                        }

                        // Used only to build the log line; a failing sid lookup shows as "?"
                        // instead of aborting the hook.
                        private String safeSid(Object bean) {
                            try {
                                Object v = DefaultServiceHook.sidOf(bean);
                                return v == null ? "null" : String.valueOf(v);
                            } catch (Throwable e) {
                                return "?";
                            }
                        }
                    });
            ModuleInit.log("editor preview redirect installed");
        } catch (Throwable e) {
            ModuleInit.log("editor preview hook fail " + e);
        }

        // preview card bind on the custom tab: retitle it and wire the column badges
        try {
            // One-element array that HookTargets.first fills with the matched class name, used in
            // the diagnostic and log messages.
            final String[] resolved = new String[1];
            Class<?> preview = HookTargets.first(new HookTargets.Resolver() {
                @Override public Class<?> find(String name) {
                    return XposedHelpers.findClass(name, cl);
                }
            }, HookTargets.EDITOR_PREVIEW, resolved);
            if (preview == null) {
                Diag.always("editor", HookTargets.noClassMessage("editor bind hook",
                        HookTargets.EDITOR_PREVIEW, "onBindViewHolder"));
            } else {
                // A class found without any onBindViewHolder method gets a Diag message instead of
                // a hook that would never fire.
                int n = HookTargets.countMethods(preview, "onBindViewHolder");
                if (n == 0) {
                    Diag.always("editor", HookTargets.zeroMethodMessage(resolved[0], "onBindViewHolder"));
                } else {
                    XposedBridge.hookAllMethods(preview, "onBindViewHolder", new XC_MethodHook() {
                        @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                if (DefaultServiceHook.customTabPos < 0) return;
                                // args[1] is the bound position; only the preview item at the
                                // custom tab's position is changed.
                                if (!(param.args[1] instanceof Integer)
                                        || (Integer) param.args[1] != DefaultServiceHook.customTabPos) return;
                                Object holder = param.args[0];
                                // hasField walks the superclasses, so f and g may be declared on a
                                // parent holder class; holders without either are left untouched.
                                if (!hasField(holder.getClass(), "f") || !hasField(holder.getClass(), "g")) return;
                                View f = (View) XposedHelpers.getObjectField(holder, "f");
                                View g = (View) XposedHelpers.getObjectField(holder, "g");
                                // isLeftContainer checks which of f and g contains the holder's
                                // field d and falls back to f when neither does.
                                View left = isLeftContainer(holder, f, g) ? f : g;
                                View right = left == f ? g : f;
                                curHolder = holder;
                                ModuleInit.log("preview sides: leftIsF=" + (left == f));
                                Object title = XposedHelpers.getObjectField(holder, "c");
                                if (title instanceof TextView) {
                                    ((TextView) title).setText("自定义（插件接管）");
                                }
                                // The containers' own click listeners are removed, so the badges
                                // added by refreshCardsPair become the click targets for choosing
                                // a column.
                                left.setOnClickListener(null);
                                right.setOnClickListener(null);
                                refreshCardsPair(left, right);
                            } catch (Throwable e) {
                                ModuleInit.log("editor bind hook fail " + e);
                            }
                        }
                    });
                    ModuleInit.log("editor bind hook installed n=" + n + " on " + resolved[0]);
                }
            }
        } catch (Throwable e) {
            ModuleInit.log("editor bind hook fail " + e);
        }

        try {
            XposedBridge.hookAllMethods(
                    XposedHelpers.findClass(
                            "com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity", cl),
                    "findTabIndex",
                    new XC_MethodHook() {
                        // Adjusts the index returned for a one-string query. In custom mode every
                        // such query returns the custom tab. In native mode an answer equal to the
                        // custom tab is replaced by a built-in tab holding that sid. Example:
                        // customTab 3, the host returns 3, the sid is found in tab 1, and the
                        // result becomes 1; if no built-in tab holds it, 3 stays.
                        @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                if (param.args.length != 1 || !(param.args[0] instanceof String)) return;
                                int customTab = DefaultServiceHook.customTabPos;
                                if (customTab < 0) return;
                                Context c = AppContext.get();
                                // Without an app context the mode cannot be read, so the host's
                                // answer stays.
                                if (c == null) return;
                                Object r = param.getResult();
                                int orig = (r instanceof Integer) ? (Integer) r : -1;
                                if (LayoutStore.isCustomMode(LayoutStore.mode(c))) {
                                    // custom mode: always point at the injected tab
                                    if (orig != customTab) {
                                        param.setResult(customTab);
                                        ModuleInit.log("findTabIndex " + orig + " -> " + customTab + " (mode=custom)");
                                    }
                                } else {
                                    // native mode: prefer an authentic built-in tab index over the injected one
                                    if (orig == customTab) {
                                        int real = findInSystemTabs(param.thisObject,
                                                (String) param.args[0], customTab);
                                        if (real >= 0) {
                                            param.setResult(real);
                                            ModuleInit.log("findTabIndex " + customTab + " -> " + real
                                                    + " (system tab preferred)");
                                        }
                                    }
                                }
                            } catch (Throwable e) {
                                ModuleInit.log("findTabIndex hook fail " + e);
                            }
                        }
                    });
            ModuleInit.log("editor findTabIndex hook installed");
        } catch (Throwable e) {
            ModuleInit.log("findTabIndex hook fail " + e);
        }

        try {
            XposedBridge.hookAllMethods(
                    XposedHelpers.findClass(
                            "com.oplus.ums.groupcard.defaultservice.activity.EditDefaultCardFragment",
                            cl),
                    "o",
                    new XC_MethodHook() {
                        // Before-hook on the fragment's o(x, MenuItem), run ahead of a save. On a
                        // known page other than the custom one it records native mode and may
                        // wipe a native config that still names the stored column 0. On the
                        // custom page it forces the data-changed state and blocks the save when
                        // both preview columns hold the same card.
                        @Override protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                if (param.args.length != 2 || !(param.args[1] instanceof MenuItem)) return;
                                int customTab = DefaultServiceHook.customTabPos;
                                // With no custom tab injected (customTab < 0), or with the page
                                // still unknown (curPage < 0), the method returns without touching
                                // the mode or the config, as the save hook does.
                                if (customTab < 0 || curPage != customTab) {
                                    if (customTab >= 0 && curPage >= 0) {
                                        LayoutStore.setMode(ctx(), LayoutStore.MODE_NATIVE);
                                        try {
                                            Object state = XposedHelpers.callMethod(param.args[0], "I");
                                            Object c = XposedHelpers.getObjectField(state, "c");
                                            Object d = XposedHelpers.getObjectField(state, "d");
                                            // The wipe happens only when the state's c equals d
                                            // and the stored column 0 sid equals the current
                                            // native left sid. clearNativeSelected writes "{}",
                                            // and lastNativeLeftSid is cleared so currentLeftSid
                                            // reads afresh.
                                            if (c != null && c.equals(d)) {
                                                String col0 = col0Sid();
                                                String systemLeft = currentLeftSid();
                                                if (col0 != null && col0.equals(systemLeft)) {
                                                    clearNativeSelected();
                                                    lastNativeLeftSid = null;
                                                    nativeKick();
                                                    ModuleInit.log("editor precheck: native skip + polluted config"
                                                            + " cleared (was " + systemLeft + ")");
                                                }
                                            }
                                        } catch (Throwable cleanupErr) {
                                            ModuleInit.log("editor precheck cleanup fail " + cleanupErr);
                                        }
                                        notifyDecisionRefresh();
                                        ModuleInit.log("editor precheck: native tab -> mode=native");
                                    }
                                    return;
                                }
                                // mark the data as changed so the save goes through
                                Object state = XposedHelpers.callMethod(param.args[0], "I");
                                Object c = XposedHelpers.getObjectField(state, "c");
                                Object d = XposedHelpers.getObjectField(state, "d");
                                // Setting c to "" makes c differ from d; d is left as it is.
                                if (c != null && c.equals(d)) {
                                    XposedHelpers.setObjectField(state, "c", "");
                                    ModuleInit.log("editor precheck: force data-changed (c==d=" + d + ")");
                                }
                                Object l = DefaultServiceHook.composeBean(0);
                                Object r = DefaultServiceHook.composeBean(1);
                                String li = l == null ? null : String.valueOf(DefaultServiceHook.sidOf(l));
                                String ri = r == null ? null : String.valueOf(DefaultServiceHook.sidOf(r));
                                // Example: both columns hold sid "100", so samePreview is true and
                                // the save is cancelled. If the left column is empty, li is null
                                // and the pair is never treated as the same.
                                boolean samePreview = li != null && li.equals(ri);
                                if (samePreview) {
                                    // both columns hold the same card: block the save
                                    param.setResult(null);
                                    // The toast appears only while a column is being edited;
                                    // otherwise the blocked save is only logged.
                                    if (editActive) {
                                        toast(ctx(), "两栏不能是同一张卡片，请更换一栏的卡片后再保存");
                                        ModuleInit.log("editor precheck rejected: preview pair both " + li);
                                    } else {
                                        ModuleInit.log("editor precheck noop: degenerate pair both " + li);
                                    }
                                }
                            } catch (Throwable e) {
                                ModuleInit.log("editor precheck fail " + e);
                            }
                        }
                    });
            ModuleInit.log("editor save precheck installed");
        } catch (Throwable e) {
            ModuleInit.log("editor precheck hook fail " + e);
        }

        // userPicking is true only while the fragment's own pick handlers run
        try {
            Class<?> frag = XposedHelpers.findClass(
                    "com.oplus.ums.groupcard.defaultservice.activity.EditDefaultCardFragment", cl);
            // One hook object shared by every matched method: the before half raises userPicking
            // and the after half lowers it.
            XC_MethodHook flag = new XC_MethodHook() {
                @Override protected void beforeHookedMethod(XC_MethodHook.MethodHookParam param) {
                    userPicking = true;
                }
                @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                    userPicking = false;
                }
            };
            int n = 0;
            for (Method m : frag.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] a = m.getParameterTypes();
                // Matches only static methods named r or p with three parameters whose third type
                // name ends in "ServiceBean"; n counts how many were hooked.
                if (a.length != 3 || a[2] == null || !a[2].getName().endsWith("ServiceBean")) continue;
                String mn = m.getName();
                if (!"r".equals(mn) && !"p".equals(mn)) continue;
                XposedBridge.hookMethod(m, flag);
                n++;
            }
            ModuleInit.log("editor pick flag installed n=" + n);
        } catch (Throwable e) {
            ModuleInit.log("editor pick flag fail " + e);
        }

        // capture the card grid RecyclerView when it attaches inside the editor and re-apply the mask
        try {
            int n = 0;
            // Both class names are tried and a missing one is skipped, so n counts the classes
            // whose hook was installed.
            for (String cls : new String[] {
                    "androidx.recyclerview.widget.RecyclerView",
                    "androidx.recyclerview.widget.COUIRecyclerView" }) {
                try {
                    XposedBridge.hookAllMethods(XposedHelpers.findClass(cls, cl),
                            "onAttachedToWindow", new XC_MethodHook() {
                        @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                if (editorRoot == null) return;
                                if (!(param.thisObject instanceof ViewGroup)) return;
                                ViewGroup rv = (ViewGroup) param.thisObject;
                                // isRecyclerView walks the class chain for the RecyclerView class;
                                // insideViewPager2 then drops recyclers inside pager pages,
                                // keeping only the grid outside the pager.
                                if (!isRecyclerView(rv)) return;
                                if (rv != editorRoot && !isDescendantOf(rv, editorRoot)) return;
                                if (insideViewPager2(rv)) return;
                                // The log line appears only when a different recycler is captured,
                                // not on each reattach of the same one.
                                if (gridRecycler != rv) {
                                    ModuleInit.log("grid recycler attached: "
                                            + rv.getClass().getName());
                                }
                                gridRecycler = rv;
                                updateGridMask();
                            } catch (Throwable ignored) {}
                        }
                    });
                    n++;
                } catch (Throwable ignored) {}
            }
            ModuleInit.log("editor grid attach hook installed n=" + n);
        } catch (Throwable e) {
            ModuleInit.log("editor grid attach hook fail " + e);
        }

        // fallback gridRecycler capture via the editor's pool adapter, used when the attach hook misses the initial bind
        try {
            Class<?> poolAdapter = XposedHelpers.findClass(
                    "com.oplus.ums.groupcard.defaultservice.activity.c", cl);
            // Stored for isPoolRecycler, so findGridRecycler picks only a recycler whose adapter
            // is an instance of this class.
            sPoolAdapter = poolAdapter;

            XposedBridge.hookAllMethods(poolAdapter, "onBindViewHolder",
                    new XC_MethodHook() {
                        @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam param) {
                            try {
                                // Only the (holder, position) form of onBindViewHolder is handled.
                                if (param.args.length != 2) return;

                                // fallback capture of gridRecycler
                                if (gridRecycler == null) {
                                    Object holder = param.args[0];
                                    Object iv = XposedHelpers.getObjectField(holder, "itemView");
                                    if (iv instanceof View) {
                                        // recyclerAncestor returns the nearest parent whose class
                                        // name contains "RecyclerView", starting above the bound
                                        // item view.
                                        ViewGroup parent = recyclerAncestor((View) iv);
                                        if (parent != null) {
                                            gridRecycler = parent;
                                            ModuleInit.log("grid bound via item parent: "
                                                    + parent.getClass().getSimpleName());
                                        }
                                    }
                                }

                                // row 0 only; the first such bind sets up the picker selection
                                if (!(param.args[1] instanceof Integer) ||
                                        (Integer) param.args[1] != 0) return;
                                // pickerReady is reset on each open, so this runs on the first
                                // row-0 bind of an open: an active column gets its card checked
                                // (col_0 when pendingColumn is null), otherwise any selected row
                                // is cleared.
                                if (!pickerReady) {
                                    pickerReady = true;
                                    if (editActive) {
                                        String col = pendingColumn != null ? pendingColumn : "col_0";
                                        focusPickerOn(col);
                                    } else {
                                        // no column activated -> clear any stale default selection
                                        clearPickerSelection();
                                    }
                                }

                                // title: custom tab only. paint row 0 with the active column name
                                if (DefaultServiceHook.customTabPos < 0
                                        || curPage != DefaultServiceHook.customTabPos) return;
                                // The holder's field a is painted only when it is a TextView; it
                                // is cached so applyPickerTitle can write to it later without a
                                // rebind.
                                Object titleObj = XposedHelpers.getObjectField(param.args[0], "a");
                                if (titleObj instanceof TextView) {
                                    pickerTitleView = (TextView) titleObj;
                                    ((TextView) titleObj).setText(pickerTitleText());
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
            ModuleInit.log("picker title hook installed");
        } catch (Throwable e) {
            ModuleInit.log("picker title hook fail " + e);
        }

        // inactive-column guard: drop item clicks on the custom tab until a column
        // is activated on the preview
        try {
            // Three click handler classes are tried; a missing one is skipped and n counts the
            // hooks installed.
            String[] items = {
                    "com.oplus.ums.groupcard.defaultservice.activity.b",
                    "com.oplus.ums.groupcard.defaultservice.activity.d",
                    "com.oplus.ums.groupcard.defaultservice.activity.e"
            };
            int n = 0;
            for (String name : items) {
                try {
                    XposedHelpers.findAndHookMethod(name, cl, "onClick", View.class,
                            new XC_MethodHook() {
                        @Override protected void beforeHookedMethod(
                                XC_MethodHook.MethodHookParam param) {
                            // Before any editor open in this process there is no root, so clicks
                            // pass untouched.
                            if (editorRoot == null) return;
                            if (editActive) return;
                            int customPos = DefaultServiceHook.customTabPos;
                            // Only clicks on the custom tab while no column is active are
                            // cancelled; other tabs keep their normal behavior.
                            if (customPos < 0 || curPage != customPos) return;
                            param.setResult(null);
                            long now = SystemClock.uptimeMillis();
                            if (now - lastPickHintAt > 3000) {
                                lastPickHintAt = now;
                                toast(ctx(), "请先点击预览卡上的「开始编辑」");
                            }
                            ModuleInit.log("grid item click blocked (inactive)");
                        }
                    });
                    n++;
                } catch (Throwable ignored) {}
            }
            ModuleInit.log("grid click hooks installed n=" + n);
        } catch (Throwable e) {
            ModuleInit.log("grid click hook fail " + e);
        }

        // editor save: resolve the custom tab by curPage. persisting the left/right
        // pair keeps the edit across process death.
        try {
            // Every static method taking (ContentResolver, String, String) is hooked, and
            // sNativeWrite keeps the last one met in getDeclaredMethods order; clearNativeSelected
            // and the after hook write through it.
            Class<?> cfgWriter = XposedHelpers.findClass(
                    "com.oplus.ums.common.utils.AppSettingUtilsKt", cl);
            int n = 0;
            for (Method m : cfgWriter.getDeclaredMethods()) {
                if (!Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] a = m.getParameterTypes();
                if (a.length != 3 || a[0] != ContentResolver.class
                        || a[1] != String.class || a[2] != String.class) continue;
                sNativeWrite = m;
                XposedBridge.hookMethod(m, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(
                            XC_MethodHook.MethodHookParam param) {
                        try {
                            // Only writes of the group_card_user_selected_config key are handled;
                            // other settings pass untouched.
                            if (!"group_card_user_selected_config".equals(param.args[1])) return;
                            int page = curPage;
                            int customPos = DefaultServiceHook.customTabPos;
                            // optServiceId returns null for unparseable JSON or an empty or "null"
                            // serviceId, so lastNativeLeftSid keeps its value in that case.
                            String newSid = optServiceId((String) param.args[2]);
                            if (page < 0) {
                                // page unknown: never clear, never write
                                ModuleInit.log("editor save: page unknown (page hook dead?), pass through, no clear");
                                if (newSid != null) lastNativeLeftSid = newSid;
                                sNativePassThrough = true;
                                return;
                            }
                            // A save on a built-in tab records native mode and lets the host's
                            // JSON through; the stored column pair stays, and the after hook calls
                            // nativeKick.
                            if (customPos < 0 || page != customPos) {
                                // native tab: record the mode, keep the column archive
                                if (newSid != null) lastNativeLeftSid = newSid;
                                LayoutStore.setMode(ctx(), LayoutStore.MODE_NATIVE);
                                notifyDecisionRefresh();
                                sNativePassThrough = true;
                                ModuleInit.log("editor save: native tab -> mode=native (col archive kept)");
                                return;
                            }
                            // custom tab: read the pair from the preview buffer (idx 0/1)
                            Object l = DefaultServiceHook.composeBean(0);
                            Object r = DefaultServiceHook.composeBean(1);
                            String li = l == null ? null : String.valueOf(DefaultServiceHook.sidOf(l));
                            String ri = r == null ? null : String.valueOf(DefaultServiceHook.sidOf(r));
                            // With both columns empty the write is cancelled, so the host stores
                            // nothing.
                            if (li == null && ri == null) {
                                param.setResult(null);
                                ModuleInit.log("editor save noop: no preview beans");
                                return;
                            }
                            if (li != null && li.equals(ri)) {
                                param.setResult(null);
                                toast(ctx(), "两栏不能是同一张卡片，请更换一栏的卡片后再保存");
                                ModuleInit.log("editor save rejected: preview pair both " + li);
                                return;
                            }
                            // cache + persist the left bean and write it as the native config
                            cacheLeftBean(l, li);
                            persistLeftBean(l);
                            String nativeJson = buildNativeSelectedJson(l);
                            if (nativeJson != null) {
                                // Replacing the third argument in the before hook changes the
                                // value the host writes.
                                param.args[2] = nativeJson;
                                ModuleInit.log("editor save: native json replaced <- " + li);
                            } else {
                                ModuleInit.log("editor save: left json build fail, system json passes");
                            }
                            // Expected left sid handed to the after hook, which compares it with
                            // what the settings provider returns.
                            sCustomPassSid = li;
                            // persist the pair
                            if (li != null || ri != null) {
                                // Stores both columns under "tab_0"; a field the bean cannot
                                // supply falls back to type -1, size 1 and an empty name.
                                LayoutStore.setColumns(ctx(), "tab_0",
                                        li, beanInt(l, "getType", -1), beanInt(l, "getSize", 1),
                                        beanStr(l, "getName", ""),
                                        ri, beanInt(r, "getType", -1), beanInt(r, "getSize", 1),
                                        beanStr(r, "getName", ""), null);
                            }
                            // Only a non-empty right column updates lastRightConfigSid, the right
                            // cache and the persisted right bean.
                            if (ri != null) {
                                lastRightConfigSid = ri;
                                cacheRightBean(r, ri);
                                persistRightBean(r);
                            }
                            // The swap check compares the new pair with SceneServiceRewriter's
                            // served pair; its log line shows both.
                            boolean swap = SceneServiceRewriter.isPureSwap(li, ri);
                            ModuleInit.log("editor save: swap check new=(" + li + "," + ri
                                    + ") served=(" + SceneServiceRewriter.sServedL + ","
                                    + SceneServiceRewriter.sServedR + ") -> "
                                    + (swap ? "PURE SWAP" : "not a swap"));
                            if (swap) {
                                // On a swap, SceneServiceRewriter receives a runnable that kicks
                                // the native config and refreshes the listeners when the round
                                // trip ends.
                                SceneServiceRewriter.sRoundNotify = new Runnable() {
                                    @Override public void run() {
                                        nativeKick();
                                        notifyDecisionRefresh();
                                        ModuleInit.log("editor save: roundtrip -> custom notified");
                                    }
                                };
                                // pure swap: go through a native phase first via the round-trip mark
                                boolean ok = LayoutStore.beginRoundTripMark(ctx());
                                SceneServiceRewriter.beginRoundTrip();
                                ModuleInit.log("editor save: swap detected, roundtrip native phase"
                                        + (ok ? "" : " (MARK FAILED)"));
                                // fallback: end the round trip after 2.2s
                                // After 2200 ms the mark is ended from the main looper; when
                                // endRoundTripMark succeeds, the native config is kicked and the
                                // listeners refreshed, otherwise only a log line is written.
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override public void run() {
                                        try {
                                            if (LayoutStore.endRoundTripMark(ctx())) {
                                                nativeKick();
                                                notifyDecisionRefresh();
                                                ModuleInit.log("editor save: roundtrip fallback custom");
                                            } else {
                                                ModuleInit.log("editor save: roundtrip fallback write failed");
                                            }
                                        } catch (Throwable e) {
                                            ModuleInit.log("editor roundtrip fallback fail " + e);
                                        }
                                    }
                                }, 2200L);
                            } else {
                                // A save that is not a pure swap sets custom mode at once.
                                LayoutStore.setMode(ctx(), LayoutStore.MODE_CUSTOM);
                            }
                            notifyDecisionRefresh();
                            nativeKick();
                            ModuleInit.log("editor save: mode=custom applied");
                            sCustomPass = true;
                            ModuleInit.log("editor save pair: left=" + li + " right=" + ri
                                    + " (system h passthrough)");
                            Diag.always("editor", "saved L=" + li + " R=" + ri);
                            SceneServiceRewriter.requestSlotLog("editor save");
                            // A second kick and refresh 1500 ms later on the main looper, on top
                            // of the immediate ones above and the after hook's.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override public void run() {
                                    nativeKick();
                                    notifyDecisionRefresh();
                                    ModuleInit.log("editor save delayed kick done");
                                }
                            }, 1500L);
                            // With pendingColumn cleared, pickerTitleText and refreshCardsPair
                            // fall back to the left column while editActive stays set.
                            pendingColumn = null;
                        } catch (Throwable e) {
                            ModuleInit.log("editor save hook fail " + e);
                        }
                    }
                    // After-hook of the same writer: reads the two flags the before hook set for
                    // this call, clears them, and then does the matching kick or verification.
                    @Override protected void afterHookedMethod(
                            XC_MethodHook.MethodHookParam param) {
                        if (sNativePassThrough) {
                            sNativePassThrough = false;
                            nativeKick();
                        }
                        if (sCustomPass) {
                            sCustomPass = false;
                            String expected = sCustomPassSid;
                            sCustomPassSid = null;
                            // verify what the system actually stored, rewrite it if it differs
                            try {
                                Context ctx = AppContext.get();
                                String got = null;
                                if (ctx != null) {
                                    // Re-reads the stored value from the settings provider's
                                    // secure table; if the query returns no cursor or no value
                                    // column, got stays null.
                                    Cursor c = ctx.getContentResolver().query(
                                            Uri.parse(
                                                    "content://com.oplus.appplatform.settings/secure"),
                                            null, "name=?",
                                            new String[] { "group_card_user_selected_config" }, null);
                                    if (c != null) {
                                        try {
                                            int col = c.getColumnIndex("value");
                                            if (c.moveToFirst() && col >= 0) got = c.getString(col);
                                        } finally { c.close(); }
                                    }
                                }
                                String actual = optServiceId(got);
                                // Example: expected "10" but the provider holds "12", or nothing
                                // (actual null), so a JSON built from the current left preview
                                // bean is written again through sNativeWrite with the same
                                // resolver and key. When expected is null no check is made.
                                if (expected != null && !expected.equals(actual)) {
                                    Object l = DefaultServiceHook.composeBean(0);
                                    String fixed = l == null ? null : buildNativeSelectedJson(l);
                                    if (fixed != null && sNativeWrite != null) {
                                        // invokeOriginal so this write bypasses the hook
                                        XposedBridge.invokeOriginalMethod(sNativeWrite, null,
                                                new Object[] { param.args[0], param.args[1], fixed });
                                        ModuleInit.log("editor save: native config corrected(invoke) "
                                                + actual + " -> " + expected);
                                    }
                                } else {
                                    ModuleInit.log("editor save: native config verified " + actual);
                                }
                            } catch (Throwable e) {
                                ModuleInit.log("editor save verify fail " + e);
                            }
                            // The saved left sid becomes the one currentLeftSid returns until the
                            // next native write.
                            lastNativeLeftSid = expected;
                            nativeKick();
                            notifyDecisionRefresh();
                            ModuleInit.log("editor save kick done (custom)");
                        }
                    }
                });
                n++;
            }
            ModuleInit.log("editor save hooks installed n=" + n);
        } catch (Throwable e) {
            ModuleInit.log("editor save hook fail " + e);
        }
    }

    // title = the active column plus its current card name; pendingColumn decides which column
    private static String pickerTitleText() {
        // Example: editActive true, pendingColumn "col_1" and a right bean named "Weather" give
        // "右栏 · Weather"; with no bean or an empty name it is "右栏 卡片", and any pendingColumn other
        // than "col_1" means the left column.
        if (!editActive) return "请点击「开始编辑」";
        boolean right = "col_1".equals(pendingColumn);
        Object b = DefaultServiceHook.composeBean(right ? 1 : 0);
        String nm = b == null ? null : DefaultServiceHook.nameOf(b);
        String side = right ? "右栏" : "左栏";
        if (nm == null || nm.length() == 0) return side + " 卡片";
        return side + " · " + nm;
    }

    // paint the cached title view if attached; otherwise resolve holder 0 via the recycler, or notify its adapter.
    private static void applyPickerTitle() {
        // The text is computed before posting, so the runnable paints the state current at call
        // time.
        final String text = pickerTitleText();
        TextView tv = pickerTitleView;
        if (tv != null && tv.isAttachedToWindow()) {
            tv.setText(text);
            return;
        }
        final ViewGroup rv = gridRecycler;
        if (rv == null) return;
        rv.post(new Runnable() {
            @Override public void run() {
                try {
                    // When row 0 has a holder whose field a is a TextView it is painted directly;
                    // otherwise notifyItemChanged(0) rebinds the row so the pool adapter bind hook
                    // repaints it, which it does only on the custom page.
                    Object vh = XposedHelpers.callMethod(rv, "findViewHolderForAdapterPosition", 0);
                    if (vh != null) {
                        Object t = XposedHelpers.getObjectField(vh, "a");
                        if (t instanceof TextView) {
                            ((TextView) t).setText(text);
                            return;
                        }
                    }
                    Object adapter = XposedHelpers.callMethod(rv, "getAdapter");
                    if (adapter != null) {
                        XposedHelpers.callMethod(adapter, "notifyItemChanged", 0);
                    }
                } catch (Throwable e) {
                    ModuleInit.log("picker title fail " + e);
                }
            }
        });
    }

    /**
     * Name used by the hooks and the badge click; it only forwards to applyPickerTitle.
     */
    private static void updateGridTitle() { applyPickerTitle(); }

    /**
     * Breadth-first search from v: ArrayDeque.add appends and poll takes from the head. Subtrees
     * of views whose class name contains "ViewPager2" are skipped, recyclers are never descended
     * into, and the first recycler accepted by isPoolRecycler is returned; null if none, or if the
     * walk throws.
     */
    private static ViewGroup findGridRecycler(View v) {
        try {
            ArrayDeque<View> stack = new ArrayDeque<View>();
            stack.add(v);
            while (!stack.isEmpty()) {
                View cur = stack.poll();
                String n = cur.getClass().getName();
                if (n.contains("ViewPager2")) continue;
                if (n.contains("RecyclerView") && cur instanceof ViewGroup) {
                    if (isPoolRecycler(cur)) {
                        ModuleInit.log("grid found by adapter match: " + n);
                        return (ViewGroup) cur;
                    }
                    continue;
                }
                if (cur instanceof ViewGroup) {
                    ViewGroup vg = (ViewGroup) cur;
                    for (int i = 0; i < vg.getChildCount(); i++) stack.add(vg.getChildAt(i));
                }
            }
        } catch (Throwable e) {
            ModuleInit.log("find grid recycler fail " + e);
        }
        return null;
    }

    /**
     * With no pool adapter class known any recycler passes; otherwise the recycler's adapter must
     * be an instance of it, and a failing getAdapter call counts as no match.
     */
    private static boolean isPoolRecycler(View cur) {
        Class<?> poolAdapter = sPoolAdapter;
        if (poolAdapter == null) return true;
        try {
            Object ad = XposedHelpers.callMethod(cur, "getAdapter");
            return ad != null && poolAdapter.isInstance(ad);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Matches by class-name substring rather than type, so any parent class with "RecyclerView" in
     * its name qualifies.
     */
    private static ViewGroup recyclerAncestor(View v) {
        ViewParent p = v.getParent();
        while (p instanceof View) {
            if (p instanceof ViewGroup
                    && p.getClass().getName().contains("RecyclerView")) {
                return (ViewGroup) p;
            }
            p = p.getParent();
        }
        return null;
    }

    // true only if target sits anywhere under root (any depth, incl. ViewPager2 pages).
    private static boolean isDescendantOf(View target, View root) {
        ViewParent p = target.getParent();
        while (p instanceof View) {
            if (p == root) return true;
            p = p.getParent();
        }
        return false;
    }

    // true if the view is nested in a ViewPager2 page
    private static boolean insideViewPager2(View v) {
        ViewParent p = v.getParent();
        while (p instanceof View) {
            if (p.getClass().getName().contains("ViewPager2")) return true;
            p = p.getParent();
        }
        return false;
    }

    // the row last checked through the editor adapter's j (-1 = none)
    private static volatile int lastFocusedIdx = NO_SELECTION;

    // rebuild the list, then check and scroll to the row of the column's card.
    private static void focusPickerOn(final String side) {
        final int pos = DefaultServiceHook.focusCheckedOn(side);
        if (pos < 0) return;
        // full list rebuild (M, args=(tab,false))
        Object frag = editorFragment;
        if (frag != null && DefaultServiceHook.customTabPos >= 0) {
            try {
                XposedHelpers.callMethod(frag, "M", DefaultServiceHook.customTabPos, false);
            } catch (Throwable e) {
                ModuleInit.log("picker rebuild fail " + e);
            }
        }
        final ViewGroup rv = gridRecycler;
        // Without a captured grid only the rebuild happens; no row is checked or scrolled to.
        if (rv == null) return;
        // defer past the rebuild.
        rv.post(new Runnable() {
            @Override public void run() {
                Object ad;
                try {
                    ad = XposedHelpers.callMethod(rv, "getAdapter");
                } catch (Throwable e) {
                    ModuleInit.log("picker adapter fail " + e);
                    return;
                }
                if (ad == null) return;
                int prev = lastFocusedIdx;
                try {
                    // Only an adapter field h equal to Boolean.TRUE selects the multi-select path;
                    // null or false is single-select.
                    boolean multi = Boolean.TRUE.equals(XposedHelpers.getObjectField(ad, "h"));
                    if (!multi) {
                        // single-select: point j at the previously checked row before checking the new one
                        XposedHelpers.setIntField(ad, "j", prev);
                    }
                    XposedHelpers.callMethod(ad, "e", pos, true);
                    if (multi) {
                        // multi-select: rebind so the new check shows
                        XposedHelpers.callMethod(ad, "notifyDataSetChanged");
                    }
                    // Recorded only after e succeeds, so a failed check keeps the previous index
                    // for the next call.
                    lastFocusedIdx = pos;
                    ModuleInit.log("picker checked side=" + side + " pos=" + pos
                            + " prev=" + prev + " multi=" + multi);
                } catch (Throwable e) {
                    ModuleInit.log("picker checked fail " + e);
                }
                try {
                    // Scroll target is one past the checked index.
                    XposedHelpers.callMethod(rv, "smoothScrollToPosition", pos + 1);
                    ModuleInit.log("picker focused side=" + side + " pos=" + pos);
                } catch (Throwable e) {
                    ModuleInit.log("picker scroll fail " + e);
                }
            }
        });
    }

    // clear a stale default selection while no column is active.
    private static void clearPickerSelection() {
        // Does nothing until a grid is captured; the work is posted so it runs after any pending
        // bind or rebuild on the grid's thread.
        final ViewGroup rv = gridRecycler;
        if (rv == null) return;
        rv.post(new Runnable() {
            @Override public void run() {
                if (editActive) return; // a column got activated; focusPickerOn owns the checked row
                try {
                    Object ad = XposedHelpers.callMethod(rv, "getAdapter");
                    if (ad == null) return;
                    // An adapter already at -1 in j is left alone, avoiding a needless full
                    // rebind.
                    if (XposedHelpers.getIntField(ad, "j") == NO_SELECTION) return;
                    XposedHelpers.setIntField(ad, "j", NO_SELECTION);
                    // full rebind clears the stale ticked row
                    XposedHelpers.callMethod(ad, "notifyDataSetChanged");
                    lastFocusedIdx = NO_SELECTION;
                    ModuleInit.log("picker cleared (no column active)");
                } catch (Throwable e) {
                    ModuleInit.log("picker clear fail " + e);
                }
            }
        });
    }

    /**
     * Finds the grid lazily under editorRoot, then dims and touch-blocks it only on the custom
     * page while no column is active. Example: customTabPos 2, curPage 2, editActive false gives
     * alpha 0.4, GRID_TOUCH_BLOCK and a selection clear; any other page, or an active column,
     * gives alpha 1 and no listener.
     */
    private static void updateGridMask() {
        if (gridRecycler == null && editorRoot != null) gridRecycler = findGridRecycler(editorRoot);
        if (gridRecycler == null) return;
        boolean onCustom = DefaultServiceHook.customTabPos >= 0
                && curPage == DefaultServiceHook.customTabPos;
        boolean mask = onCustom && !editActive;
        gridRecycler.setAlpha(mask ? 0.4f : 1.0f);
        // touch is the gate while masked
        gridRecycler.setOnTouchListener(mask ? GRID_TOUCH_BLOCK : null);
        if (mask) clearPickerSelection(); // no column active -> no picker row may stay ticked
    }

    // resolve left/right cards and paint their badges by editActive/pendingColumn
    private static void refreshCardsPair(final View a, final View b) {
        if (a == null || b == null) return;
        View left = curHolder != null ? (isLeftContainer(curHolder, a, b) ? a : b) : a;
        View right = left == a ? b : a;
        boolean rightActive = editActive && "col_1".equals(pendingColumn);
        applyCard(left, "col_0", !rightActive && editActive, right);
        applyCard(right, "col_1", rightActive, left);
    }

    /**
     * Resets scale, dims every non-badge child to 0.45 unless this card is the active one, and
     * makes sure the card holds exactly one tagged badge showing its state. Views that are not
     * ViewGroups only get the scale reset.
     */
    private static void applyCard(final View card, final String side, final boolean active,
                                  final View other) {
        if (card == null) return;
        try {
            card.setScaleX(1.0f);
            card.setScaleY(1.0f);
            if (!(card instanceof ViewGroup)) return;
            ViewGroup g = (ViewGroup) card;
            boolean dim = !active;
            for (int i = 0; i < g.getChildCount(); i++) {
                View c = g.getChildAt(i);
                if (c == null || BADGE_TAG.equals(c.getTag())) continue;
                c.setAlpha(dim ? 0.45f : 1.0f);
            }
            View found = g.findViewWithTag(BADGE_TAG);
            TextView badge;
            if (found instanceof TextView) {
                badge = (TextView) found;
            } else {
                // A tagged view that is not a TextView is replaced by a fresh badge.
                if (found != null) g.removeView(found);
                badge = makeBadge(g);
                g.addView(badge);
            }
            badge.setText(active ? "编辑中" : "开始编辑");
            badge.setTextColor(Color.parseColor(active ? "#1A73E8" : "#1A1A1A"));
            badge.setAlpha(1.0f);
            // The listener is set again on each refresh, so it captures the current card and
            // sibling; a click activates this side, repaints both cards, the title and the mask,
            // and then focuses the picker.
            badge.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    pendingColumn = side;
                    editActive = true;               // grid items go interactive
                    refreshCardsPair(card, other);   // badge turns blue on the clicked card
                    updateGridTitle();               // title shows the active column
                    updateGridMask();                // mask fades on activation
                    ModuleInit.log("editor column activated: " + side);
                    // focus this column's card in the picker
                    focusPickerOn(side);
                }
            });
        } catch (Throwable ignored) {}
    }

    /**
     * Compares class names up the superclass chain, so subclasses such as the COUI recycler match
     * without a compile-time reference to the class.
     */
    private static boolean isRecyclerView(View v) {
        Class<?> c = v.getClass();
        while (c != null) {
            if ("androidx.recyclerview.widget.RecyclerView".equals(c.getName())) return true;
            c = c.getSuperclass();
        }
        return false;
    }

    /**
     * getDeclaredField sees only one class, so the loop climbs superclasses until Object; any
     * visibility counts.
     */
    private static boolean hasField(Class<?> c, String name) {
        while (c != null && c != Object.class) {
            try {
                c.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException ignored) {
                c = c.getSuperclass();
            }
        }
        return false;
    }

    /**
     * Climbs from the holder's field d upward; whichever of a or b is met first decides. A missing
     * field, a null d or neither container on the path gives true, so a is treated as left.
     */
    private static boolean isLeftContainer(Object holder, View a, View b) {
        try {
            View aimIcon = (View) XposedHelpers.getObjectField(holder, "d");
            ViewParent p = aimIcon.getParent();
            while (p instanceof View) {
                if (p == a) return true;
                if (p == b) return false;
                p = p.getParent();
            }
        } catch (Throwable ignored) {}
        return true;
    }

    /**
     * Sizes are scaled by screen density. Example: density 3.0 gives 48 px side padding, 18 px
     * vertical padding, a 60 px corner radius and a 4.5 px (rounded to 5) stroke. The layout
     * params assume a FrameLayout-style parent and anchor the badge top-centre.
     */
    private static TextView makeBadge(ViewGroup vg) {
        Context c = vg.getContext();
        float d = c.getResources().getDisplayMetrics().density;
        final TextView t = new TextView(c);
        t.setTag(BADGE_TAG);
        t.setText("编辑");
        t.setTextSize(15f);
        t.setTextColor(Color.parseColor("#1A1A1A"));
        t.setIncludeFontPadding(false);
        int ph = Math.round(16 * d);
        int pv = Math.round(6 * d);
        t.setPadding(ph, pv, ph, pv);
        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(20 * d);
        bg.setColor(Color.WHITE);
        bg.setStroke(Math.round(1.5f * d), 0x44000000);
        t.setBackground(bg);
        t.setAlpha(1.0f);
        t.setElevation(4 * d);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        t.setLayoutParams(lp);
        // stamp a fixed ~2/3 of the card height from the top, once the card is laid out
        t.post(new Runnable() {
            @Override public void run() {
                int cardH = vg.getHeight();
                int bH = t.getHeight();
                if (cardH <= 0 || bH <= 0) return;
                // Example: card 300 px tall, badge 60 px gives 300 * 2/3 - 30 = 170 px, centring
                // the badge two thirds down. Before layout either height is 0 and the badge stays
                // at the top.
                t.setTranslationY(cardH * 2f / 3f - bH / 2f);
            }
        });
        return t;
    }

    /**
     * Accessors for the right-column state set by the pick and save hooks.
     */
    static String inFlightRightSid() { return inFlightRightSid; }
    static Object lastRightBean() { return lastRightBean; }
    static String lastRightSid() { return lastRightSid; }
    static void cacheRightBean(Object bean, String sid) { lastRightBean = bean; lastRightSid = sid; }

    /**
     * Left-bean cache written by the pick hook (inactive or col_0) and by the save hook.
     */
    private static volatile Object lastLeftBean = null;
    private static volatile String lastLeftSid = null;
    static Object lastLeftBean() { return lastLeftBean; }
    static String lastLeftSid() { return lastLeftSid; }
    static void cacheLeftBean(Object bean, String sid) { lastLeftBean = bean; lastLeftSid = sid; }

    // scan only the built-in slots (< injected), so a hit is an authentic system
    // tab index, not the custom slot we forced
    private static int findInSystemTabs(Object entity, String sid, int injectedPos) {
        try {
            @SuppressWarnings("unchecked")
            List<Object> tabs = (List<Object>) XposedHelpers.callMethod(entity,
                    "getDefaultServiceList");
            if (tabs == null) return -1;
            int scan = Math.min(injectedPos, tabs.size());
            for (int i = 0; i < scan; i++) {
                Object tab = tabs.get(i);
                if (tab == null) continue;
                @SuppressWarnings("unchecked")
                List<Object> services = (List<Object>) XposedHelpers.callMethod(tab,
                        "getOptionalServices");
                if (services == null) continue;
                for (Object s : services) {
                    if (s != null && sid.equals(String.valueOf(DefaultServiceHook.sidOf(s)))) {
                        return i;
                    }
                }
            }
        } catch (Throwable e) {
            ModuleInit.log("findInSystemTabs fail " + e);
        }
        return -1;
    }

    /**
     * True only when LayoutStore has a set column 0 for index 0; a missing context or any failure
     * counts as no column.
     */
    private static boolean hasCol0() {
        try {
            Context c = AppContext.get();
            if (c == null) return false;
            LayoutStore.Column[] cols = LayoutStore.columnsFor(c, 0);
            return cols != null && cols.length >= 1 && cols[0] != null && cols[0].isSet();
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * Same checks as hasCol0, returning the stored service id or null.
     */
    private static String col0Sid() {
        try {
            Context c = AppContext.get();
            if (c == null) return null;
            LayoutStore.Column[] cols = LayoutStore.columnsFor(c, 0);
            return cols == null || cols.length < 1 || cols[0] == null || !cols[0].isSet()
                    ? null : cols[0].serviceId;
        } catch (Throwable e) { return null; }
    }

    // make the system re-read its left-sid cache and notify the secure config uri.
    private static void nativeKick() {
        try {
            Context c = AppContext.get();
            if (c == null) return;
            Class<?> w = leftSidHelper();
            if (w == null) {
                warnLeftSidHelper("nativeKick");
            } else {
                try { XposedHelpers.callStaticMethod(w, "e", c); } catch (Throwable ignored) {}
            }
            try {
                c.getContentResolver().notifyChange(Uri.parse(
                        "content://com.oplus.appplatform.settings/secure"
                                + "/group_card_user_selected_config"), null, 0);
            } catch (Throwable ignored) {}
            ModuleInit.log("native config kick done");
        } catch (Throwable ignored) {}
    }

    // build the user_selected_config json from the host's own bean.
    private static String buildNativeSelectedJson(Object bean) {
        if (bean == null) return null;
        try {
            Object info = XposedHelpers.callMethod(bean, "getCardConfigInfo");
            String sid = beanStr(bean, "getServiceId", "");
            if (sid.length() == 0) return null;
            int type = beanInt(info, "getType", -1);
            int size = beanInt(info, "getSize", 1);
            int cardType = beanInt(info, "getCategory", 1);
            String pkg = beanStr(info, "getPackageName", "");
            // this service id always gets a fixed package
            if ("536878567".equals(sid)) pkg = "com.coloros.calendar";
            JSONObject j = new JSONObject();
            j.put("serviceId", sid);
            j.put("type", type);
            j.put("size", size);
            j.put("cardType", cardType);
            j.put("supportSize", size);
            j.put("packageName", pkg);
            j.put("timestamp", System.currentTimeMillis());
            j.put("subdomain", beanStr(bean, "getSubdomain", ""));
            return j.toString();
        } catch (Throwable e) {
            ModuleInit.log("build native json fail " + e);
            return null;
        }
    }

    // drop the native config by writing "{}" through the original writer.
    private static void clearNativeSelected() {
        try {
            if (sNativeWrite == null) return;
            Context c = AppContext.get();
            if (c == null) return;
            XposedBridge.invokeOriginalMethod(sNativeWrite, null, new Object[] {
                    c.getContentResolver(), "group_card_user_selected_config", "{}" });
        } catch (Throwable e) {
            ModuleInit.log("clear native selected fail " + e);
        }
    }

    // left sid to write into a scene json. prefer the stored column 0, else the native left sid.
    static String leftSidForSync() {
        try {
            Context c = AppContext.get();
            if (c != null) {
                LayoutStore.Column[] cols = LayoutStore.columnsFor(c, 0);
                if (cols != null && cols.length >= 1 && cols[0] != null && cols[0].isSet()
                        && cols[0].serviceId != null) {
                    return cols[0].serviceId;
                }
            }
        } catch (Throwable ignored) {}
        return currentLeftSid();
    }

    // persist the left ServiceBean as gson json via our own provider.
    private static void persistLeftBean(Object bean) {
        try {
            Context c = AppContext.get();
            if (c == null || sClassLoader == null) return;
            String json = (String) XposedHelpers.callMethod(
                    XposedHelpers.newInstance(XposedHelpers.findClass(
                            "com.google.gson.Gson", sClassLoader)), "toJson", bean);
            Bundle b = new Bundle();
            b.putString("key", "last_left_bean");
            b.putString("value", json);
            c.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_PUT_EXTRA, null, b);
            ModuleInit.log("editor left bean persisted len=" + json.length());
        } catch (Throwable e) {
            ModuleInit.log("persist left bean fail " + e);
        }
    }

    // restore the last left bean after a process death.
    static Object loadPersistedLeftBean() {
        try {
            Context c = AppContext.get();
            if (c == null || sClassLoader == null) return null;
            Bundle b = new Bundle();
            b.putString("key", "last_left_bean");
            Bundle ret = c.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_GET_EXTRA, null, b);
            String json = ret == null ? null : ret.getString("value");
            if (json == null || json.length() == 0) return null;
            Object gson = XposedHelpers.newInstance(XposedHelpers.findClass(
                    "com.google.gson.Gson", sClassLoader));
            Object bean = XposedHelpers.callMethod(gson, "fromJson", new Object[] {
                    json, XposedHelpers.findClass(
                            "com.oplus.ums.groupcard.defaultservice.bean.ServiceBean", sClassLoader) });
            ModuleInit.log("editor left bean restored from disk");
            return bean;
        } catch (Throwable e) {
            ModuleInit.log("restore left bean fail " + e);
            return null;
        }
    }

    // persist the right ServiceBean as gson json via our own provider.
    private static void persistRightBean(Object bean) {
        try {
            Context c = AppContext.get();
            if (c == null || sClassLoader == null) return;
            String json = (String) XposedHelpers.callMethod(
                    XposedHelpers.newInstance(XposedHelpers.findClass(
                            "com.google.gson.Gson", sClassLoader)), "toJson", bean);
            Bundle b = new Bundle();
            b.putString("key", "last_right_bean");
            b.putString("value", json);
            c.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_PUT_EXTRA, null, b);
            ModuleInit.log("editor right bean persisted len=" + json.length());
        } catch (Throwable e) {
            ModuleInit.log("persist right bean fail " + e);
        }
    }

    // restore the last right bean after a process death.
    static Object loadPersistedRightBean() {
        try {
            Context c = AppContext.get();
            if (c == null || sClassLoader == null) return null;
            Bundle b = new Bundle();
            b.putString("key", "last_right_bean");
            Bundle ret = c.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_GET_EXTRA, null, b);
            String json = ret == null ? null : ret.getString("value");
            if (json == null || json.length() == 0) return null;
            Object gson = XposedHelpers.newInstance(XposedHelpers.findClass(
                    "com.google.gson.Gson", sClassLoader));
            Object bean = XposedHelpers.callMethod(gson, "fromJson", new Object[] {
                    json, XposedHelpers.findClass(
                            "com.oplus.ums.groupcard.defaultservice.bean.ServiceBean", sClassLoader) });
            ModuleInit.log("editor right bean restored from disk");
            return bean;
        } catch (Throwable e) {
            ModuleInit.log("restore right bean fail " + e);
            return null;
        }
    }

    /**
     * Example: {"serviceId":"12"} gives "12"; {} or a serviceId of "" or "null" gives null, and
     * text that does not parse also gives null through the catch.
     */
    private static String optServiceId(String json) {
        try {
            String s = new JSONObject(json).optString("serviceId", "");
            return s.length() == 0 || "null".equals(s) ? null : s;
        } catch (Throwable e) { return null; }
    }

    /**
     * Prefers the sid recorded from the last native write or save; only when none is recorded does
     * it call the helper for a fresh value.
     */
    private static String currentLeftSid() {
        if (lastNativeLeftSid != null) return lastNativeLeftSid;
        return nativeLeftSidFresh();
    }

    // the system-selected left sid, read fresh from the host's live cache.
    static String nativeLeftSidFresh() {
        try {
            Context c = AppContext.get();
            Class<?> w = leftSidHelper();
            if (w == null) {
                warnLeftSidHelper("nativeLeftSidFresh");
                return null;
            }
            XposedHelpers.callStaticMethod(w, "e", c);
            Field f = XposedHelpers.findField(w, "f");
            Object v = f.get(null);
            if (v instanceof String && ((String) v).length() > 0)
                return optServiceId((String) v);
        } catch (Throwable e) {
            ModuleInit.log("read left sid fail " + e);
        }
        return null;
    }

    // resolve the native left-sid helper through the HookTargets registry.
    static Class<?> leftSidHelper() {
        try {
            return HookTargets.first(new HookTargets.Resolver() {
                @Override public Class<?> find(String name) {
                    return XposedHelpers.findClass(name, sClassLoader);
                }
            }, HookTargets.NATIVE_LEFT_SID, null);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Set on the first warning so the Diag message for a missing helper appears once per process
     * however often callers hit it.
     */
    private static volatile boolean sLeftSidWarned = false;
    private static void warnLeftSidHelper(String site) {
        if (sLeftSidWarned) return;
        sLeftSidWarned = true;
        Diag.always("editor", HookTargets.noClassMessage(site + ": left-sid helper",
                HookTargets.NATIVE_LEFT_SID, "e"));
    }

    /**
     * Writer method captured by the save hook loop; null until that hook installs.
     */
    private static Method sNativeWrite = null;
    /**
     * Hand-offs from the save before hook to the after hook of the same call: pass-through asks
     * for a native kick, custom pass asks for verification against sCustomPassSid.
     */
    private static volatile boolean sNativePassThrough = false;
    private static boolean sCustomPass = false;
    private static String sCustomPassSid = null;

    /**
     * Calls the no-arg method by name and returns its Integer result; any other type or a failing
     * call yields the default. Example: getSize returning 2 gives 2, a missing method gives d.
     */
    private static int beanInt(Object b, String m, int d) {
        try { Object v = XposedHelpers.callMethod(b, m);
            return v instanceof Integer ? ((Integer) v).intValue() : d;
        } catch (Throwable e) { return d; }
    }
    /**
     * String counterpart of beanInt with the same fallback rules.
     */
    private static String beanStr(Object b, String m, String d) {
        try { Object v = XposedHelpers.callMethod(b, m);
            return v instanceof String ? (String) v : d;
        } catch (Throwable e) { return d; }
    }

    private static Context ctx() { return AppContext.get(); }
    /**
     * Posts to the main looper so hooks on any thread can show a toast; a null context shows
     * nothing.
     */
    private static void toast(final Context ctx, final String msg) {
        if (ctx == null) return;
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show(); } catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    // fire the decision refresh at several delays after boot.
    static void bootKickNotify() {
        final long[] delays = { 500L, 4000L, 10000L };
        for (final long d : delays) {
            Thread t = new Thread(new Runnable() {
                @Override public void run() {
                    try { Thread.sleep(d); } catch (InterruptedException ie) { return; }
                    notifyDecisionRefresh();
                    ModuleInit.log("boot kick +" + d + "ms done");
                }
            }, "xiaobu-bootkick-" + d);
            t.setDaemon(true);
            t.start();
        }
    }

    // nudge the listeners to re-evaluate; force=true.
    private static void notifyDecisionRefresh() {
        try {
            Context c = AppContext.get();
            if (c == null) return;
            SceneNotify.notifyAll(c, "editor", true);
            ModuleInit.log("editor decision change notified uris=" + NotifyPlan.URIS.length + " (force)");
        } catch (Throwable e) {
            ModuleInit.log("notify decision fail " + e);
        }
    }
}
