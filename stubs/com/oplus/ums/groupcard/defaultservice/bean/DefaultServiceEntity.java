/*
 * Stand-in for the UMS app's tab bean (the app can't be had here): one tab of the default service
 * editor, with its two preview (compose) cards and the cards it offers.
 */
package com.oplus.ums.groupcard.defaultservice.bean;

import java.util.List;

public class DefaultServiceEntity {
    private final int index;
    private final String composeName;
    private final List<ServiceBean> composeServices;
    private final List<ServiceBean> optionalServices;
    private int checkedPosition;
    private final boolean shouldFilter;

    public DefaultServiceEntity(int index, String composeName, List<ServiceBean> composeServices,
            List<ServiceBean> optionalServices, int checkedPosition, boolean shouldFilter) {
        this.index = index;
        this.composeName = composeName;
        this.composeServices = composeServices;
        this.optionalServices = optionalServices;
        this.checkedPosition = checkedPosition;
        this.shouldFilter = shouldFilter;
    }

    public int getIndex() { return index; }
    public String getComposeName() { return composeName; }
    public List<ServiceBean> getComposeServices() { return composeServices; }
    public List<ServiceBean> getOptionalServices() { return optionalServices; }
    public int getCheckedPosition() { return checkedPosition; }
    void setCheckedPosition(int p) { checkedPosition = p; }
    public boolean getShouldFilter() { return shouldFilter; }
}
