// Stand-in for the ad SDK's (com.yq.adt.impl) model of a click on an ad.
package com.yq.adt.impl;

import com.yq.adt.Adv_Type;

public class ClickModel extends AdModel {

    /** 1 when the click leaves the app, 0 when it does not, -1 when that is not known yet. */
    private final int adType;

    private Object data;

    private ClickModel(int adType, String adId, Adv_Type advType) {
        super(adId, advType);
        this.adType = adType;
    }

    /** from: where the click came from, which the stand-in does not keep. */
    public static ClickModel getInstance(int adType, int from, String adId, Adv_Type advType) {
        return new ClickModel(adType, adId, advType);
    }

    public int getAdType() {
        return adType;
    }

    /** What was clicked, such as the app's own ad item. */
    public Object getData() {
        return data;
    }

    public ClickModel setData(Object data) {
        this.data = data;
        return this;
    }
}
