/*
 * Boots the custom fixture on the Robolectric application's ContentResolver and reads the
 * scene-decision sceneservices rows. It checks that the first row has Fixtures.LEFT in column 0
 * and 0 in column 6, and that the second has Fixtures.RIGHT and 1. It then checks that at least
 * one notified URI passes NotifyPlan.has.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class SceneRewriteTest {

    @Test
    public void stockAndHomeRowsBecomeLeftAndRightInOrder() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Fixtures.bootCustom(cr);
        try (Cursor c = cr.query(Uri.parse("content://com.oplus.pantanal.ums.scenedecision/sceneservices"),
                null, null, null, null)) {
            assertTrue(c.moveToNext());
            assertEquals(Fixtures.LEFT, c.getString(0));
            assertEquals(0, c.getInt(6));
            assertEquals("guaranteed", c.getString(7));
            // Kept to compare the two rows: the first row's column 8 must be strictly greater than
            // the second row's.
            long leftTs = c.getLong(8);
            assertTrue(c.moveToNext());
            assertEquals(Fixtures.RIGHT, c.getString(0));
            assertEquals("210000000", c.getString(2));
            assertEquals(1, c.getInt(6));
            assertTrue(leftTs > c.getLong(8));
        }
        // ORed over every notified URI, so one match is enough; if nothing was notified, this
        // stays false and the test fails.
        boolean notified = false;
        for (ShadowContentResolver.NotifiedUri n : shadowOf(cr).getNotifiedUris()) {
            notified |= NotifyPlan.has(n.uri.toString());
        }
        assertTrue(notified);
    }
}
