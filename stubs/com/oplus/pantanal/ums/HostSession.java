/*
 * The start (mvn test -Dtest=HostSession -Dums.input=FILE), run under Robolectric as the Android host: the framework stand-in loads the module
 * into the UMS stand-in, then it does what the user and the launcher do and prints what each step
 * returns.
 */
package com.oplus.pantanal.ums;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.oplus.ums.common.utils.AppSettingUtilsKt;
import com.oplus.ums.groupcard.defaultservice.activity.EditDefaultCardFragment;
import com.oplus.ums.groupcard.defaultservice.activity.b;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceEntity;
import com.oplus.ums.groupcard.defaultservice.bean.ServiceBean;

import io.github.libxposed.api.XposedLoader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class HostSession {
    public static final Uri LAYOUT = Uri.parse("content://io.github.solvatra.xiaobu.layout");
    static final Uri SCENES = Uri.parse("content://com.oplus.pantanal.ums.scenedecision/sceneservices");
    static final Uri DECISIONS = Uri.parse("content://com.oplus.pantanal.ums.decision/services");

    /** Loads the module into a started UMS stand-in built from input. */
    public static UmsHost boot(Properties input) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ClassLoader cl = HostSession.class.getClassLoader();
        XposedLoader loader = new XposedLoader(cl, UmsHost.PACKAGE);
        loader.packageLoaded(UmsHost.PACKAGE, cl);
        loader.packageLoaded("com.android.systemui", cl);
        UmsHost host = new UmsHost(app, input);
        host.start();
        return host;
    }

    public static Bundle call(ContentResolver cr, String method, String... kv) {
        Bundle b = new Bundle();
        for (int i = 0; i + 1 < kv.length; i += 2) b.putString(kv[i], kv[i + 1]);
        return cr.call(LAYOUT, method, null, b);
    }

    /** Opens the editor on the custom tab, picks left and right through the badges and grid, saves. */
    public static EditDefaultCardFragment edit(UmsHost host, String left, String right) {
        EditDefaultCardFragment frag = new EditDefaultCardFragment(host.app, host.model);
        frag.initView(new FrameLayout(host.app));
        List<DefaultServiceEntity> tabs = host.model.getDefaultServiceList();
        frag.pager.onPageSelected(tabs.size() - 1);
        pick(frag, host, frag.H().holder().f, left);
        pick(frag, host, frag.H().holder().g, right);
        EditDefaultCardFragment.o(frag, new RoboMenuItem(1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return frag;
    }

    private static void pick(EditDefaultCardFragment frag, UmsHost host, ViewGroup column, String sid) {
        for (int i = 0; i < column.getChildCount(); i++) {
            View v = column.getChildAt(i);
            if (v instanceof TextView && v.hasOnClickListeners()) v.performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        List<ServiceBean> shown = frag.pool().shown();
        for (int i = 0; i < shown.size(); i++) {
            if (shown.get(i).getServiceId().equals(sid)) new b(frag, i).onClick(null);
        }
    }

    public static String secure(ContentResolver cr) {
        try (Cursor c = cr.query(AppSettingUtilsKt.SECURE, null, "name=?",
                new String[] {"group_card_user_selected_config"}, null)) {
            return c != null && c.moveToFirst() ? c.getString(1) : null;
        }
    }

    public static String scenes(ContentResolver cr, Uri uri) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = cr.query(uri, null, null, null, null)) {
            while (c.moveToNext()) {
                sb.append("  ").append(c.getString(0)).append(' ').append(c.getString(1))
                        .append(" scene=").append(c.getString(2)).append(" col=").append(c.getString(6))
                        .append(" policy=").append(c.getString(7)).append(" ts=").append(c.getString(8)).append('\n');
            }
        }
        return sb.toString();
    }

    public static Properties input(String path) throws Exception {
        Properties in = new Properties();
        try (InputStreamReader r = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8)) {
            in.load(r);
        }
        return in;
    }

    @Test
    public void run() throws Exception {
        Properties in = input(System.getProperty("ums.input", "start/demo.properties"));
        UmsHost host = boot(in);
        ContentResolver cr = host.app.getContentResolver();
        Thread.sleep(1500);
        System.out.println("== module load (framework log)");
        List<ShadowLog.LogItem> loadLog = ShadowLog.getLogsForTag("XiaoBuUnlocker");
        int shown = loadLog.size();
        for (ShadowLog.LogItem l : loadLog) System.out.println("  " + l.msg);

        System.out.println("  provider's seen_processes (hello) = "
                + host.app.getSharedPreferences("xiaobu_unlocker", 0).getString("seen_processes", null));
        System.out.println("== layout provider");
        System.out.println("  setMode(" + in.getProperty("mode") + ") -> "
                + call(cr, "setMode", "mode", in.getProperty("mode")).getBoolean("ok"));
        System.out.println("  setColumns -> " + call(cr, "setColumns", "tab", "tab_0",
                "l_serviceId", in.getProperty("left"), "r_serviceId", in.getProperty("right")).getBoolean("ok"));
        System.out.println("  getLayout -> " + call(cr, "getLayout").getString("layout"));

        System.out.println("== default service list");
        for (DefaultServiceEntity t : host.model.getDefaultServiceList()) {
            System.out.println("  tab " + t.getIndex() + " " + t.getComposeName() + " " + t.getComposeServices());
        }

        System.out.println("== card editor: pick L=" + in.getProperty("left") + " R=" + in.getProperty("right") + ", save");
        edit(host, in.getProperty("left"), in.getProperty("right"));
        System.out.println("  secure group_card_user_selected_config = " + secure(cr));
        System.out.println("  layout -> " + call(cr, "getLayout").getString("layout"));
        System.out.println("  extra last_right_bean = " + call(cr, "getExtra", "key", "last_right_bean").getString("value"));

        System.out.println("== scene decision query " + SCENES);
        System.out.print(scenes(cr, SCENES));
        System.out.println("  decision query " + DECISIONS);
        System.out.print(scenes(cr, DECISIONS));

        Thread.sleep(3300);
        System.out.println("  scene query again, 3 s on (the save's round trip ends on it)");
        System.out.print(scenes(cr, SCENES));

        System.out.println("== mistakes");
        System.out.println("  setMode(weird) -> " + call(cr, "setMode", "mode", "weird").getBoolean("ok")
                + " " + call(cr, "getLayout").getString("layout") + ", scenes once the module's 3 s layout cache has passed:");
        Thread.sleep(3100);
        System.out.print(scenes(cr, SCENES));
        System.out.println("  setColumns with an empty left card -> " + call(cr, "setColumns", "tab", "tab_0",
                "l_serviceId", "", "r_serviceId", in.getProperty("left")).getBoolean("ok")
                + " layout " + call(cr, "getLayout").getString("layout"));

        Thread.sleep(2500);
        System.out.println("== framework log, continued");
        List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("XiaoBuUnlocker");
        for (ShadowLog.LogItem l : log.subList(shown, log.size())) System.out.println("  " + l.msg);
        System.out.println("== diag.log (end)");
        List<String> lines = Files.readAllLines(new File(host.app.getFilesDir(), "diag.log").toPath());
        for (String l : lines.subList(Math.max(0, 0), lines.size())) System.out.println("  " + l);
    }
}
