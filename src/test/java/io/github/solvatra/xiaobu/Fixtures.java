package io.github.solvatra.xiaobu;

import android.content.ContentResolver;

import com.oplus.pantanal.ums.HostSession;
import com.oplus.pantanal.ums.UmsHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/** What the tests share: the demo input, a booted host with a layout set first, diag.log. */
final class Fixtures {
    static final String LEFT = "536878193";
    static final String RIGHT = "536878390";

    private Fixtures() {}

    static Properties demo() throws Exception {
        return HostSession.input("start/demo.properties");
    }

    /** Sets a custom layout with LEFT and RIGHT through the provider, then loads the module into the host. */
    static UmsHost bootCustom(ContentResolver cr) throws Exception {
        HostSession.call(cr, "setColumns", "tab", "tab_0", "l_serviceId", LEFT, "r_serviceId", RIGHT,
                "mode", "custom");
        return HostSession.boot(demo());
    }

    /** Waits up to 6 s for diag.log of host to hold text. */
    static boolean diagHas(File dir, String text) throws Exception {
        File f = new File(dir, "diag.log");
        for (int i = 0; i < 60; i++) {
            if (f.exists() && new String(Files.readAllBytes(f.toPath()), "UTF-8").contains(text)) return true;
            Thread.sleep(100);
        }
        return false;
    }
}
