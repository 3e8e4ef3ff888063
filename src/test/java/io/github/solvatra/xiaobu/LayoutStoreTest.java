/*
 * Checks how LayoutStore reads the mode: from the provider through a cache, from the module's
 * local prefs when the provider refuses the caller, and as native while a round-trip mark is
 * fresh. invalidate drops the cache, so each test and each local() write starts from a fresh read.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import com.oplus.pantanal.ums.HostSession;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class LayoutStoreTest {
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The cache outlives a single test, so without this a mode cached earlier would leak in.
        LayoutStore.invalidate();
    }

    private void local(String layout) {
        ctx.getSharedPreferences("xiaobu_unlocker", Context.MODE_PRIVATE).edit()
                .putString("layout_json", layout).commit();
        LayoutStore.invalidate();
    }

    @Test
    public void readsTheProviderThroughACacheThenFallsBackToLocalPrefs() {
        HostSession.call(ctx.getContentResolver(), "setMode", "mode", "custom");
        assertEquals("custom", LayoutStore.mode(ctx));
        HostSession.call(ctx.getContentResolver(), "setMode", "mode", "native");
        // The provider now holds native, but the cached custom comes back until invalidate.
        assertEquals("custom", LayoutStore.mode(ctx));
        LayoutStore.invalidate();
        assertEquals("native", LayoutStore.mode(ctx));
        // With a foreign uid the provider refuses, so the reads below come from the local prefs.
        ShadowBinder.setCallingUid(12345);
        local("{\"mode\":\"custom_local\"}");
        assertEquals("custom_local", LayoutStore.mode(ctx));
        assertTrue(LayoutStore.isCustomMode(LayoutStore.mode(ctx)));
        // A layout with no mode but a tab column reads as custom, and an empty layout reads as
        // native.
        local("{\"tab_0\":{\"col_1\":{}}}");
        assertEquals("custom", LayoutStore.mode(ctx));
        local("{}");
        assertEquals("native", LayoutStore.mode(ctx));
    }

    @Test
    public void roundTripHoldsNativeUntilItExpiresOrEnds() {
        // While the fresh mark holds, mode() reads native and roundTripAt reports a time above 0.
        assertTrue(LayoutStore.beginRoundTripMark(ctx));
        assertEquals("native", LayoutStore.mode(ctx));
        assertTrue(LayoutStore.roundTripAt(ctx) > 0);
        Bundle b = new Bundle();
        // Backdating roundtrip_at by 10 s expires the mark: mode() reads custom again while
        // storedMode still reports native. Ending the mark zeroes roundtrip_at and the stored mode
        // goes back to custom.
        b.putLong("roundtrip_at", System.currentTimeMillis() - 10_000L);
        ctx.getContentResolver().call(HostSession.LAYOUT, "setMode", null, b);
        LayoutStore.invalidate();
        assertEquals("custom", LayoutStore.mode(ctx));
        assertEquals("native", LayoutStore.storedMode(ctx));
        assertTrue(LayoutStore.endRoundTripMark(ctx));
        assertEquals(0L, LayoutStore.roundTripAt(ctx));
        assertEquals("custom", LayoutStore.storedMode(ctx));
    }
}
