package io.github.solvatra.xiaobu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.oplus.pantanal.ums.UmsHost;
import com.oplus.ums.groupcard.defaultservice.bean.DefaultServiceEntity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DefaultServiceTest {

    @Test
    public void customTabIsAddedOnceWithTheLayoutsCards() throws Exception {
        UmsHost host = Jobs.bootCustom(RuntimeEnvironment.getApplication().getContentResolver());
        host.model.getDefaultServiceList();
        List<DefaultServiceEntity> tabs = host.model.getDefaultServiceList(); // a second read adds no second tab
        assertEquals(3, tabs.size());
        DefaultServiceEntity custom = tabs.get(2);
        assertTrue(custom.getComposeName().startsWith("系统工具+"));
        assertEquals(Jobs.LEFT, custom.getComposeServices().get(0).getServiceId());
        assertEquals(Jobs.RIGHT, custom.getComposeServices().get(1).getServiceId());
        assertEquals(2, host.model.findTabIndex("536870911"));
    }
}
