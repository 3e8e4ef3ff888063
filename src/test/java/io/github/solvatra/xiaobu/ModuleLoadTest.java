/*
 * Boots the host with the demo input and checks the XiaoBuUnlocker log: the module loaded, a load
 * into another process was ignored as out of scope, the editor save hooks went in with n=1, and no
 * line mentions a failure. It also checks that AppContext captured the host's Application,
 * diag.log got the init line with version 1.0, and the provider's prefs list the host process.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.oplus.pantanal.ums.HostSession;
import com.oplus.pantanal.ums.UmsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ModuleLoadTest {

    @Test
    public void loadsIntoUmsOnlyInstallsEveryHookAndSaysHello() throws Exception {
        UmsHost host = HostSession.boot(Fixtures.demo());
        StringBuilder log = new StringBuilder();
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("XiaoBuUnlocker")) log.append(l.msg).append('\n');
        // indexOf above 0 needs the text present and not at the very start of the joined log.
        assertTrue(log.toString(), log.indexOf("loaded into com.android.systemui") > 0
                && log.indexOf("(out of scope, ignored)") > 0);
        assertTrue(log.indexOf("editor save hooks installed n=1") > 0);
        // Lower-casing first catches fail in any letter case.
        assertFalse(log.toString(), log.toString().toLowerCase().contains("fail"));
        assertTrue(AppContext.get() == host.app);
        assertTrue(Fixtures.diagHas(host.app.getFilesDir(), "init: v1.0 in com.oplus.pantanal.ums"));
        assertTrue(host.app.getSharedPreferences(LayoutProvider.PREFS, 0)
                .getString(LayoutProvider.PREF_PROCESSES, "").contains("com.oplus.pantanal.ums"));
    }
}
