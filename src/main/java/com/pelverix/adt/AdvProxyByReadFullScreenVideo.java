/*
 * Reward-video proxy whose positions come from the read-full-screen-video list of the stored
 * config; only tt positions get an SDK object, through createTTFullVideo, so any other type makes
 * prepare fail and load report a failure. canPlayVideo is a plain flag with no effect on loading.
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

import java.util.Map;

/**
 * 阅读中的全屏视频广告代理；canPlayVideo 由页面在视频拉到时设置
 */
public class AdvProxyByReadFullScreenVideo extends AdvProxyByRewardVideo {

    /**
     * Starts false; only setCanPlayVideo changes it.
     */
    private boolean canPlayVideo = false;

    public AdvProxyByReadFullScreenVideo(Activity activity, String adName, PageName pageName, Map<String, Object> params) {
        super(activity, adName, pageName, params);
    }

    @Override
    protected AdvPositionList getAdvPosLst() {
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        if (advConfigs == null) return null;
        return advConfigs.getReadFullScreenVideo();
    }

    @Override
    protected ADRunnable createRunnable(AdvPosition pos, Adv_Type type) {
        if (type == Adv_Type.tt) return ADUtil.getFactory().createTTFullVideo(activity, pos.getAppId(), pos.getAdId());
        return null;
    }

    public boolean isCanPlayVideo() {
        return canPlayVideo;
    }

    public void setCanPlayVideo(boolean canPlayVideo) {
        this.canPlayVideo = canPlayVideo;
    }
}
