package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;

import com.oplus.pantanal.ums.HostSession;
import com.oplus.pantanal.ums.UmsHost;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    @Test
    public void pickedPairIsSavedToSettingsLayoutAndExtras() throws Exception {
        UmsHost host = HostSession.boot(Jobs.demo());
        ContentResolver cr = host.app.getContentResolver();
        HostSession.edit(host, Jobs.LEFT, Jobs.RIGHT);
        assertEquals(Jobs.LEFT, new JSONObject(HostSession.secure(cr)).getString("serviceId"));
        JSONObject layout = new JSONObject(HostSession.call(cr, "getLayout").getString("layout"));
        JSONObject tab = layout.getJSONObject("tab_0");
        assertEquals(Jobs.LEFT, tab.getJSONObject("col_0").getString("serviceId"));
        assertEquals(Jobs.RIGHT, tab.getJSONObject("col_1").getString("serviceId"));
        assertTrue(HostSession.call(cr, "getExtra", "key", "last_right_bean").getString("value")
                .contains(Jobs.RIGHT));
        assertEquals(Jobs.RIGHT, String.valueOf(DefaultServiceHook.sidOf(EditorHook.loadPersistedRightBean())));
    }
}
