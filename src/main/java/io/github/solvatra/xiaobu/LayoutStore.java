/*
 * Reads and writes the layout configuration that the other classes consult. A read first asks a
 * ContentProvider through the "getLayout" call. If that fails or the reply has no "layout" key, it
 * reads the local preferences file instead. The layout string and the enabled flag are then cached
 * together for 3 seconds under the class lock. Each mode, feature and column getter parses that
 * cached JSON string on every call, so within the TTL they all see one snapshot. Writes go through
 * the Provider calls "setMode" and "setColumns" and clear the cache. The inject and perturb gates
 * keep their state in their own private preference files.
 */
package io.github.solvatra.xiaobu;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 布局配置读写：经 app 侧 ContentProvider 跨进程读写，读不到时回退本地 sp；读结果缓存 3s。
 */
final class LayoutStore {

    /**
     * Key of the round-trip timestamp, used both in the layout JSON and in the setMode arguments;
     * a value above 0 marks a round trip that has not been closed yet.
     */
    static final String KEY_ROUNDTRIP_AT = "roundtrip_at";

    static final String FEATURE_CUSTOM_TAB = "custom_tab";
    static final String FEATURE_MODEL = "model";

    private LayoutStore() {}

    // ===== 读缓存 =====
    // 缓存 layout 字符串与 enabled 开关；空串表示无布局。
    private static volatile String sCachedRaw;
    private static volatile boolean sCachedEnabled = true;
    /**
     * Wall-clock time of the last cache fill; a null sCachedRaw forces a refetch whatever this
     * holds.
     */
    private static volatile long sCachedAt;
    private static final long CACHE_TTL_MS = 3000;

    /** 清读缓存，下次读重新取 Provider。 */
    static void invalidate() {
        // Clearing the raw string is enough to force a miss; sCachedEnabled is left alone and is
        // overwritten by the next fill.
        synchronized (LayoutStore.class) {
            sCachedRaw = null;
            sCachedAt = 0L;
        }
    }

    /**
     * Returns the layout JSON or null. Example: if the cache was filled at t=10000, a call at
     * 12999 is a hit (2999 < 3000) and a call at 13000 refetches.
     */
    static String rawLayout(Context ctx) {
        long now = System.currentTimeMillis();
        // The lock is released before the Provider call, so two threads that both miss both call
        // it, and whichever finishes last overwrites the cache.
        synchronized (LayoutStore.class) {
            if (sCachedRaw != null && now - sCachedAt < CACHE_TTL_MS) {
                return sCachedRaw.isEmpty() ? null : sCachedRaw;
            }
        }
        String raw = null;
        boolean en = true;
        // Only a reply containing the "layout" key counts; a reply that maps "layout" to null
        // still counts, giving "no layout" rather than the local fallback.
        Bundle b = callProvider(ctx);
        if (b != null && b.containsKey(LayoutProvider.KEY_LAYOUT)) {
            raw = b.getString(LayoutProvider.KEY_LAYOUT);
            en = b.getBoolean(LayoutProvider.KEY_ENABLED, true);
        } else {
            SharedPreferences sp = localPrefs(ctx);
            raw = sp.getString(LayoutProvider.PREF_LAYOUT, null);
            en = sp.getBoolean(LayoutProvider.PREF_ENABLED, true);
        }
        synchronized (LayoutStore.class) {
            // A null layout is stored as "" so that a cached absence can be told apart from no
            // cache at all.
            sCachedRaw = raw == null ? "" : raw;
            sCachedEnabled = en;
            // Stamped with the time taken before the Provider call, so a slow call shortens the
            // effective TTL.
            sCachedAt = now;
        }
        return raw;
    }

    static boolean enabled(Context ctx) {
        // The enabled flag is cached only alongside the layout, so this call is made just to fill
        // the cache; its result is ignored.
        rawLayout(ctx); // 填缓存
        synchronized (LayoutStore.class) { return sCachedEnabled; }
    }

    // ===== 模式 =====

    static final String MODE_CUSTOM = "custom";
    static final String MODE_NATIVE = "native";

    /** 前缀匹配 custom。 */
    static boolean isCustomMode(String mode) {
        // Any mode beginning with "custom" counts, for example "custom_x".
        return mode != null && mode.startsWith(MODE_CUSTOM);
    }

    /** 读往返标志时间戳；无布局或解析失败返回 0。 */
    static long roundTripAt(Context ctx) {
        try {
            String raw = rawLayout(ctx);
            if (TextUtils.isEmpty(raw)) return 0L;
            // optLong yields 0 when the key is missing or not numeric, so a missing mark and a
            // cleared mark look the same.
            return new JSONObject(raw).optLong(KEY_ROUNDTRIP_AT, 0L);
        } catch (Throwable t) {
            return 0L;
        }
    }

