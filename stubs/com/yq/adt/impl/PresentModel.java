// Stand-in for the ad SDK's (com.yq.adt.impl) model of an ad that is shown.
package com.yq.adt.impl;

import com.yq.adt.Adv_Type;

public class PresentModel extends AdModel {

    private PresentModel(String adId, Adv_Type advType) {
        super(adId, advType);
    }

    public static PresentModel getInstance(String adId, Adv_Type advType) {
        return new PresentModel(adId, advType);
    }
}
