/*
 * Calls the module's layout provider through the content resolver at the authority the manifest
 * registers: setColumns followed by getLayout returns the stored mode and columns, an unknown
 * method answers with no ok key, and a caller with a foreign uid is refused.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class LayoutProviderTest {

    private static final Uri URI = Uri.parse("content://io.github.solvatra.xiaobu.layout");

    @Test
    public void setColumnsThenGetLayoutThroughManifestProvider() throws Exception {
        ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
        Bundle b = new Bundle();
        b.putString("tab", "custom");
        b.putString("l_serviceId", "536878567");
        b.putString("r_serviceId", "536870911");
        b.putString("mode", "custom");
        // The tab argument "custom" becomes the key in the layout root that holds col_0 and col_1.
        assertTrue(cr.call(URI, "setColumns", null, b).getBoolean("ok"));
        JSONObject root = new JSONObject(cr.call(URI, "getLayout", null, null).getString("layout"));
        assertEquals("custom", root.getString("mode"));
        assertEquals("536870911", root.getJSONObject("custom").getJSONObject("col_1").getString("serviceId"));
        // The layout also carries a features object with custom_tab, though this call never set
        // one.
        assertTrue(root.getJSONObject("features").has("custom_tab"));
        // An unknown method answers with a bundle that has no ok key at all, rather than ok false.
        assertFalse(cr.call(URI, "nope", null, null).containsKey("ok"));
    }

    @Test
    public void otherCallersAreRefused() {
        // The faked uid makes the provider see another app. Because the default passed to
        // getBoolean is true, the call passes only when ok is present and false.
        ShadowBinder.setCallingUid(12345);
        Bundle b = new Bundle();
        b.putString("mode", "native");
        Bundle out = RuntimeEnvironment.getApplication().getContentResolver().call(URI, "setMode", null, b);
        assertFalse(out.getBoolean("ok", true));
        assertFalse(out.containsKey("layout"));
    }
}
