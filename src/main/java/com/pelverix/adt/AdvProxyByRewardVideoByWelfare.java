/*
 * Supplies the reward-video proxy with its ad positions: construction goes straight to
 * AdvProxyByRewardVideo, and getAdvPosLst returns the getWelfareVideo list of the saved advert
 * config.
 */
package com.pelverix.adt;

import android.app.Activity;

import ads.AdvConfigs;
import ads.AdvPositionList;

import analytics.PageName;

import com.pelverix.util.AppPreferences;

import java.util.Map;

/**
 * 福利中心广告
 */
public class AdvProxyByRewardVideoByWelfare extends AdvProxyByRewardVideo {

    @Override
    public String getTAG() {
        // Appending the hash code keeps the tags of separate instances apart in the logs.
        return AdvProxyByRewardVideoByWelfare.class.getSimpleName() + "_" + hashCode();
    }

    public AdvProxyByRewardVideoByWelfare(Activity activity, String adName, PageName pageName, Map<String, Object> params) {
        super(activity, adName, pageName, params);
    }

    @Override
    protected AdvPositionList getAdvPosLst() {
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        // With no stored config the result is a null list rather than an exception.
        if (advConfigs == null) return null;
        return advConfigs.getWelfareVideo();
    }

}
