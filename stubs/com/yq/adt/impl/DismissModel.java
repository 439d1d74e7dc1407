// Stand-in for the ad SDK's (com.yq.adt.impl) model of an ad that is closed; the stand-in never
// closes an ad, so it makes none.
package com.yq.adt.impl;

import com.yq.adt.Adv_Type;

public class DismissModel extends AdModel {

    /** 0 or less when the ad ended by itself, 1 when the user skipped it. */
    private final int from;

    DismissModel(int from, String adId, Adv_Type advType) {
        super(adId, advType);
        this.from = from;
    }

    public int getFrom() {
        return from;
    }
}
