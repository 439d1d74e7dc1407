/*
 * Drives a load-then-play cycle with two flags. show plays at once when a video is ready;
 * otherwise it sets needShow, tells a video callback onPreLoad and loads. When the SDK presents,
 * onPresent marks the video ready and, if needShow is set, calls show again, which now plays it
 * and clears both flags.
 */
package com.pelverix.adt;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import ads.AdvPosition;

import analytics.PageName;

import com.yq.adt.ADFactory;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.VideoADCallback;
import com.yq.adt.impl.PresentModel;

import java.util.Map;

/**
 * 激励视频广告代理：子类给出广告位列表。show 时视频还没拉到，先通知 onPreLoad 再加载，
 * 拉到后立即播放；extra 中的 needShow=false 取消这次播放
 */
public abstract class AdvProxyByRewardVideo extends AdvProxy {

    private final Map<String, Object> params;

    /** 已拉到、还没播放的视频 */
    private boolean ready = false;

    /** 拉到视频后立即播放 */
    private boolean needShow = false;

    public AdvProxyByRewardVideo(Activity activity, String adName, PageName pageName, Map<String, Object> params) {
        super(activity, adName, pageName);
        this.params = params;
    }

    @Override
    protected ADRunnable createRunnable(AdvPosition pos, Adv_Type type) {
        ADFactory factory = ADUtil.getFactory();
        if (type == Adv_Type.tt) {
            return factory.createTTRewardVideo(activity, pos.getAppId(), pos.getAdId(), params);
        }
        // Every type other than tt, including none, goes to the Sig factory.
        return factory.createSigRewardVideo(activity, pos.getAppId(), pos.getAdId(), params);
    }

    @Override
    public void show(View view, NativeAdResponse nar) {
        if (ready) {
            ready = false;
            needShow = false;
            super.show(view, nar);
            return;
        }
        needShow = true;
        if (callback instanceof VideoADCallback) {
            ((VideoADCallback) callback).onPreLoad();
        }
        load();
    }

    @Override
    public void setExtra(Bundle extra) {
        if (extra != null && extra.containsKey("needShow")) {
            // Lets the page request or cancel playback before the video arrives.
            needShow = extra.getBoolean("needShow");
        }
        super.setExtra(extra);
    }

    @Override
    protected void onPresent(PresentModel pm) {
        ready = true;
        if (needShow) {
            show(null, null);
        }
    }

    @Override
    public void load() {
        // Any video already loaded no longer counts for show, which waits for the next present.
        ready = false;
        super.load();
    }
}