    /**
     * Checks, in order: a stale round-trip mark forces custom; then the stored "mode"; then custom
     * if tab_0 has a col_1 object; otherwise native. Any parse error also gives native.
     */
    static String mode(Context ctx) {
        try {
            String raw = rawLayout(ctx);
            if (!TextUtils.isEmpty(raw)) {
                JSONObject root = new JSONObject(raw);
                // 往返标志存在但已过期 → 不锁原生，按 custom 走。
                long rtAt = root.optLong(KEY_ROUNDTRIP_AT, 0);
                if (rtAt > 0L) {
                    JSONObject feats = root.optJSONObject(LayoutSeed.FEATURES);
                    // 过期阈值：roundms（下限 150ms）+ 3s。
                    int roundMs = feats != null ? feats.optInt("roundms", 1200) : 1200;
                    if (roundMs < 150) roundMs = 150;
                    // While the mark is still fresh, control falls through to the stored mode,
                    // which beginRoundTripMark wrote as native.
                    if (System.currentTimeMillis() - rtAt > roundMs + 3_000L) return MODE_CUSTOM;
                }
                String m = root.optString("mode", "");
                if (m.length() > 0) return m;
                JSONObject col0 = root.optJSONObject("tab_0");
                // A layout with no explicit mode but with a right column in tab 0 is treated as
                // custom.
                if (col0 != null && col0.optJSONObject("col_1") != null) return MODE_CUSTOM;
            }
        } catch (Throwable ignored) {}
        return MODE_NATIVE;
    }

    /** 读原始 mode 字符串（不应用过期规则）。 */
    static String storedMode(Context ctx) {
        // Applies the same fallbacks as mode() but skips the expiry check, so it shows what is
        // actually stored; the self-heal log uses it.
        try {
            String raw = rawLayout(ctx);
            if (!TextUtils.isEmpty(raw)) {
                String m = new JSONObject(raw).optString("mode", "");
                if (m.length() > 0) return m;
                JSONObject col0 = new JSONObject(raw).optJSONObject("tab_0");
                if (col0 != null && col0.optJSONObject("col_1") != null) return MODE_CUSTOM;
            }
        } catch (Throwable ignored) {}
        return MODE_NATIVE;
    }

    static boolean setMode(Context ctx, String mode) {
        // Passes 0 as the timestamp, so setting a mode also clears any round-trip mark.
        return writeMode(ctx, mode, 0L);
    }

    /**
     * 一步写完：mode 置 native + 写往返标志（当前时间）。
     */
    static boolean beginRoundTripMark(Context ctx) {
        // While this mark is fresh, mode() returns native; if it is never ended, mode() returns
        // custom after expiry, and the next main-process start ends it.
        return writeMode(ctx, MODE_NATIVE, System.currentTimeMillis());
    }

    /**
     * 往返收尾：清往返标志，mode 写 custom。
     */
    static boolean endRoundTripMark(Context ctx) {
        return writeMode(ctx, MODE_CUSTOM, 0L);
    }

