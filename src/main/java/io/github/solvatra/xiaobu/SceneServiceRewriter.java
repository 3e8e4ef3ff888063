/*
 * Rewrites the scene rows a host content provider returns, so that the two home slots show the
 * cards configured in a stored layout JSON (tab_0 → col_0 for left, col_1 for right). install
 * hooks the List-taking guaranteed/cardConfigDecision overloads, whose rows carrying the stock
 * service id are rewritten in place to the right-column card; it also hooks query for logging and
 * round-trip counting, and hooks SceneDecisionProvider.toCursor, where the list is rewritten for
 * both columns before the call (or reverted when the mode is not custom) and the resulting cursor
 * is logged after it. A row is rewritten by first copying fields from a template entity built by a
 * factory class, then by direct field writes; either path reads back serviceId and cardConfig and
 * restores a full field snapshot on mismatch. Static fields carry state between calls: the last
 * config signature, the last served L/R ids, round-trip flags, and a baseline of native card
 * types.
 */
package io.github.solvatra.xiaobu;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import io.github.solvatra.xiaobu.xp.XC_MethodHook;
import io.github.solvatra.xiaobu.xp.XposedBridge;
import io.github.solvatra.xiaobu.xp.XposedHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DecisionProvider 侧改写：guaranteed/cardConfigDecision(List) 内存改实体
 * + SceneDecisionProvider.toCursor 列表改写与 cursor 输出记录 + query 观测。
 * mode=custom 才改写；改写后回读校验，失败回滚。
 */
final class SceneServiceRewriter {

    /**
     * Host provider class whose List-taking methods and query are hooked.
     */
    private static final String CLS = "com.pantanal.server.decision.result.DecisionProvider";
    /**
     * STOCK_SID marks the row that holds the stock card slot; STOCK_SID2 is a home-scene row that
     * is never taken as the home slot.
     */
    private static final String STOCK_SID = "536877097";
    private static final String STOCK_SID2 = "536877738";

    // 槽位日志强制窗口：到期前即使内容未变也打印一次
    private static volatile long sSlotLogForceUntil = 0;
    /**
     * Opens an 8-second window in which normalizePair prints its slot line even when it is
     * unchanged; the first forced print sets the deadline back to 0, so it is consumed once.
     */
    static void requestSlotLog(String why) {
        sSlotLogForceUntil = System.currentTimeMillis() + 8000L;
        Diag.log("dswap", "slot log forced (" + why + ")");
    }

    // 列表形状日志：只在形状变了打印
    private static String sLastShapeBefore, sLastShapeAfter;
    /**
     * Any stage other than "before" shares the "after" memory, so each of the two stages logs only
     * when its own row description differs from its last one.
     */
    private static void noteShape(String stage, List<?> rows) {
        String desc = describeRows(rows);
        if ("before".equals(stage)) {
            if (!desc.equals(sLastShapeBefore)) { sLastShapeBefore = desc; Diag.always("dswap", "scene before " + desc); }
        } else {
            if (!desc.equals(sLastShapeAfter)) { sLastShapeAfter = desc; Diag.always("dswap", "scene after " + desc); }
        }
    }

    // 最近一次改写时配置的 L/R sid
    static volatile String sServedL, sServedR;

    // roundtrip：先放行原生 query，随后切回 custom
    static volatile boolean sRoundTrip = false;
    /**
     * Start time of the current round trip, read by tickRoundTrip to measure how long native
     * output has been served.
     */
    private static volatile long sRoundAt = 0;
    /**
     * Native queries counted during the current round trip; reported only in the log when it ends.
     */
    private static volatile int sRoundServed = 0;
    // roundtrip 结束时的回调
    static volatile Runnable sRoundNotify;

    // toCursor 收到列表的次数
    private static volatile int sSceneServed = 0;
    /**
     * Counts every List that reached toCursor, including calls that later return early because
     * there is no context.
     */
    static int sceneServed() { return sSceneServed; }

    /** 开始 roundtrip：先放行原生 */
    static void beginRoundTrip() {
        // Sets the timestamp and counter before the flag; the query hook and the non-custom branch
        // of rewriteSceneList only tick while the flag is true.
        sRoundAt = System.currentTimeMillis();
        sRoundServed = 0;
        sRoundTrip = true;
        XposedBridge.log("XiaoBuUnlocker: dswap roundtrip begin (native first)");
    }

    /** 留出原生 query 窗口(roundms，默认 800ms，至少 150ms)后结束 roundTrip 切回 custom */
    static synchronized void tickRoundTrip() {
        // Synchronized so that concurrent query hooks cannot both end the same round trip; the
        // second caller sees the cleared flag and returns.
        if (!sRoundTrip) return;
        Context ctx = AppContext.get();
        if (ctx == null) return;
        long held = System.currentTimeMillis() - sRoundAt;
        int roundMs = LayoutStore.featureInt(ctx, "roundms", 800);
        // 超过 2s 无论如何都尝试结束
        if (held < (roundMs < 150 ? 150 : roundMs) && held < 2000) return;
        // If writing the custom mark fails, the round trip stays active and the next tick retries;
        // past 8 s it ends anyway with ok=false.
        boolean cwOk = LayoutStore.endRoundTripMark(ctx);
        if (!cwOk) {
            // 写回失败时重试，8s 后放弃
            if (held < 8000) {
                XposedBridge.log("XiaoBuUnlocker: dswap roundtrip -> custom write failed, retry (held=" + held + "ms)");
                return;
            }
            XposedBridge.log("XiaoBuUnlocker: dswap roundtrip give up after " + held + "ms (write failed)");
        }
        // Cleared on success and on the 8-second give-up alike, so later queries stop counting.
        sRoundTrip = false;
        XposedBridge.log("XiaoBuUnlocker: dswap roundtrip -> custom (ok=" + cwOk
                + " served=" + sRoundServed + " held=" + held + "ms)");
        // Copies the volatile callback once so a concurrent reassignment cannot change it between
        // the null check and run; callback errors are logged, not thrown.
        Runnable notify = sRoundNotify;
        if (notify != null) {
            try { notify.run(); }
            catch (Throwable t) { XposedBridge.log("XiaoBuUnlocker: dswap roundtrip notify fail " + t); }
        }
    }

    private static final Set<String> DEFAULT_CATALOG_SIDS = new HashSet<>(Arrays.asList(
            "536871060","536878193","536878390","536878384","536870911","536878636",
            "536875395","536878567","536877064","536877066","536877063","536877065","536878709"));

