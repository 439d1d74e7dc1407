// Stand-in for the ad SDK's (com.yq.adt) implementation of ADFactory. The SDK is a service that is
// not rebuilt: every slot gets a runnable that never holds an ad and reports no fill.
package com.yq.adt.impl;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import com.yq.adt.ADFactory;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;

import java.util.Map;

public class NoFillFactory implements ADFactory {

    @Override
    public ADRunnable createBannerForBD(Activity activity, ViewGroup mBannerContainer, String appId, String apkTag, int hideAD) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createBannerForBDReading(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createBookCityForBD(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createChapterForBD(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createChapterMiddleForBD(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createTTBookCover(Activity activity,String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createBDBookCover(Activity activity,String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createSplashForBD(Activity activity, ViewGroup mSplashContainer, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createSplashForGDT(Activity activity, ViewGroup mSplashContainer, TextView skip, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createSplashPageForBD(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createSplashPageForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createBannerForGDT(Activity activity, ViewGroup mBannerContainer, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createBannerForGDTReading(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createBookCityForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createChapterForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createChapterMiddleForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createSigRewardVideo(Activity activity, String appId, String apkTag, Map<String, Object> map) {
        return new NoFillRunnable(Adv_Type.none, apkTag);
    }

    @Override
    public ADRunnable createPageForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createPageForBD(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.bai_du, apkTag);
    }

    @Override
    public ADRunnable createTTRewardVideo(Activity activity, String appId, String apkTag, Map<String, Object> map) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createBannerForTT(Activity activity, ViewGroup mBannerContainer, String appId, String apkTag, int hideAD) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createBannerForTTReading(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createSplashForTT(Activity activity, String appId, String apkTag, ViewGroup viewGroup) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createChapterForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createChapterMiddleForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createSplashPageForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createPageForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createTTFullVideo(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createPubForGdt(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public void init(Context context, String... tags) {
        // nothing to start: no ad is ever served
    }

    @Override
    public ADRunnable createVideoPageForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createVideoPageC2CForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createImagePageC2CForTT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.tt, apkTag);
    }

    @Override
    public ADRunnable createVideoPageC2CForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }

    @Override
    public ADRunnable createImagePageC2CForGDT(Activity activity, String appId, String apkTag) {
        return new NoFillRunnable(Adv_Type.gdt, apkTag);
    }
}