    /** 经 Provider 一次写 mode + roundtrip_at。rt==0 清标志。 */
    static boolean writeMode(Context ctx, String mode, long rtAt) {
        if (ctx == null) return false;
        try {
            Bundle args = new Bundle();
            // A null or empty mode is left out of the arguments, so only the round-trip field is
            // sent.
            if (mode != null && mode.length() > 0) args.putString("mode", mode);
            // Always sent; 0 clears the mark.
            args.putLong(KEY_ROUNDTRIP_AT, rtAt);
            Bundle r = ctx.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_SET_MODE, null, args);
            // A null reply or a reply without "ok" counts as a failed write.
            boolean ok = r != null && r.getBoolean("ok", false);
            if (!ok) ModuleInit.log("set mode write failed mode=" + mode + " rt=" + rtAt);
            // The cache is cleared even when the reply reports failure; if the call throws, the
            // cache is left as it is.
            invalidate(); // 写后清读缓存
            return ok;
        } catch (Throwable t) {
            ModuleInit.log("set mode fail " + t);
            return false;
        }
    }

    // ===== 列操作 =====
    /**
     * 经 Provider 写 tab 的左右列；serviceId 为空的一侧不传。写完 invalidate 读缓存。
     */
    static void setColumns(Context ctx, String tab,
                           String l_serviceId, int l_type, int l_size, String l_name,
                           String r_serviceId, int r_type, int r_size, String r_name,
                           String mode) {
        // Failures are only logged; the caller gets no result.
        if (ctx == null) return;
        try {
            Bundle args = new Bundle();
            args.putString("tab", tab);
            // A side is sent only when its serviceId is non-empty; its type, size and name go with
            // it, and a null name becomes "".
            if (l_serviceId != null && l_serviceId.length() > 0) {
                args.putString("l_serviceId", l_serviceId);
                args.putInt("l_type", l_type);
                args.putInt("l_size", l_size);
                args.putString("l_name", l_name != null ? l_name : "");
            }
            if (r_serviceId != null && r_serviceId.length() > 0) {
                args.putString("r_serviceId", r_serviceId);
                args.putInt("r_type", r_type);
                args.putInt("r_size", r_size);
                args.putString("r_name", r_name != null ? r_name : "");
            }
            if (mode != null && mode.length() > 0) args.putString("mode", mode);
            Bundle r = ctx.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_SET_COLUMNS, null, args);
            // Unlike writeMode, a null reply or a missing "ok" is not logged here; only an
            // explicit false is logged.
            if (r != null && !r.getBoolean("ok", true)) ModuleInit.log("set columns rejected/失败");
            invalidate();
        } catch (Throwable t) {
            ModuleInit.log("set columns fail " + t);
        }
    }

    // ===== features flag =====

    /** 取 features 子对象某整型项；缺省走 fallback。 */
    static int featureInt(Context ctx, String key, int def) {
        // A missing layout, a missing "features" object, a missing key or a parse error all return
        // def; a key that is present but not numeric also gives def through optInt.
        try {
            String raw = rawLayout(ctx);
            if (TextUtils.isEmpty(raw)) return def;
            JSONObject feat = new JSONObject(raw).optJSONObject(LayoutSeed.FEATURES);
            return (feat != null && feat.has(key)) ? feat.optInt(key, def) : def;
        } catch (Throwable t) { return def; }
    }

    /**
     * Same fallback rules as featureInt, with optBoolean.
     */
    static boolean feature(Context ctx, String key, boolean def) {
        try {
            String raw = rawLayout(ctx);
            if (TextUtils.isEmpty(raw)) return def;
            JSONObject feat = new JSONObject(raw).optJSONObject(LayoutSeed.FEATURES);
            return (feat != null && feat.has(key)) ? feat.optBoolean(key, def) : def;
        } catch (Throwable t) { return def; }
    }

    // ===== SceneService 内容重写（dswap）=====

    /**
     * dswap 开关。out[0]=true ⇔ layout 含显式 dswap 设置。
     */
    static boolean dswapOn(Context ctx, boolean[] isExplicit) {
        // The raw layout, which may be null, goes to SwapGate.explicit. The final answer comes
        // from SwapGate.on, using that value and the expiry-aware mode.
        Boolean explicit = SwapGate.explicit(rawLayout(ctx));
        // The caller may pass null or an empty array to skip the out flag.
        if (isExplicit != null && isExplicit.length > 0) isExplicit[0] = explicit != null;
        return SwapGate.on(explicit, mode(ctx));
    }

    // ===== 重建注入闸门 =====

    private static final String PREFS_INJECT = "xiaobu_unlocker_inject";
    private static final String K_INJECT_SIG = "sig";
    private static final String K_INJECT_COUNT = "inject_count";
    private static final String K_INJECT_AT = "last_injected_at";

    /** getlist 注入闸门决策一站式：读 feature/签/状态 → 决策 → 注入时持久化本签状态。 */
    static InjectGate.Decision decideInject(Context ctx, String collectionList) {
        // Injection is on by default with a limit of 3, unless "features" overrides either value.
        boolean featureOn = feature(ctx, InjectGate.FEATURE, true);
        int max = featureInt(ctx, InjectGate.FEATURE_MAX, InjectGate.LIMIT);
        // The signature is built from the expiry-aware mode, so a mode change or an expiring mark
        // gives a new signature for the same list.
        String sig = InjectGate.signature(mode(ctx), collectionList);
        SharedPreferences sp = injectPrefs(ctx);
        InjectGate.State prev = InjectGate.parse(sp.getString(K_INJECT_SIG, null),
                sp.getInt(K_INJECT_COUNT, 0), sp.getLong(K_INJECT_AT, 0L));
        InjectGate.Decision d = InjectGate.next(prev, sig, featureOn, max, System.currentTimeMillis());
        // 只在注入时写盘。
        if (d.inject) {
            try {
                sp.edit()
                  .putString(K_INJECT_SIG, d.state.sig)
                  .putInt(K_INJECT_COUNT, d.state.count)
                  .putLong(K_INJECT_AT, d.state.lastAt)
                  .apply();
            } catch (Throwable ignored) {}
        }
        return d;
    }

    private static SharedPreferences injectPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_INJECT, Context.MODE_PRIVATE);
    }

    // ===== 抖动重建闸门 =====

    private static final String PREFS_PERTURB = "xiaobu_unlocker_perturb";
    private static final String K_PERTURB_SIG = "sig";
    private static final String K_PERTURB_UNTIL = "until";
    private static final String K_PERTURB_ARMED = "armed_at";
    private static final String K_PERTURB_COUNT = "count";
    private static final String K_PERTURB_SINCE = "since";

    /** 读抖动状态；出错返回空状态。 */
    static PerturbGate.State perturbState(Context ctx) {
        // Any read error, such as a stored value of another type, gives the empty state rather
        // than an exception.
        try {
            SharedPreferences sp = perturbPrefs(ctx);
            return PerturbGate.parse(sp.getString(K_PERTURB_SIG, null),
                    sp.getLong(K_PERTURB_UNTIL, 0L), sp.getLong(K_PERTURB_ARMED, 0L),
                    sp.getInt(K_PERTURB_COUNT, 0), sp.getLong(K_PERTURB_SINCE, 0L));
        } catch (Throwable t) {
            return PerturbGate.State.EMPTY;
        }
    }

    static void savePerturbState(Context ctx, PerturbGate.State state) {
        if (state == null) return;
        try {
            perturbPrefs(ctx).edit()
                  .putString(K_PERTURB_SIG, state.sig)
                  .putLong(K_PERTURB_UNTIL, state.until)
                  .putLong(K_PERTURB_ARMED, state.armedAt)
                  .putInt(K_PERTURB_COUNT, state.count)
                  .putLong(K_PERTURB_SINCE, state.since)
                  .apply();
        } catch (Throwable ignored) {}
    }

    /** 抖动开窗决策；开窗时持久化新状态。 */
    static PerturbGate.Decision startPerturb(Context ctx, String raw) {
        // Unlike injection, perturbation is off unless the layout's "features" enables it.
        boolean featureOn = feature(ctx, PerturbGate.FEATURE, false);
        PerturbGate.Decision d = PerturbGate.start(perturbState(ctx), PerturbGate.signature(raw),
                featureOn, System.currentTimeMillis());
        // State is saved only when a window is armed, so skips never use up quota.
        if (d.serveNative) savePerturbState(ctx, d.state);
        return d;
    }

    private static SharedPreferences perturbPrefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS_PERTURB, Context.MODE_PRIVATE);
    }

    // ===== 列读取 =====

    /** 读 tab_<tab> 的左右列；无布局或无此 tab 返回 null。 */
    static Column[] columnsFor(Context ctx, int tab) {
        try {
            // Returns a two-element array when the tab exists; an entry is null when its column is
            // missing or has no serviceId.
            String raw = rawLayout(ctx);
            if (TextUtils.isEmpty(raw)) return null;
            JSONObject tabObj = new JSONObject(raw).optJSONObject("tab_" + tab);
            if (tabObj == null) return null;
            return new Column[]{Column.fromJson(tabObj.optJSONObject("col_0")),
                    Column.fromJson(tabObj.optJSONObject("col_1"))};
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Any failure of the call, including an authority that cannot be resolved, becomes null, which
     * sends rawLayout to the local preferences.
     */
    private static Bundle callProvider(Context ctx) {
        try {
            return ctx.getContentResolver().call(
                    Uri.parse("content://" + LayoutProvider.AUTHORITY),
                    LayoutProvider.METHOD_GET, null, null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static SharedPreferences localPrefs(Context ctx) {
        // This local file holds the "layout_json" and "enabled" entries that rawLayout reads as
        // its fallback.
        return ctx.getApplicationContext()
                .getSharedPreferences(LayoutProvider.PREFS, Context.MODE_PRIVATE);
    }

    /**
     * One column of a tab, as stored under col_0 or col_1; type -1 and size 1 are the values used
     * when those fields are missing.
     */
    static final class Column {
        String serviceId = "";
        int type = -1;
        int size = 1;
        String name = "";

        boolean isSet() {
            // A column counts as set only when its serviceId is non-empty.
            return !TextUtils.isEmpty(serviceId);
        }

        JSONObject toJson() {
            JSONObject o = new JSONObject();
            try {
                o.put("serviceId", serviceId);
                o.put("type", type);
                o.put("size", size);
                o.put("name", name);
            } catch (Throwable ignored) {}
            // If a put fails, the partly filled object is returned rather than an exception.
            return o;
        }

        /** 解析列；serviceId 为空视为未设置，返回 null。 */
        static Column fromJson(JSONObject o) {
            if (o == null) return null;
            Column c = new Column();
            c.serviceId = o.optString("serviceId", "");
            c.type = o.optInt("type", -1);
            c.size = o.optInt("size", 1);
            c.name = o.optString("name", "");
            // Unset columns become null, so callers only need a null check.
            return c.isSet() ? c : null;
        }

        @Override
        public String toString() {
            // Example output: "svc/2/1/Name".
            return serviceId + "/" + type + "/" + size + "/" + name;
        }
    }

}