    // 已打印过 "inject done" 的签名，避免重复打印
    private static String sInjectDoneSig = null;
    // 上次重对齐的签名
    private static String sLastRealignSig = null;
    /**
     * Time of the last "query without rewrite" log, limiting that message to one per 60 s.
     */
    private static long sLastNoRewriteMs = 0;
    /**
     * Last slot line printed by normalizePair and last cursor description printed by
     * logCursorRows, used to suppress repeats.
     */
    private static String sLastSlots;
    private static String sLastCursorShape;
    /**
     * Candidate factory class names, tried in order by applySystemCard; the first that exposes
     * both public d and b methods is used.
     */
    private static final String[] FACTORY_CLASSES = HookTargets.SCENE_FACTORY;
    /**
     * Set after the first "no factory class" message so it is logged only once per process.
     */
    private static volatile boolean sFactoryWarned = false;

    // 用模板覆盖时保留原行值的字段
    private static final String[] PRESERVE_FIELDS = {
            "sceneId", "sceneCardSleeveType", "sceneCreateTime", "sceneUpdateTime",
            "sceneWeight", "sceneStatus", "sceneScore", "sceneShouldFocus",
            "isSceneFocus", "intentPosition", "policyName", "score", "timestamp",
            "createTime", "homeFlag", "expectSceneCnt", "forceGuaranteed",
            "combinationStrategy", "intentSrc", "capabilityId", "rebootClean",
            "expireTime", "focusTime", "encryptMark", "useTemplate", "action", "domain"
    };

    /**
     * Last config signature seen by rewriteSceneList; compared on every call to detect a change.
     */
    private static String sLastPairKey;
    /**
     * Whether the mode in sLastPairKey was custom; lets a change be classified as a switch from
     * non-custom to custom.
     */
    private static boolean sLastPairKeyCustom;
    /**
     * Signature for which the "rewrite" notification was last sent, so each signature notifies
     * once.
     */
    private static String sNotifiedPairKey;

    // 原生列表中的卡型集合，供扰动门控判断是否同卡型
    private static Set<String> sNativeTypes;

    private SceneServiceRewriter() {}

    /**
     * Throws when the provider class cannot be found; a failure to hook one overload or query is
     * only logged, and installScene runs last.
     */
    static void install(ClassLoader clsLoader) throws Throwable {
        Class<?> klass = XposedHelpers.findClass(CLS, clsLoader);
        XC_MethodHook hook = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(XC_MethodHook.MethodHookParam p) {
                try { handleArgs(p.args); }
                catch (Throwable ex) { Diag.log("dswap", "handle failed " + ex); }
            }
        };
        // hook 所有首参为 List 的非静态重载
        int n = 0;
        // findAndHookMethod takes the parameter types followed by the hook as varargs, so args is
        // the types plus one slot; e.g. guaranteed(List, String) yields {List.class, String.class,
        // hook}.
        for (String mname : new String[]{"guaranteed", "cardConfigDecision"}) {
            for (Method m : klass.getDeclaredMethods()) {
                // Only non-static overloads whose first parameter is exactly List are hooked, so
                // handleArgs can rely on args[0] being the row list.
                if (!mname.equals(m.getName()) || Modifier.isStatic(m.getModifiers())) continue;
                Class<?>[] pts = m.getParameterTypes();
                if (pts.length >= 1 && pts[0] == List.class) {
                    Object[] args = new Object[pts.length + 1];
                    System.arraycopy(pts, 0, args, 0, pts.length);
                    args[pts.length] = hook;
                    try { XposedHelpers.findAndHookMethod(klass, mname, args); n++; }
                    catch (Throwable t) { Diag.log("dswap", "hook " + mname + " failed " + t); }
                }
            }
        }
        Diag.log("dswap", "installed on DecisionProvider, methods=" + n);
        // n counts overloads actually hooked across both names, not overloads found.
        XposedBridge.log("XiaoBuUnlocker: dswap installed on " + klass + " methods=" + n);

        // 观测 query 调用（probe 开关下只打日志，不改值）
        XC_MethodHook qh = new XC_MethodHook() {
            // Never changes arguments or result: with the probe feature it logs the uri, selection
            // args and calling package, and during a round trip it counts the query and calls
            // tickRoundTrip; all errors are swallowed so query still runs.
            @Override protected void beforeHookedMethod(XC_MethodHook.MethodHookParam p) {
                try {
                    if (LayoutStore.feature(AppContext.get(), "probe", false)) {
                        Object uri = p.args.length > 0 ? p.args[0] : null;
                        // Index 3 is the String[] selection-args parameter of the hooked
                        // five-argument query signature.
                        Object selArgs = p.args.length > 3 ? p.args[3] : null;
                        String caller = null;
                        // If getCallingPackage cannot be called, caller stays null and is logged
                        // as such.
                        try { caller = (String) XposedHelpers.callMethod(p.thisObject, "getCallingPackage"); } catch (Throwable ignored) {}
                        XposedBridge.log("XiaoBuUnlocker: dswap query uri=" + uri + " args="
                                + (selArgs == null ? "null" : Arrays.toString((Object[]) selArgs))
                                + " caller=" + caller);
                    }
                    // roundtrip 期间：计数并推动切回
                    if (sRoundTrip) { sRoundServed++; tickRoundTrip(); }
                } catch (Throwable e) {}
            }
        };
        try {
            // Hooks only the five-argument query overload; a failure here does not stop the scene
            // hooks below.
            XposedHelpers.findAndHookMethod(klass, "query", Uri.class, String[].class, String.class, String[].class, String.class, qh);
            XposedBridge.log("XiaoBuUnlocker: dswap query hook installed");
        } catch (Throwable t) {
            XposedBridge.log("XiaoBuUnlocker: dswap query hook failed " + t);
        }

