/*
 * Checks the diagnostic log in a booted host: a line reaches diag.log in the files dir, pushLog
 * calls through the provider roll it to diag.log.1 once it passes 512 KiB, and clearLog removes
 * both files. The last part checks that a repeated line is collapsed into a count line.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.oplus.pantanal.ums.HostSession;
import com.oplus.pantanal.ums.UmsHost;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DiagTest {

    @Test
    public void linesReachDiagLogWhichRollsPast512KiBAndClears() throws Exception {
        UmsHost host = HostSession.boot(Fixtures.demo());
        // The sleep further down waits until 12 s after this moment.
        long booted = System.currentTimeMillis();
        ContentResolver cr = host.app.getContentResolver();
        File dir = host.app.getFilesDir();
        Diag.always("test", "line one");
        Diag.flush();
        assertTrue(Fixtures.diagHas(dir, "test: line one"));
        char[] big = new char[300 * 1024];
        Arrays.fill(big, 'x');
        // One 300 KiB push stays under 512 KiB, so nothing rolls; the second brings the total to
        // 600 KiB, which rolls the file and leaves diag.log below the limit.
        HostSession.call(cr, "pushLog", "log", new String(big));
        assertFalse(new File(dir, "diag.log.1").exists());
        HostSession.call(cr, "pushLog", "log", new String(big));
        assertTrue(new File(dir, "diag.log.1").exists());
        assertTrue(new File(dir, "diag.log").length() < 512 * 1024);
        HostSession.call(cr, "clearLog");
        assertFalse(new File(dir, "diag.log").exists() || new File(dir, "diag.log.1").exists());

        // Past the boot's last decision kick, whose line would ship the others: a repeat a few ms
        // later is collapsed, and a line logged in the gap after a push still goes out.
        Thread.sleep(Math.max(0, booted + 12000 - System.currentTimeMillis()));
        Diag.log("test", "twice");
        Thread.sleep(5);
        Diag.log("test", "twice");
        // The flush writes out the pending repeat count; the line logged after it must then reach
        // the file without another flush, within diagHas's 6 s of polling.
        Diag.flush();
        Diag.log("test", "in the gap");
        assertTrue(Fixtures.diagHas(dir, "test: in the gap"));
        assertTrue(Fixtures.diagHas(dir, "(previous line repeated 1 more times)"));
    }
}
