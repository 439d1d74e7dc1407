/*
 * Reads the banner position list from the stored ad config and lets the parent pick one by weight;
 * gdt, bai_du and tt positions get the matching reading-banner factory object, while any other
 * type yields null, so prepare fails and load reports the failure to the page.
 */
package com.pelverix.adt;

import android.app.Activity;

import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;

import analytics.PageName;

import com.pelverix.util.AppPreferences;
import com.yq.adt.ADFactory;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;

/**
 * 阅读页底部 banner 广告代理
 */
public class AdvProxyByReadingBanner extends AdvProxy {

    public AdvProxyByReadingBanner(Activity activity, String adName, PageName pageName) {
        super(activity, adName, pageName);
    }

    @Override
    protected AdvPositionList getAdvPosLst() {
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        // Without a stored config there are no positions, so load reports a failure to the page.
        if (advConfigs == null) return null;
        return advConfigs.getBanner();
    }

    @Override
    protected ADRunnable createRunnable(AdvPosition pos, Adv_Type type) {
        ADFactory factory = ADUtil.getFactory();
        if (type == Adv_Type.gdt) return factory.createBannerForGDTReading(activity, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.bai_du) return factory.createBannerForBDReading(activity, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.tt) return factory.createBannerForTTReading(activity, pos.getAppId(), pos.getAdId());
        return null;
    }
}
