// Stand-in for the ad SDK's (com.yq.adt.impl) model of an ad that failed to load.
package com.yq.adt.impl;

import com.yq.adt.Adv_Type;

public class FailModel extends AdModel {

    private final int code;

    private final String msg;

    private FailModel(String adId, Adv_Type advType, int code, String msg) {
        super(adId, advType);
        this.code = code;
        this.msg = msg;
    }

    public static FailModel getInstance(String adId, Adv_Type advType, int code, String msg) {
        return new FailModel(adId, advType, code, msg);
    }

    public String toFullMsg() {
        return "adv_type=" + getAdvType() + ",adId=" + getAdId() + ",code=" + code + ",msg=" + msg;
    }
}
