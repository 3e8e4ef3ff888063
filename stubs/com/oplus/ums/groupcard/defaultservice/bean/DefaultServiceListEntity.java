/*
 * Stand-in for the UMS app's tab list (the app can't be had here). The methods the module hooks
 * run through the framework stand-in's Hooks.run.
 */
package com.oplus.ums.groupcard.defaultservice.bean;

import io.github.libxposed.api.Hooks;

import java.lang.reflect.Member;
import java.util.List;

public class DefaultServiceListEntity {
    private static final Member GET = Hooks.member(DefaultServiceListEntity.class, "getDefaultServiceList");
    private static final Member FIND = Hooks.member(DefaultServiceListEntity.class, "findTabIndex", String.class);
    private static final Member UPDATE = Hooks.member(DefaultServiceListEntity.class,
            "updateComposeServiceConfigInfo", int.class, ServiceBean.class);

    private List<DefaultServiceEntity> defaultServiceList;

    public DefaultServiceListEntity(List<DefaultServiceEntity> tabs) {
        this.defaultServiceList = tabs;
    }

    public List<DefaultServiceEntity> getDefaultServiceList() {
        return Hooks.run(GET, this, new Object[0], () -> defaultServiceList);
    }

    public void updateCheckedPosition(int tab, int position) {
        defaultServiceList.get(tab).setCheckedPosition(position);
    }

    /** The tab whose preview shows sid first, else tab 0. */
    public int findTabIndex(String sid) {
        return Hooks.run(FIND, this, new Object[] {sid}, () -> {
            for (int i = 0; i < defaultServiceList.size(); i++) {
                List<ServiceBean> compose = defaultServiceList.get(i).getComposeServices();
                if (!compose.isEmpty() && sid.equals(compose.get(0).getServiceId())) return i;
            }
            return 0;
        });
    }

    /** A pick: the tab's first preview card becomes the picked bean. */
    public void updateComposeServiceConfigInfo(int tab, ServiceBean picked) {
        Hooks.run(UPDATE, this, new Object[] {tab, picked}, () -> {
            defaultServiceList.get(tab).getComposeServices().set(0, picked);
            return null;
        });
    }
}
