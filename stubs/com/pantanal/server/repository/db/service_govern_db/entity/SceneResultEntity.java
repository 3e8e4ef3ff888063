/* Stand-in for the UMS server's scene result row (the app can't be had here): one card on a scene. */
package com.pantanal.server.repository.db.service_govern_db.entity;

public class SceneResultEntity {
    public String serviceId;
    public String name;
    public String sceneId;
    public int cardType;
    public String supportSize;
    public String hostPackage;
    public String url;
    public String cardConfig;
    public String sgExtraInfo;
    public Integer intentPosition;
    public String policyName;
    public long timestamp;
    public long createTime;

    public SceneResultEntity() {
    }

    /** A fresh row with the values of other, as each read of the table gives. */
    public SceneResultEntity(SceneResultEntity o) {
        serviceId = o.serviceId;
        name = o.name;
        sceneId = o.sceneId;
        cardType = o.cardType;
        supportSize = o.supportSize;
        hostPackage = o.hostPackage;
        url = o.url;
        cardConfig = o.cardConfig;
        sgExtraInfo = o.sgExtraInfo;
        intentPosition = o.intentPosition;
        policyName = o.policyName;
        timestamp = o.timestamp;
        createTime = o.createTime;
    }
}
