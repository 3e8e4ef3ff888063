/*
 * Drives the card editor in a booted host and checks where a picked pair is kept: LEFT in the
 * secure setting's serviceId and in tab_0's col_0 of the provider's layout, RIGHT in col_1 and in
 * the last_right_bean extra. The first step checks that an early save keeps the mode set through
 * setMode.
 */
package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.widget.FrameLayout;

import com.oplus.pantanal.ums.HostSession;
import com.oplus.pantanal.ums.UmsHost;
import com.oplus.ums.groupcard.defaultservice.activity.EditDefaultCardFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void pickedPairIsSavedToSettingsLayoutAndExtras() throws Exception {
        UmsHost host = HostSession.boot(Fixtures.demo());
        ContentResolver cr = host.app.getContentResolver();
        // A save before any page is reported leaves the mode as it is.
        HostSession.call(cr, "setMode", "mode", "custom");
        EditDefaultCardFragment early = new EditDefaultCardFragment(host.app, host.model);
        early.initView(new FrameLayout(host.app));
        // The early fragment is driven through o with menu item id 1 before HostSession.edit runs;
        // the mode read back from getLayout must still be custom.
        EditDefaultCardFragment.o(early, new RoboMenuItem(1));
        assertEquals("custom", new JSONObject(HostSession.call(cr, "getLayout").getString("layout")).getString("mode"));

        HostSession.edit(host, Fixtures.LEFT, Fixtures.RIGHT);
        // the picks land in the custom tab only, not in tab 0's preview cards it started from
        assertEquals("536870911", host.model.getDefaultServiceList().get(0).getComposeServices().get(0).getServiceId());
        assertEquals(Fixtures.LEFT, new JSONObject(HostSession.secure(cr)).getString("serviceId"));
        JSONObject layout = new JSONObject(HostSession.call(cr, "getLayout").getString("layout"));
        JSONObject tab = layout.getJSONObject("tab_0");
        assertEquals(Fixtures.LEFT, tab.getJSONObject("col_0").getString("serviceId"));
        assertEquals(Fixtures.RIGHT, tab.getJSONObject("col_1").getString("serviceId"));
        assertTrue(HostSession.call(cr, "getExtra", "key", "last_right_bean").getString("value")
                .contains(Fixtures.RIGHT));
        // Round trip through the extra: EditorHook reloads the persisted right bean and its sid
        // must be RIGHT; String.valueOf lets a non-String sid compare.
        assertEquals(Fixtures.RIGHT, String.valueOf(DefaultServiceHook.sidOf(EditorHook.loadPersistedRightBean())));
    }
}