        // If installScene throws, install throws too, but the hooks already placed above stay in
        // effect.
        installScene(clsLoader);
    }

    // toCursor(List, x)：前置改写列表实体，后置记录 cursor 输出
    private static void installScene(ClassLoader cl) throws Throwable {
        // Every declared toCursor with exactly two parameters, the first being List, gets the same
        // hook pair.
        Class<?> cls = XposedHelpers.findClass("com.pantanal.server.decision.result.SceneDecisionProvider", cl);
        int n = 0;
        for (Method mm : cls.getDeclaredMethods()) {
            if (!"toCursor".equals(mm.getName())) continue;
            Class<?>[] pt = mm.getParameterTypes();
            if (pt.length == 2 && pt[0] == List.class) {
                XposedBridge.hookMethod(mm, new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(XC_MethodHook.MethodHookParam p) {
                        // A failure in rewriteSceneList is logged and toCursor still runs with the
                        // list as it stands.
                        try { rewriteSceneList(p.args[0]); }
                        catch (Throwable t) { XposedBridge.log("XiaoBuUnlocker: dswap scene fail " + t); }
                    }
                    // 只读：记录 cursor 输出的前几行
                    @Override protected void afterHookedMethod(XC_MethodHook.MethodHookParam p) {
                        // Read-only; errors are ignored so logging cannot alter the cursor handed
                        // back.
                        try { logCursorRows(p.getResult()); } catch (Throwable ignored) {}
                    }
                });
                n++;
            }
        }
        XposedBridge.log("XiaoBuUnlocker: dswap scene toCursor hooked n=" + n);
    }

    /** 给定 L/R 与最近下发的 L/R 正好对调才算纯交换；缺少任一值时视为是 */
    static boolean isPureSwap(String l, String r) {
        // Example: after serving L=A, R=B, isPureSwap(B, A) is true and isPureSwap(A, B) is false;
        // any null argument or unset served id gives true.
        String a = sServedL, b = sServedR;
        if (a == null || b == null || l == null || r == null) return true;
        return l.equals(b) && r.equals(a);
    }

    /**
     * Null-safe accessors returning "-", used both in logs and in the config signature, so "no
     * config" has a stable key.
     */
    private static String sidOf(JSONObject c) { return c != null ? c.optString("serviceId", "-") : "-"; }
    private static String nameOf(JSONObject c) { return c != null ? c.optString("name", "-") : "-"; }

    /**
     * Decides per toCursor call whether to pass native rows, revert them, or rewrite the stock and
     * home rows, in this order: signature change, perturb gate, realign, dswap off, non-custom
     * mode, missing or identical configs, then the two-slot rewrite.
     */
    private static void rewriteSceneList(Object arg) throws JSONException {
        if (!(arg instanceof List)) return;
        sSceneServed++;
        Context ctx = AppContext.get();
        if (ctx == null) return;
        boolean dswapPref = LayoutStore.enabled(ctx);
        // One-element array used as an out-parameter: dswapOn reports through it whether the
        // setting was explicit.
        boolean[] dswapExplicit = new boolean[1];
        boolean dswapEffPref = LayoutStore.dswapOn(ctx, dswapExplicit);
        // 仅两者都开时才走自定义改写
        boolean dswapEff = dswapPref && dswapEffPref;
        String modeNow = LayoutStore.mode(ctx);

        // dswap 关时不读列配置
        JSONObject cR = dswapEff ? rightColumnConfig(ctx) : null;
        // Column configs are read only when both switches are on; otherwise both stay null and the
        // signature records "-" for them.
        JSONObject cL = dswapEff ? leftColumnConfig(ctx) : null;
        // 配置签名：开关/模式/配对变化即记一次
        String pairKey = (dswapEff ? "on" : "off") + "|" + modeNow + "|" + (dswapExplicit[0] ? "explicit" : "mode")
                + "|" + sidOf(cL) + "|" + sidOf(cR);
        // cfgChanged is true only on the first call after the signature differs, which limits the
        // row-shape and baseline logic to that call.
        boolean cfgChanged = false;
        boolean freshCustomAfterNative = false;
        // Example: a previous signature recorded under a non-custom mode followed by an
        // "on|<custom mode>|...|A|B" signature sets freshCustomAfterNative; the very first call
        // never does, because sLastPairKey is still null.
        if (!pairKey.equals(sLastPairKey)) {
            boolean nowCustom = LayoutStore.isCustomMode(modeNow);
            // 非首次、且由非自定义切到自定义
            freshCustomAfterNative = sLastPairKey != null && nowCustom && !sLastPairKeyCustom;
            // Updated only when the signature changes, so it always describes the mode stored in
            // sLastPairKey.
            sLastPairKeyCustom = nowCustom;
            cfgChanged = true;
            sLastPairKey = pairKey;
            // Opens a 5-second diagnostic window so the following Diag.window messages about this
            // change are recorded.
            Diag.openWindow(5000);
            Diag.window("dswap", "config -> mode=" + modeNow + " dswap="
                    + (dswapPref ? SwapGate.label(dswapEff, dswapExplicit[0]) : (dswapEffPref ? "on(layout)" : "off(layout)"))
                    + " L=" + nameOf(cL) + "(" + sidOf(cL) + ") R=" + nameOf(cR) + "(" + sidOf(cR) + ")");
        }

        // 扰动门控：PHASE_NATIVE = 窗口内放行原生；PHASE_RESTORE = 到期，恢复自定义
        long perNow = System.currentTimeMillis();
        PerturbGate.State pst = LayoutStore.perturbState(ctx);
        int phase = PerturbGate.phase(pst, perNow);
        // The native phase returns before any rewrite, so the host gets its native rows while the
        // perturb window is open.
        if (phase == PerturbGate.PHASE_NATIVE) {
            Diag.always("dswap", "perturb serve native, " + (pst.until - perNow) + "ms left");
            return;
        }
        // The restore phase persists the expired state and falls through, so this same call already
        // serves the custom layout.
        if (phase == PerturbGate.PHASE_RESTORE) {
            LayoutStore.savePerturbState(ctx, PerturbGate.expire(pst));
            Diag.always("dswap", "perturb restore: serve custom");
            SceneNotify.notifyAll(ctx, "perturb-restore", true);
        }
        // 刚切到自定义：L/R 卡型与原生相同则扰动无用，否则尝试开始扰动
        if (freshCustomAfterNative) {
            // Card types are compared as strings built through optInt(type, -1), matching how
            // typesOf fills sNativeTypes, so missing types on both sides compare as "-1".
            String tl = cL == null ? "-1" : String.valueOf(cL.optInt("type", -1));
            String tr = cR == null ? "-1" : String.valueOf(cR.optInt("type", -1));
            // Without a recorded native baseline sameOriginal is false and the code may still
            // start a perturb.
            boolean sameOriginal = sNativeTypes != null && (sNativeTypes.contains(tl) || sNativeTypes.contains(tr));
            if (sameOriginal) {
                Diag.always("dswap", "perturb useless: same card types L=" + tl + " R=" + tr
                        + " native=" + sNativeTypes);
            } else if (dswapEff && cL != null && cR != null) {
                // L/R 都有配置时才是候选
                Diag.always("dswap", "perturb candidate: would rebuild L=" + sidOf(cL) + "/" + tl
                        + " R=" + sidOf(cR) + "/" + tr + " native=" + (sNativeTypes == null ? "?" : sNativeTypes));
                // If startPerturb chooses native, the list is returned untouched and a
                // perturb-native notification is sent.
                PerturbGate.Decision pd = LayoutStore.startPerturb(ctx, pairKey);
                if (pd.serveNative) {
                    Diag.always("dswap", "perturb " + pd.reason);
                    SceneNotify.notifyAll(ctx, "perturb-native", true);
                    return;
                }
                Diag.always("dswap", "perturb " + pd.reason);
            }
        }
        // 刚切到自定义：重对齐 compose
        if (freshCustomAfterNative) {
            // The realign signature is updated only when the gate allows a run, so a failed gate
            // check is re-evaluated on a later switch.
            boolean realignOn = LayoutStore.feature(ctx, "compose_realign", true);
            if (RealignGate.shouldRun(realignOn, pairKey, sLastRealignSig)) {
                sLastRealignSig = pairKey;
                try {
                    // Notifies only when realignCompose reports a positive count; exceptions are
                    // logged and the rewrite continues.
                    int rn = DefaultServiceHook.realignCompose("switch-custom");
                    if (rn > 0) SceneNotify.notifyAll(ctx, "realign", true);
                } catch (Throwable t) {
                    Diag.always("dswap", "compose realign failed: " + t);
                }
            } else Diag.window("dswap", "compose realign " + RealignGate.reason(realignOn, pairKey, sLastRealignSig));
        }
        // With dswap off the list is never modified; only the native card-type baseline may be
        // recorded for the perturb gate.
        if (!dswapEff) {
            // 记录原生卡型基线
            if (PerturbGate.shouldNoteNative(LayoutStore.isCustomMode(modeNow), cfgChanged, sNativeTypes != null)) {
                sNativeTypes = typesOf((List<?>) arg);
            }
            Diag.window("dswap", "skip: dswap off");
            return;
        }
        // 非自定义模式：还原为原生卡并推动 roundtrip
        if (!LayoutStore.isCustomMode(modeNow)) {
            // Outside custom mode, rows rewritten earlier are turned back into native cards, and
            // the call counts as a native query for any round trip.
            Diag.window("dswap", "skip: mode=" + modeNow);
            // 记录原生卡型基线
            if (PerturbGate.shouldNoteNative(true, cfgChanged, sNativeTypes != null)) sNativeTypes = typesOf((List<?>) arg);
            revertSceneList(ctx, (List<?>) arg);
            // 计入一次原生 query
            if (sRoundTrip) { sRoundServed++; tickRoundTrip(); }
            return;
        }
        // Nothing to write when neither column has a config, or when both name the same service
        // id.
        if (cR == null && cL == null) { Diag.window("dswap", "skip: no config"); return; }
        if (cR != null && cL != null
                && cR.optString("serviceId", "").equals(cL.optString("serviceId", ""))) {
            Diag.window("dswap", "skip L==R (" + cL.optString("serviceId") + ")"); return;
        }

        // Finds the first row with STOCK_SID as the stock slot and the first row with sceneId
        // 210000000 and a service id other than STOCK_SID2 as the home slot; because of the else,
        // a later STOCK_SID row can become the home slot if its sceneId matches.
        List<?> rows = (List<?>) arg;
        int idxStock = -1, idxHome = -1;
        for (int i = 0; i < rows.size(); i++) {
            Object e = rows.get(i);
            if (e == null) continue;
            String sid = getStr(e, "serviceId");
            if (idxStock < 0 && STOCK_SID.equals(sid)) idxStock = i;
            else if (idxHome < 0 && "210000000".equals(getStr(e, "sceneId")) && !STOCK_SID2.equals(sid)) idxHome = i;
        }
        // 系统券(097)所在列；home 行放另一列
        int stockCol = SceneSlots.stockColumn(idxStock, idxHome);
        // The stock row keeps its column: with stockCol 0 it takes the left config and the home row
        // the right one; with 1 or -1 it is the other way round.
        JSONObject stockCfg = (stockCol == 0) ? cL : cR; // 写到原始系统券所在槽
        JSONObject homeCfg = (stockCol == 0) ? cR : cL;  // home 行用另一列配置
        if (cfgChanged) Diag.window("dswap", "scene rows " + describeRows(rows)
                + " -> 097@" + idxStock + " home@" + idxHome
                + " col(097)=" + (stockCol == -1 ? "?" : String.valueOf(stockCol)));
        noteShape("before", rows);

        int rewL = 0, rewR = 0;
        boolean ok1 = false, ok2 = false;
        if (idxStock >= 0 && stockCfg != null) {
            // When the column is unknown (-1) the stock row is synced to intentPosition 1,
            // matching the right config chosen above.
            int col = (stockCol == -1) ? 1 : stockCol; // 列未知时按右列处理
            ok1 = applySlot(ctx, rows.get(idxStock), stockCfg, col);
            // Counters are chosen by object identity of the config that was applied, so they
            // report which column actually landed.
            if (ok1) { if (stockCfg == cL) rewL++; else rewR++; }
        }
        if (idxHome >= 0 && homeCfg != null) {
            ok2 = applySlot(ctx, rows.get(idxHome), homeCfg, SceneSlots.homeColumn(stockCol));
            if (ok2) { if (homeCfg == cL) rewL++; else rewR++; }
        }

        // 两行都改写成功才调整顺序并注入
        if (ok1 && ok2) {
            // Entities are captured before normalizePair, which may swap their list positions; the
            // stamping below must target the same objects.
            Object eStock = rows.get(idxStock), eHome = rows.get(idxHome);
            normalizePair(rows, idxStock, idxHome, stockCol);
            noteShape("after", rows);
            injectRebuildFlag(ctx, pairKey, eStock, eHome);
        } else {
            Diag.window("dswap", "normalize skipped: okStock=" + ok1 + " okHome=" + ok2
                    + " stockCol=" + stockCol + " idxStock=" + idxStock + " idxHome=" + idxHome);
        }

        // Served ids are recorded whenever both columns are configured, whether or not either
        // rewrite succeeded; isPureSwap compares against them.
        if (cL != null && cR != null) {
            sServedL = cL.optString("serviceId", null);
            sServedR = cR.optString("serviceId", null);
        }

        // On success the "rewrite" notification is sent once per signature; without any rewrite
        // the diagnostic is limited to one per 60 s.
        if (rewL > 0 || rewR > 0) {
            Diag.window("dswap", "scene rewrote L" + rewL + "/R" + rewR
                    + " L=" + (cL == null ? "-" : cL.optString("name"))
                    + " R=" + (cR == null ? "-" : cR.optString("name")));
            // 每个配置签名只通知一次
            if (!pairKey.equals(sNotifiedPairKey)) {
                sNotifiedPairKey = pairKey;
                SceneNotify.notifyAll(ctx, "rewrite");
            }
        } else {
            long now = System.currentTimeMillis();
            if (now - sLastNoRewriteMs > 60000L) { // 去噪：每60s最多1条
                sLastNoRewriteMs = now;
                Diag.always("dswap", "query without rewrite: rows=" + rows.size()
                        + " want L=" + nameOf(cL) + "(" + sidOf(cL) + ") R=" + nameOf(cR) + "(" + sidOf(cR) + ")"
                        + " rowsDetail=" + describeRows(rows));
            }
        }

    }

    /** 先试系统卡换壳，失败再直接改写字段；成功后同步列位置 */
    private static boolean applySlot(Context ctx, Object entity, JSONObject out, int col) throws JSONException {
        // The template path is tried first; direct field writes are the fallback; intentPosition
        // is synced only after one of them succeeds.
        boolean rewrote = applySystemCard(ctx, entity, out);
        if (!rewrote) rewrote = rewriteSceneEntity(entity, out);
        if (!rewrote) {
            Diag.always("dswap", "rewrite skipped " + (col == 0 ? "L" : "R") + " sid=" + out.optString("serviceId"));
            return false;
        }
        syncColumn(entity, col);
        return true;
    }

    /** 按原字段类型写入 intentPosition */
    private static void syncColumn(Object entity, int col) {
        // Keeps the boxed type already in intentPosition: an old Long gets Long, an old Short gets
        // Short, anything else (including null) gets Integer.
        Object old = readF(entity, "intentPosition");
        setF(entity, "intentPosition", old instanceof Long ? (Object) Long.valueOf(col)
                : old instanceof Short ? (Object) Short.valueOf((short) col) : Integer.valueOf(col));
    }

    /** 由 InjectGate 决定是否给两行的 cardConfig 打标记 */
    private static void injectRebuildFlag(Context ctx, String pairKey, Object eStock, Object eHome) {
        // An exception from the decision is logged and no row is stamped.
        InjectGate.Decision decision;
        try { decision = LayoutStore.decideInject(ctx, pairKey); }
        catch (Throwable t) { Diag.always("dswap", "inject decision failed: " + t); return; }
        if (!decision.inject) {
            // A "done" decision is logged once per decision signature; any other reason for not
            // injecting is silent.
            if (decision.reason.startsWith("done") && !decision.sig().equals(sInjectDoneSig)) {
                sInjectDoneSig = decision.sig();
                Diag.always("dswap", "inject done, stops here: " + decision.reason + " (features.rebuild_inject=false 可立即关掉)");
            }
            return;
        }
        int rows = 0;
        // Both rows are stamped with the same decision timestamp; the log reports how many of the
        // two succeeded.
        if (stampRow(eStock, decision.state.lastAt)) rows++;
        if (stampRow(eHome, decision.state.lastAt)) rows++;
        Diag.always("dswap", "inject isUserSelected " + decision.reason
                + " count=" + decision.state.count + " rows=" + rows + "/2 sig=" + decision.sig());
    }

    private static boolean stampRow(Object e, long timestampMs) {
        try {
            // If CardConfigStamp cannot rebuild the config it returns null and the row's
            // cardConfig is left as it was.
            String sid = getStr(e, "serviceId");
            String inj = CardConfigStamp.stamp(getStr(e, "cardConfig"), sid,
                    parseSize(getStr(e, "supportSize")), timestampMs);
            if (inj == null) { // 无法重建 cardConfig 时跳过
                Diag.always("dswap", "inject skipped (cardConfig unrebuildable) sid=" + sid);
                return false;
            }
            setF(e, "cardConfig", inj);
            return true;
        } catch (Throwable th) {
            Diag.always("dswap", "inject failed: " + th);
            return false;
        }
    }

    private static int parseSize(String s) {
        // Null, blank or non-numeric sizes become 1; " 2 " trims to 2.
        try { return s == null || s.trim().isEmpty() ? 1 : Integer.parseInt(s.trim()); }
        catch (Throwable t) { return 1; }
    }

    /**
     * Prints at most four rows and appends the remainder count: six rows end with " +2".
     */
    private static String describeRows(List<?> rows) {
        StringBuilder sb = new StringBuilder("[");
        int n = Math.min(rows.size(), 4);
        for (int i = 0; i < n; i++) {
            Object e = rows.get(i);
            if (i > 0) sb.append(' ');
            if (e == null) { sb.append(i).append("=null"); continue; }
            sb.append(i).append('=').append(getStr(e, "serviceId"))
              .append("(scene=").append(getStr(e, "sceneId"))
              .append(",ip=").append(getStr(e, "intentPosition"))
              .append(",policy=").append(getStr(e, "policyName"))
              .append(",ts=").append(getStr(e, "timestamp")).append(')');
        }
        if (rows.size() > n) sb.append(" +").append(rows.size() - n);
        return sb.append(']').toString();
    }

    /** 前 6 行 cardConfig 中出现的 type 集合 */
    private static Set<String> typesOf(List<?> rows) {
        // LinkedHashSet keeps first-seen order for logging; a null list gives an empty set and
        // rows whose cardConfig is not a JSON array are skipped.
        Set<String> types = new LinkedHashSet<>();
        if (rows == null) return types;
        int n = Math.min(rows.size(), 6);
        for (int i = 0; i < n; i++) {
            Object e = rows.get(i);
            if (e == null) continue;
            try {
                String cfg = getStr(e, "cardConfig");
                if (TextUtils.isEmpty(cfg)) continue;
                JSONArray arr = new JSONArray(cfg);
                for (int j = 0; j < arr.length(); j++) {
                    JSONObject o = arr.optJSONObject(j);
                    if (o != null && o.has("type")) types.add(String.valueOf(o.optInt("type", -1)));
                }
            } catch (Throwable ignored) {}
        }
        return types;
    }

    /** 把 stock/home 两行按列对齐：policyName、timestamp/createTime 与行序 */
    private static void normalizePair(List<?> rows, int idxStock, int idxHome, int stockCol) {
        // Column 0 or 1 is required to know which row is left; with -1 nothing is changed.
        if (stockCol != 0 && stockCol != 1) return;
        Object eStock = rows.get(idxStock), eHome = rows.get(idxHome);
        // SceneOrder.policyFor receives true for the stock row and false for the home row, and its
        // results replace both policy names.
        setF(eStock, "policyName", SceneOrder.policyFor(getStr(eStock, "policyName"), true));
        setF(eHome, "policyName", SceneOrder.policyFor(getStr(eHome, "policyName"), false));
        Object eL = stockCol == 0 ? eStock : eHome, eR = stockCol == 0 ? eHome : eStock;
        int idxL = stockCol == 0 ? idxStock : idxHome, idxR = stockCol == 0 ? idxHome : idxStock;
        boolean changed = false;
        // Non-short-circuit |= makes both timestamp and createTime be processed even when the
        // first one changes.
        changed |= orderLong(eL, eR, "timestamp");
        changed |= orderLong(eL, eR, "createTime");
        // Places the left row before the right row in the list: stockCol 0 with idxStock=3 and
        // idxHome=1 gives idxL=3, idxR=1, so the two entries are swapped.
        if (idxL > idxR) { Collections.swap(rows, idxL, idxR); changed = true; }
        String line = "scene slots L=" + getStr(eL, "serviceId") + "@0(policy=" + getStr(eL, "policyName")
                + ",ts=" + getStr(eL, "timestamp") + ") R=" + getStr(eR, "serviceId") + "@1(policy="
                + getStr(eR, "policyName") + ",ts=" + getStr(eR, "timestamp") + ")"
                + (changed ? " (order keys realigned)" : "");
        // 内容不变时不重复打印，除非处于强制窗口
        boolean same = line.equals(sLastSlots);
        // The forced window reprints an unchanged line once, tagged "(unchanged, forced)".
        boolean forced = System.currentTimeMillis() < sSlotLogForceUntil;
        if (!same || forced) {
            sLastSlots = line;
            Diag.always("dswap", same ? (line + " (unchanged, forced)") : line);
            if (forced) sSlotLogForceUntil = 0;
        }
    }
    /** 按 SceneOrder 调整左右两行的排序键；有改动返回 true */
    private static boolean orderLong(Object eL, Object eR, String name) {
        // Unreadable keys leave both rows alone; equal keys change only the left row to
        // SceneOrder.leftWhenEqual(l); otherwise the two values are exchanged.
        long l = getLong(eL, name), r = getLong(eR, name);
        if (l == Long.MIN_VALUE || r == Long.MIN_VALUE) return false;
        if (!SceneOrder.needsSwap(l, r)) return false;
        if (l == r) {
            setLongLike(eL, name, SceneOrder.leftWhenEqual(l));
            return true;
        }
        setLongLike(eL, name, r);
        setLongLike(eR, name, l);
        return true;
    }
    /** 取 long 型键值(Integer/String 亦兼容)；返回 Long.MIN_VALUE 表示未知 */
    private static long getLong(Object e, String name) {
        // Numbers and numeric strings are accepted; anything else, including a missing field,
        // yields Long.MIN_VALUE, which orderLong treats as unknown.
        Object v = readF(e, name);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof String) { try { return Long.parseLong((String) v); } catch (Throwable t) {} }
        return Long.MIN_VALUE;
    }
    /** 按原字段类型写入 long 值(Integer/Short/String/Long) */
    private static void setLongLike(Object e, String name, long v) {
        // Narrowing casts truncate values outside the field's range; a null or other-typed field
        // gets a Long.
        Object old = readF(e, name);
        if (old instanceof Integer) setF(e, name, (int) v);
        else if (old instanceof Short) setF(e, name, (short) v);
        else if (old instanceof String) setF(e, name, String.valueOf(v));
        else setF(e, name, Long.valueOf(v));
    }

    /** 记录 toCursor 输出前 4 行的 serviceId/intentPosition/policyName/timestamp（形状变化才打印） */
    private static void logCursorRows(Object cursor) {
        if (!(cursor instanceof Cursor)) return;
        Cursor c = (Cursor) cursor;
        try {
            // The cursor position is saved first and restored after reading, so the caller
            // receives the cursor where toCursor left it.
            int pos = c.getPosition();
            StringBuilder sb = new StringBuilder("[");
            int iSid = c.getColumnIndex("serviceId");
            int iPos = c.getColumnIndex("intentPosition");
            int iPol = c.getColumnIndex("policyName");
            int iTs  = c.getColumnIndex("timestamp");
            // Reads up to four rows; a column missing from the cursor prints "?".
            if (c.moveToFirst()) {
                int i = 0;
                do {
                    if (i > 0) sb.append(' ');
                    sb.append(i).append('=')
                      .append(iSid >= 0 ? c.getString(iSid) : "?")
                      .append("(ip=").append(iPos >= 0 ? c.getString(iPos) : "?")
                      .append(",policy=").append(iPol >= 0 ? c.getString(iPol) : "?")
                      .append(",ts=").append(iTs >= 0 ? c.getString(iTs) : "?")
                      .append(')');
                    i++;
                } while (i < 4 && c.moveToNext());
            }
            sb.append(']');
            c.moveToPosition(pos); // 恢复 cursor 原位置
            String line = sb.toString();
            // Logs only when the printed description differs from the last one.
            if (!line.equals(sLastCursorShape)) {
                sLastCursorShape = line;
                Diag.always("dswap", "cursor out " + line);
            }
        } catch (Throwable ignored) {} // 只读记录，不影响输出
    }


    /** 非自定义模式：把改写过的行还原为原生卡 */
    private static void revertSceneList(Context ctx, List<?> rows) {
        // Read once per call; used only for the home row.
        String nativeLeftSid = EditorHook.nativeLeftSidFresh();
        int revR = 0, revL = 0;
        boolean homeReverted = false;
        for (int i = 0; i < rows.size(); i++) {
            Object e = rows.get(i);
            if (e == null) continue;
            String sid = getStr(e, "serviceId");
            String scene = getStr(e, "sceneId");
            // Rows already carrying STOCK_SID are left alone.
            if (!STOCK_SID.equals(sid)) {
                // 右：action 指向 applicationsuggestions 的行还原成 097
                String action = getStr(e, "action");
                // Any non-stock row whose action contains "applicationsuggestions" is rebuilt from
                // the template of STOCK_SID; every such row is processed, not only the first.
                if (action != null && action.contains("applicationsuggestions")) {
                    JSONObject c = new JSONObject();
                    try { c.put("serviceId", STOCK_SID); } catch (Throwable ignored) {}
                    if (applySystemCard(ctx, e, c)) revR++;
                    continue;
                }
                // 左：第一个 home 行（跳过 536877738）还原成原生左卡，只处理一次
                if ("210000000".equals(scene)) {
                    if (homeReverted) continue;
                    if (!STOCK_SID2.equals(sid)) {
                        // No rebuild is attempted when the native left id is unknown, empty, or
                        // already on the row.
                        if (nativeLeftSid != null && nativeLeftSid.length() > 0 && !nativeLeftSid.equals(sid)) {
                            JSONObject c = new JSONObject();
                            try { c.put("serviceId", nativeLeftSid); } catch (Throwable ignored) {}
                            if (applySystemCard(ctx, e, c)) { revL++; homeReverted = true; continue; }
                        }
                        homeReverted = true;
                    }
                }
            }
        }
        // Logs only when at least one row was rebuilt.
        if (revR > 0 || revL > 0) {
            XposedBridge.log("XiaoBuUnlocker: dswap revert R" + revR + "/L" + revL
                    + " (mode=native, nativeLeft=" + nativeLeftSid + ")");
            Diag.log("dswap", "revert R" + revR + "/L" + revL);
        }
    }

    // ===== 直接改写实体字段 =====
    private static boolean rewriteSceneEntity(Object e, JSONObject out) throws JSONException {
        // Writes the config onto the row, then treats the rewrite as successful only if serviceId,
        // name and cardConfig fields were all found and the read-back id matches with a non-empty
        // cardConfig; otherwise every instance field is restored, including the isUserSelected
        // stamp.
        String sid = out.optString("serviceId", "");
        String nm = out.optString("name", "");
        // 全字段快照，校验失败时回滚
        Map<Field, Object> snap = snapshotAll(e);
        boolean o1 = setF(e, "serviceId", sid);
        boolean o2 = setF(e, "name", nm);
        // cardType, supportSize, hostPackage and url are written best-effort; a failure there does
        // not fail the verification.
        setF(e, "cardType", CardTemplates.cardType(sid, out.optInt("cardType", 100)));
        setF(e, "supportSize", String.valueOf(out.optInt("size", 1)));
        setF(e, "hostPackage", out.optString("packageName", ""));
        setF(e, "url", out.optString("url", ""));
        // 优先用模板 cardConfig，否则自建
        String fromTmpl = CardTemplates.cardConfig(sid);
        boolean o3 = setF(e, "cardConfig", fromTmpl != null ? fromTmpl : buildCardConfigsJson(out));
        stampUserSelected(e);
        // 写后回读校验 serviceId+cardConfig
        String rs = getStr(e, "serviceId"), rc = getStr(e, "cardConfig");
        boolean ok = o1 && o2 && o3 && sid.equals(rs) && rc != null && rc.length() > 0;
        if (!ok) {
            restoreAll(e, snap);
            XposedBridge.log("XiaoBuUnlocker: dswap rewrite verify FAIL want=" + sid
                    + " got=" + rs + " sidOk=" + o1 + " nameOk=" + o2 + " cfgOk=" + o3
                    + " -> rolled back");
            return false;
        }
        return true;
    }

    /**
     * Covers instance fields declared anywhere up the class chain; values are captured as
     * references, so restoring reinstates the same objects.
     */
    private static Map<Field, Object> snapshotAll(Object e) {
        Map<Field, Object> snap = new HashMap<>();
        for (Class<?> c = e.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); snap.put(f, f.get(e)); } catch (Throwable ignored) {}
            }
        }
        return snap;
    }

    /**
     * Fields that cannot be set are skipped silently, so a restore can be partial.
     */
    private static void restoreAll(Object e, Map<Field, Object> snap) {
        for (Map.Entry<Field, Object> en : snap.entrySet()) {
            try { en.getKey().setAccessible(true); en.getKey().set(e, en.getValue()); }
            catch (Throwable ignored) {}
        }
    }

    /** 在 sgExtraInfo 打 isUserSelected=true。已有则不重复写；失败不影响主改写 */
    private static void stampUserSelected(Object e) {
        // Writes only when the flag is not already true, so an existing userSelectedTimestamp is
        // not refreshed; malformed JSON is logged and nothing is written.
        try {
            String raw = getStr(e, "sgExtraInfo");
            JSONObject o = (raw == null || raw.length() == 0) ? new JSONObject() : new JSONObject(raw);
            if (!o.optBoolean("isUserSelected", false)) {
                o.put("isUserSelected", true);
                o.put("userSelectedTimestamp", System.currentTimeMillis());
                setF(e, "sgExtraInfo", o.toString());
            }
        } catch (Throwable t) {
            XposedBridge.log("XiaoBuUnlocker: dswap stampUserSelected fail " + t);
        }
    }

    /**
     * Builds a one-element array whose full_card_info holds the full description as a JSON string,
     * with displayArea 3, maxUpdateFrequency 1, updatePriority 1 and both support flags false;
     * missing config values default to category 100, protocol 2, size 1, type 0.
     */
    private static String buildCardConfigsJson(JSONObject c) throws JSONException {
        String nm = c.optString("name", "");
        JSONObject full = new JSONObject();
        full.put("category", c.optInt("category", 100));
        full.put("componentName", c.optString("componentName", ""));
        full.put("desc", c.optString("desc", ""));
        full.put("displayArea", 3);
        full.put("instantCardUrl", c.optString("instantCardUrl", ""));
        full.put("maxUpdateFrequency", 1);
        full.put("minActiveUpdateInterval", c.optInt("minActiveUpdateInterval", -1));
        full.put("name", nm);
        full.put("packageName", c.optString("packageName", ""));
        full.put("protocol", c.optInt("protocol", 2));
        full.put("serviceId", c.optString("serviceId", ""));
        full.put("size", c.optInt("size", 1));
        full.put("supportActiveUpdate", false);
        full.put("supportSuperChannel", false);
        full.put("type", c.optInt("type", 0));
        full.put("updatePriority", 1);
        JSONArray arr = new JSONArray();
        JSONObject e0 = new JSONObject();
        e0.put("size", c.optInt("size", 1));
        e0.put("type", c.optInt("type", 0));
        e0.put("full_card_info", full.toString());
        arr.put(e0);
        return arr.toString();
    }

    // ===== guaranteed/cardConfigDecision 前置：把 097 实体改写为右列配置 =====
    private static void handleArgs(Object[] args) throws JSONException {
        // Returns without changes unless args[0] is a List, a context exists, both switches are
        // on, the mode is custom and a right-column config exists.
        if (args == null || args.length == 0 || !(args[0] instanceof List)) return;
        List<?> rows = (List<?>) args[0];
        Context ctx = AppContext.get();
        if (ctx == null) return;
        if (!LayoutStore.enabled(ctx) || !LayoutStore.dswapOn(ctx, null)) return;
        String mode = LayoutStore.mode(ctx);
        if (!LayoutStore.isCustomMode(mode)) return;
        // Only the right-column config is used here; every row with STOCK_SID in the list is
        // rewritten to it.
        JSONObject out = rightColumnConfig(ctx);
        if (out == null) return;
        int n = 0;
        for (Object e : rows) {
            if (e == null || !STOCK_SID.equals(getStr(e, "serviceId"))) continue;
            rewriteEntity(e, out);
            n++;
        }
        if (n > 0) {
            Diag.window("dswap", "rewrote " + n + " entity(ies) -> "
                    + out.optString("serviceId") + " (" + out.optString("name") + ")");
        }
    }

    /**
     * Writes fields directly without read-back or rollback; cardType comes straight from the
     * config, and timestamp is set to the current time as a boxed Long.
     */
    private static void rewriteEntity(Object e, JSONObject out) throws JSONException {
        String sid = out.optString("serviceId", "");
        String nm = out.optString("name", "");
        setF(e, "serviceId", sid);
        setF(e, "name", nm);
        setF(e, "cardType", out.optInt("cardType", 100));
        setF(e, "supportSize", String.valueOf(out.optInt("size", 1)));
        setF(e, "hostPackage", out.optString("packageName", ""));
        setF(e, "url", out.optString("url", ""));
        JSONObject full = new JSONObject();
        full.put("category", out.optInt("category", 100));
        full.put("componentName", out.optString("componentName", ""));
        full.put("desc", out.optString("desc", ""));
        full.put("displayArea", 3);
        full.put("instantCardUrl", out.optString("instantCardUrl", ""));
        full.put("maxUpdateFrequency", 1);
        full.put("minActiveUpdateInterval", out.optInt("minActiveUpdateInterval", -1));
        full.put("name", nm);
        full.put("packageName", out.optString("packageName", ""));
        full.put("protocol", out.optInt("protocol", 2));
        full.put("serviceId", sid);
        full.put("size", out.optInt("size", 1));
        full.put("supportActiveUpdate", false);
        full.put("supportSuperChannel", false);
        full.put("type", out.optInt("type", 0));
        full.put("updatePriority", 1);
        JSONArray arr = new JSONArray();
        JSONObject e0 = new JSONObject();
        e0.put("size", out.optInt("size", 1));
        e0.put("type", out.optInt("type", 0));
        e0.put("full_card_info", full.toString());
        arr.put(e0);
        setF(e, "cardConfig", arr.toString());
        setF(e, "timestamp", System.currentTimeMillis());
    }

    // ===== Field helpers =====
    private static String getStr(Object e, String n) {
        // Null both when the field is missing and when its value is null; other values go through
        // String.valueOf.
        Object v = readF(e, n);
        return v == null ? null : String.valueOf(v);
    }

    /**
     * Walks from the runtime class up to, but excluding, Object and returns the first declared
     * field with that name.
     */
    private static Object readF(Object e, String n) {
        Class<?> c = e.getClass();
        while (c != null && c != Object.class) {
            try { Field f = c.getDeclaredField(n); f.setAccessible(true); return f.get(e); }
            catch (Throwable ex) { c = c.getSuperclass(); }
        }
        return null;
    }

    /**
     * Returns true on the first class in the chain where the field is declared and the set
     * succeeds; false if none accepts the value.
     */
    private static boolean setF(Object e, String n, Object v) {
        Class<?> c = e.getClass();
        while (c != null && c != Object.class) {
            try { Field f = c.getDeclaredField(n); f.setAccessible(true); f.set(e, v); return true; }
            catch (Throwable ignored) { c = c.getSuperclass(); }
        }
        return false;
    }

    // ===== 系统卡换壳：用工厂 d()/b() 生成模板实体，再覆盖到目标行 =====
    private static boolean applySystemCard(Context ctx, Object entity, JSONObject out) {
        // An empty service id fails at once, before any class lookup.
        String sid = out.optString("serviceId", "");
        if (sid.length() == 0) return false;
        try {
            // Classes are resolved through the entity's own class loader so they come from the
            // host.
            ClassLoader fcl = entity.getClass().getClassLoader();
            Class<?> srCls = XposedHelpers.findClass(
                    "com.pantanal.server.repository.db.service_govern_db.entity.SceneResultEntity", fcl);
            Application app = (Application) ctx.getApplicationContext();
            long now = System.currentTimeMillis();
            Class<?> factory = null; Method dm = null, bm = null;
            // getMethod finds only public methods, so a factory class qualifies only if both d and
            // b are public with exactly these signatures.
            for (String fn : FACTORY_CLASSES) {
                try {
                    Class<?> f = XposedHelpers.findClass(fn, fcl);
                    Method d0 = f.getMethod("d", Application.class, String.class, int.class, long.class, boolean.class);
                    Method b0 = f.getMethod("b", String.class, long.class, String.class, srCls, boolean.class);
                    factory = f; dm = d0; bm = b0; break;
                } catch (Throwable nf) { /* 尝试下一个工厂类 */ }
            }
            if (factory == null) {
                if (!sFactoryWarned) { sFactoryWarned = true; Diag.always("dswap", HookTargets.noClassMessage("syscard factory", FACTORY_CLASSES)); }
                return false;
            }
            // The JSON produced by d is fed to b to build the template entity; an empty JSON or a
            // null entity fails this path.
            String tplJson = (String) dm.invoke(null, app, sid, 1, now, false);
            if (tplJson == null || tplJson.length() == 0) {
                XposedBridge.log("XiaoBuUnlocker: dswap syscard d() empty for " + sid);
                return false;
            }
            Object tpl = bm.invoke(null, tplJson, now, "", null, true);
            if (tpl == null) return false;
            // The snapshot is taken before copying, so a failed verification returns the row to
            // its exact prior field values.
            Map<Field, Object> snap = snapshotAll(entity);   // 失败时回滚
            overwriteFromTemplate(entity, tpl);              // 字段取模板值，PRESERVE_FIELDS 保留旧值
            String rs = getStr(entity, "serviceId");
            String rc = getStr(entity, "cardConfig");
            boolean ok = sid.equals(rs) && rc != null && rc.length() != 0;
            if (!ok) {
                restoreAll(entity, snap);
                Diag.always("dswap", "syscard verify FAIL want=" + sid + " got=" + rs
                        + " cfgEmpty=" + (rc == null || rc.length() == 0) + " -> rolled back");
                return false;
            }
            // The stamp is added only after verification passes, so a rolled-back row is never
            // marked.
            stampUserSelected(entity);
            Diag.window("dswap", "syscard applied sid=" + sid
                    + " via " + factory.getName());
            return true;
        } catch (Throwable t) {
            Diag.always("dswap", "syscard fail sid=" + sid + " " + t);
            return false;
        }
    }

    /** 用模板实体的字段覆盖目标行，PRESERVE_FIELDS 中的字段写回原值 */
    private static void overwriteFromTemplate(Object dst, Object tpl) {
        // Every instance field is copied from the template, then the PRESERVE_FIELDS values read
        // beforehand are written back; a preserved field that was null is restored as null.
        Map<String, Object> keep = new HashMap<>();
        for (String p : PRESERVE_FIELDS) keep.put(p, readF(dst, p));
        for (Class<?> c = dst.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers())) continue;
                try { f.setAccessible(true); f.set(dst, f.get(tpl)); } catch (Throwable ignored) {}
            }
        }
        for (String p : PRESERVE_FIELDS) {
            if (keep.containsKey(p)) setF(dst, p, keep.get(p));
        }
    }

    private static JSONObject rightColumnConfig(Context ctx) { return columnConfig(ctx, "col_1"); }
    private static JSONObject leftColumnConfig(Context ctx) { return columnConfig(ctx, "col_0"); }
    /**
     * Returns null when the stored layout is empty or unparseable, when tab_0 or the column object
     * is missing, or when its serviceId is empty; e.g. {"tab_0":{"col_1":{"serviceId":"X"}}}
     * yields a right config and no left one.
     */
    private static JSONObject columnConfig(Context ctx, String column) {
        try {
            String raw = LayoutStore.rawLayout(ctx);
            if (TextUtils.isEmpty(raw)) return null;
            JSONObject root = new JSONObject(raw);
            JSONObject tab = root.optJSONObject("tab_0");
            if (tab == null) return null;
            JSONObject out = tab.optJSONObject(column);
            return (out == null || TextUtils.isEmpty(out.optString("serviceId", ""))) ? null : out;
        } catch (Throwable t) {
            return null;
        }
    }

}
