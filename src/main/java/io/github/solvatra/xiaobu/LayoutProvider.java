/*
 * Exposes a content provider whose call() entry point reads and edits a JSON layout tree kept as
 * one string in SharedPreferences. It also receives log batches, free-form key/value extras and
 * process check-ins. Each call first checks the calling uid, then dispatches on the method name.
 * Layout edits run readRoot, then the change, then writeRoot, all while holding LAYOUT_LOCK.
 * writeRoot runs LayoutSeed before a synchronous commit, and readSeeded does the same seeding on
 * reads and at startup. Log methods forward to Diag's file helpers, while extras and process
 * reports are saved with asynchronous apply() outside the lock.
 */
package io.github.solvatra.xiaobu;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Layout storage: holds the layout JSON in SharedPreferences and serves it to hooked processes
 * through {@link #call}.
 *
 * <p>Also serves the log pipeline (pushLog / clearLog, appended to diag.log), free-form extras,
 * and the per-process report (hello).
 */
public final class LayoutProvider extends ContentProvider {

    /**
     * Callers build the provider's content URI from this authority.
     */
    public static final String AUTHORITY =
            "io.github.solvatra.xiaobu.layout";

    /** Serializes every layout read-modify-write (call paths run on concurrent binder threads). */
    private static final Object LAYOUT_LOCK = new Object();

    /**
     * Method names matched by call(). An unmatched name falls through and returns an empty bundle.
     */
    public static final String METHOD_GET = "getLayout";
    public static final String METHOD_HELLO = "hello";
    public static final String METHOD_SET_COLUMN = "setColumn";
    public static final String METHOD_SET_COLUMNS = "setColumns";
    public static final String METHOD_SET_MODE = "setMode";
    public static final String METHOD_PUSH_LOG = "pushLog";
    public static final String METHOD_CLEAR_LOG = "clearLog";
    public static final String METHOD_GET_EXTRA = "getExtra";
    public static final String METHOD_PUT_EXTRA = "putExtra";

    /**
     * Bundle keys shared with callers: KEY_LOG carries a log batch, and KEY_PROCESS and
     * KEY_VERSION make up a hello report.
     */
    public static final String KEY_LAYOUT = "layout";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_LOG = "log";
    public static final String KEY_PROCESS = "process";
    public static final String KEY_VERSION = "version";

    /**
     * SharedPreferences file name and the keys of the layout string, the enabled flag and the
     * process map.
     */
    static final String PREFS = "xiaobu_unlocker";
    static final String PREF_LAYOUT = "layout_json";
    static final String PREF_ENABLED = "enabled";
    static final String PREF_PROCESSES = "seen_processes";

    /** Cached uid of "com.oplus.pantanal.ums". -2 = unresolved, -1 = lookup failed;
     *  re-resolved after 60 s. */
    private static volatile int sUmsUid = -2;
    /**
     * Wall-clock time of the last package uid lookup, used for the 60 s refresh.
     */
    private static volatile long sUmsUidAt;

    /**
     * Calls from this app's own uid, uid 0 or uid 1000 pass at once. Other callers must match the
     * cached uid of one fixed package, looked up again when it is unresolved or older than 60 s. A
     * failed lookup caches -1, which never matches, so for example a failure at time T denies such
     * callers until T+60000 without a new lookup.
     */
    private boolean callerAllowed(Context ctx) {
        int uid = Binder.getCallingUid();
        if (uid == android.os.Process.myUid() || uid == 0 || uid == 1000) return true;
        long now = System.currentTimeMillis();
        if (sUmsUid == -2 || now - sUmsUidAt > 60000) {
            try {
                sUmsUid = ctx.getPackageManager().getPackageUid("com.oplus.pantanal.ums", 0);
            } catch (Throwable ignored) {
                sUmsUid = -1;
            }
            sUmsUidAt = now;
        }
        return sUmsUid > 0 && uid == sUmsUid;
    }

    @Override public boolean onCreate() {
        Context ctx = getContext();
        if (ctx != null) {
            try {
                // Seeding at startup persists the default gates once, so later reads usually find
                // them already stored.
                synchronized (LAYOUT_LOCK) { readSeeded(ctx); }
            } catch (Throwable ignored) {
                // Never let provider startup work fail on a storage hiccup.
            }
        }
        // Returns true even if seeding failed, so the provider still starts.
        return true;
    }

    @Override public Bundle call(String method, String arg, Bundle extras) {
        // Unknown methods and a missing context both get this empty bundle.
        Bundle out = new Bundle();
        Context ctx = getContext();
        if (ctx == null) return out;
        // Only denied calls and the layout setters set "ok". getLayout, the extras, log and hello
        // calls return without it.
        if (!callerAllowed(ctx)) {
            // Report failure rather than silently discarding the call.
            out.putBoolean("ok", false);
            return out;
        }
        if (METHOD_GET.equals(method)) {
            // Under the writer's lock, so a read never sees a half-done save.
            synchronized (LAYOUT_LOCK) {
                // The layout may be null when nothing is stored yet, and enabled defaults to true.
                // readSeeded may also write the seeded tree here.
                out.putString(KEY_LAYOUT, readSeeded(ctx));
                out.putBoolean(KEY_ENABLED, prefs(ctx).getBoolean(PREF_ENABLED, true));
            }
        } else if (METHOD_SET_COLUMN.equals(method)) {
            out.putBoolean("ok", setColumn(ctx, extras));
        } else if (METHOD_SET_COLUMNS.equals(method)) {
            out.putBoolean("ok", setColumns(ctx, extras));
        } else if (METHOD_SET_MODE.equals(method)) {
            // An empty mode leaves the stored one; roundtrip_at 0 clears, > 0 stamps.
            boolean ok = false;
            // A missing roundtrip_at reads as -1, so neither branch below touches it.
            if (extras != null) try {
                String mode = extras.getString("mode");
                long rt = extras.getLong(LayoutStore.KEY_ROUNDTRIP_AT, -1L);
                synchronized (LAYOUT_LOCK) {
                    JSONObject root = readRoot(ctx);
                    if (!TextUtils.isEmpty(mode)) root.put("mode", mode);
                    // A value of 0 removes the stamp, a positive value stores it, and any negative
                    // value leaves the stored one as it is.
                    if (rt == 0L) root.remove(LayoutStore.KEY_ROUNDTRIP_AT);
                    else if (rt > 0L) root.put(LayoutStore.KEY_ROUNDTRIP_AT, rt);
                    ok = writeRoot(ctx, root);
                }
            } catch (Throwable ignored) {
            }
            out.putBoolean("ok", ok);
        } else if (METHOD_PUT_EXTRA.equals(method)) {
            // Free-form values, stored under an "extra_" key prefix.
            if (extras != null) {
                String key = extras.getString("key");
                if (key != null && key.length() > 0) {
                    // A missing value stores null, which SharedPreferences treats as removing the
                    // key. apply() writes asynchronously and reports nothing back.
                    prefs(ctx).edit()
                            .putString("extra_" + key, extras.getString("value"))
                            .apply();
                }
            }
        } else if (METHOD_GET_EXTRA.equals(method)) {
            if (extras != null) {
                String key = extras.getString("key");
                if (key != null && key.length() > 0) {
                    // An unknown key returns a null value.
                    out.putString("value", prefs(ctx).getString("extra_" + key, null));
                }
            }
        } else if (METHOD_PUSH_LOG.equals(method)) {
            // The text comes from the extras bundle, or from arg when no bundle is sent. The whole
            // batch is appended in one write with a trailing newline.
            Diag.appendFile(ctx, extras != null ? extras.getString(KEY_LOG) : arg);
        } else if (METHOD_CLEAR_LOG.equals(method)) {
            Diag.clearFile(ctx);
        } else if (METHOD_HELLO.equals(method)) {
            // Check-ins are recorded without any reply field.
            noteProcess(ctx, extras);
        }
        return out;
    }

    /** Parse the stored layout tree (best-effort: garbage reads as empty). */
    private static JSONObject readRoot(Context ctx) {
        try {
            // A missing preference parses as "{}", and unparsable text also becomes an empty
            // object, so edits made after a failed parse start from an empty tree.
            return new JSONObject(prefs(ctx).getString(PREF_LAYOUT, "{}"));
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    /**
     * Read the stored layout; when {@link LayoutSeed} adds missing defaults, persist the seeded
     * tree and return it, otherwise return the stored string unchanged.
     */
    private static String readSeeded(Context ctx) {
        SharedPreferences prefs = prefs(ctx);
        // A null or empty store is returned as is, without seeding.
        String raw = prefs.getString(PREF_LAYOUT, null);
        if (TextUtils.isEmpty(raw)) return raw;
        try {
            JSONObject root = new JSONObject(raw);
            // When seeding adds nothing, the stored string is returned untouched and nothing is
            // written.
            if (!LayoutSeed.seed(root)) return raw;
            String seeded = root.toString();
            // commit() is synchronous. If it fails, the unseeded string is returned so callers see
            // what is actually stored.
            if (prefs.edit().putString(PREF_LAYOUT, seeded).commit()) {
                logSeed(ctx, "read");
                return seeded;
            }
            return raw;
        } catch (Throwable ignored) {
            return raw;
        }
    }

    /** Persist a mutated tree: seed defaults first, then commit synchronously. */
    private static boolean writeRoot(Context ctx, JSONObject root) {
        // Seeding runs before serialising so the saved tree carries the gates. The seed line is
        // logged only when the tree was both seeded and committed.
        boolean seeded = LayoutSeed.seed(root);
        boolean ok = prefs(ctx).edit().putString(PREF_LAYOUT, root.toString()).commit();
        if (ok && seeded) logSeed(ctx, "save");
        return ok;
    }

    private static void logSeed(Context ctx, String where) {
        try {
            // Uses the same time and pid format as Diag's stamp, so these lines match the pushed
            // ones in the file.
            Diag.appendFile(ctx, new SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
                    .format(new Date()) + " [" + android.os.Process.myPid()
                    + "] config: seed features (model,custom_tab) (" + where + ")");
        } catch (Throwable ignored) { }
    }

    /** Write one column's nested object into {@code project} (empty serviceId clears the slot). */
    private static void putColumn(JSONObject project, String col, String serviceId,
            int type, int size, String name) throws JSONException {
        // An empty serviceId removes the whole column object.
        if (TextUtils.isEmpty(serviceId)) {
            project.remove(col);
            return;
        }
        JSONObject column = new JSONObject();
        column.put("serviceId", serviceId);
        column.put("type", type);
        column.put("size", size);
        // A null name is stored as "", and type and size are taken as given.
        column.put("name", name != null ? name : "");
        project.put(col, column);
    }

    /** Store one column slot of {@code tab}; an empty serviceId clears it. */
    private static boolean setColumn(Context ctx, Bundle args) {
        if (args == null) return false;
        try {
            String tab = args.getString("tab");
            String col = args.getString("col");
            // A missing serviceId becomes "", which clears the column. Type defaults to -1 and
            // size to 1.
            String serviceId = args.getString("serviceId", "");
            if (TextUtils.isEmpty(tab) || TextUtils.isEmpty(col)) return false;
            synchronized (LAYOUT_LOCK) {
                JSONObject root = readRoot(ctx);
                // optJSONObject returns null for a missing key or a non-object value, so a
                // non-object entry under the tab is replaced by a new object.
                JSONObject project = root.optJSONObject(tab);
                if (project == null) {
                    project = new JSONObject();
                    root.put(tab, project);
                }
                putColumn(project, col, serviceId, args.getInt("type", -1),
                        args.getInt("size", 1), args.getString("name", ""));
                // The result is the commit outcome, and any exception along the way returns false.
                return writeRoot(ctx, root);
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Batch variant of {@link #setColumn}: both columns plus the layout mode in one write under
     * one lock. An empty l_/r_ serviceId leaves that slot unchanged.
     * Keys: tab, l_serviceId, l_type, l_size, l_name, r_serviceId, r_type, r_size, r_name, mode.
     */
    private static boolean setColumns(Context ctx, Bundle args) {
        if (args == null) return false;
        String tab = args.getString("tab");
        if (TextUtils.isEmpty(tab)) return false;
        try {
            synchronized (LAYOUT_LOCK) {
                JSONObject root = readRoot(ctx);
                JSONObject project = root.optJSONObject(tab);
                if (project == null) {
                    project = new JSONObject();
                    root.put(tab, project);
                }
                // The slots are fixed as col_0 for l_ and col_1 for r_. Unlike setColumn, an empty
                // serviceId skips the slot instead of clearing it.
                String l = args.getString("l_serviceId");
                if (!TextUtils.isEmpty(l)) {
                    putColumn(project, "col_0", l, args.getInt("l_type", -1),
                            args.getInt("l_size", 1), args.getString("l_name", ""));
                }
                String r = args.getString("r_serviceId");
                if (!TextUtils.isEmpty(r)) {
                    putColumn(project, "col_1", r, args.getInt("r_type", -1),
                            args.getInt("r_size", 1), args.getString("r_name", ""));
                }
                String mode = args.getString("mode");
                if (!TextUtils.isEmpty(mode)) root.put("mode", mode);
                // The tree is written even when nothing changed, which still runs seeding.
                return writeRoot(ctx, root);
            }
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Record that a hooked process reported in, with its version and the report time. */
    private static synchronized void noteProcess(Context ctx, Bundle args) {
        if (args == null) return;
        String process = args.getString(KEY_PROCESS);
        String version = args.getString(KEY_VERSION, "");
        if (TextUtils.isEmpty(process)) return;
        try {
            SharedPreferences prefs = prefs(ctx);
            JSONObject seen;
            try {
                // Stored as {"process": {"at": ms, "version": v}}. A repeat check-in from the same
                // process overwrites its entry.
                seen = new JSONObject(prefs.getString(PREF_PROCESSES, "{}"));
            } catch (Throwable ignored) {
                seen = new JSONObject();
            }
            JSONObject entry = new JSONObject();
            entry.put("at", System.currentTimeMillis());
            entry.put("version", version);
            seen.put(process, entry);
            prefs.edit().putString(PREF_PROCESSES, seen.toString()).apply();
        } catch (Throwable ignored) {
            // best-effort; never let bookkeeping break the host app
        }
    }

    /**
     * Only call() serves data. The standard provider operations are no-ops that return null or 0.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) { return null; }

    @Override public String getType(Uri uri) { return null; }

    @Override public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) { return 0; }

    /**
     * Always opens the application context's private preferences file, whichever context is passed
     * in.
     */
    static SharedPreferences prefs(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
