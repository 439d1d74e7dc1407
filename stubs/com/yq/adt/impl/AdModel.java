// Stand-in for the ad SDK's (com.yq.adt.impl) common part of the callback models: the ad's id, its
// source and extra values.
package com.yq.adt.impl;

import com.yq.adt.Adv_Type;

import java.util.HashMap;
import java.util.Map;

public class AdModel {

    private final String adId;

    private final Adv_Type advType;

    private final Map<String, String> extMap = new HashMap<>();

    AdModel(String adId, Adv_Type advType) {
        this.adId = adId;
        this.advType = advType == null ? Adv_Type.none : advType;
    }

    public String getAdId() {
        return adId;
    }

    /** The source's name, as Adv_Type.valueOf takes it. */
    public String getAdvType() {
        return advType.name();
    }

    public Adv_Type getAdv_Type() {
        return advType;
    }

    public Map<String, String> getExtMap() {
        return extMap;
    }

    public String get(String key) {
        return extMap.get(key);
    }
}
