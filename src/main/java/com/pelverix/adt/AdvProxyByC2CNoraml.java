/*
 * Draws positions from the image-page C2C list of the stored ad config and keeps the parent's
 * choice of the first entry after sorting; tt and gdt positions get the matching factory object,
 * and any other type gets null, which makes prepare fail.
 */
package com.pelverix.adt;

import android.app.Activity;

import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;

import analytics.PageName;

import com.pelverix.util.AppPreferences;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;

/**
 * 章节插屏大图广告代理
 */
public class AdvProxyByC2CNoraml extends AdvProxyByChapterPageV2 {

    public AdvProxyByC2CNoraml(Activity activity, String adName, PageName pageName) {
        // Style 0 only reaches getAccept_ad_style, since this class's getAdvPosLst does not filter
        // by style.
        super(activity, adName, pageName, 0);
    }

    @Override
    protected AdvPositionList getAdvPosLst() {
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        if (advConfigs == null) return null;
        return advConfigs.getImagePageC2C();
    }

    @Override
    protected ADRunnable createRunnable(AdvPosition pos, Adv_Type type) {
        if (type == Adv_Type.tt) return ADUtil.getFactory().createImagePageC2CForTT(activity, pos.getAppId(), pos.getAdId());
        if (type == Adv_Type.gdt) return ADUtil.getFactory().createImagePageC2CForGDT(activity, pos.getAppId(), pos.getAdId());
        return null;
    }
}
