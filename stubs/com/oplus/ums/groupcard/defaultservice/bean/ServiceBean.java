/* Stand-in for the UMS app's service bean (the app can't be had here): one card service. */
package com.oplus.ums.groupcard.defaultservice.bean;

public class ServiceBean {
    private String serviceId;
    private int type;
    private String name;
    private String desc;
    private int size;
    private Integer minVersion;
    private Integer maxVersion;
    private CardConfigInfo cardConfigInfo;

    public ServiceBean(String serviceId, int type, String name, String desc, int size,
            Integer minVersion, Integer maxVersion, CardConfigInfo cardConfigInfo) {
        this.serviceId = serviceId;
        this.type = type;
        this.name = name;
        this.desc = desc;
        this.size = size;
        this.minVersion = minVersion;
        this.maxVersion = maxVersion;
        this.cardConfigInfo = cardConfigInfo;
    }

    public String getServiceId() { return serviceId; }
    public void setServiceId(String serviceId) { this.serviceId = serviceId; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getSize() { return size; }
    public void setSize(int size) { this.size = size; }
    public CardConfigInfo getCardConfigInfo() { return cardConfigInfo; }
    public void setCardConfigInfo(CardConfigInfo info) { this.cardConfigInfo = info; }

    @Override public String toString() { return name + "(" + serviceId + ")"; }
}
