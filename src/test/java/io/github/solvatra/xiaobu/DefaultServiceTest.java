package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oplus.pantanal.ums.UmsHost;
import android.widget.FrameLayout;

import com.oplus.ums.groupcard.defaultservice.activity.EditDefaultCardFragment;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceEntity;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceListEntity;

import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultServiceTest {

    @Test
    public void customTabIsAddedOnceWithTheLayoutsCards() throws Exception {
        UmsHost host = Fixtures.bootCustom(RuntimeEnvironment.getApplication().getContentResolver());
        host.model.getDefaultServiceList();
        List<DefaultServiceEntity> tabs = host.model.getDefaultServiceList(); // a second read adds no second tab
        assertEquals(3, tabs.size());
        DefaultServiceEntity custom = tabs.get(2);
        assertTrue(custom.getComposeName().startsWith("系统工具+"));
        assertEquals(Fixtures.LEFT, custom.getComposeServices().get(0).getServiceId());
        assertEquals(Fixtures.RIGHT, custom.getComposeServices().get(1).getServiceId());
        assertEquals(2, host.model.findTabIndex("536870911"));

        // Another stored pair reaches the preview on the editor's open; the beans the custom tab
        // shares with the other tabs keep their cards.
        LayoutStore.setColumns(host.app, "tab_0", "536870911", 7, 1, "", "536878567", 100461, 1, "", "custom");
        new EditDefaultCardFragment(host.app, host.model).initView(new FrameLayout(host.app));
        assertEquals("536870911", custom.getComposeServices().get(0).getServiceId());
        assertEquals(Fixtures.LEFT, tabs.get(1).getComposeServices().get(0).getServiceId());
        assertEquals(Fixtures.LEFT, tabs.get(0).getOptionalServices().get(2).getServiceId());

        // An unmodifiable tab list: the call hands back the owner's new list with the custom tab.
        DefaultServiceListEntity fixed = new DefaultServiceListEntity(Collections.unmodifiableList(tabs.subList(0, 2)));
        assertEquals(3, fixed.getDefaultServiceList().size());
        assertEquals(2, DefaultServiceHook.customTabPos);
    }
}
