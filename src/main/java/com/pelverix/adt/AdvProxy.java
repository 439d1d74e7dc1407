/*
 * Wraps one ad SDK object behind the ADRunnable interface. On the first load or reload, prepare
 * asks the subclass for the configured positions, picks one, turns its adv_type name into an
 * Adv_Type and asks the subclass to build the SDK object. Later calls reuse that object, and the
 * display and query methods do nothing or return null or 0 until it exists. SDK events come back
 * through sdkCallback, which lets subclasses add extras and forwards to the page's callback, video
 * events only when that callback is a VideoADCallback.
 */
package com.pelverix.adt;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import ads.AdvPosition;
import ads.AdvPositionList;

import analytics.PageName;

import com.core.sdk.core.Logger;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.VideoADCallback;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;

import java.util.Map;

/**
 * 广告代理基类：从广告位配置中选出一个广告位，用广告SDK创建它的广告并转发调用，
 * SDK 的回调转给页面的回调
 */
public abstract class AdvProxy implements ADRunnable {

    protected final Activity activity;

    protected final String adName;

    protected final PageName pageName;

    /**
     * May be null: sdkCallback then drops events, though failures are still logged.
     */
    protected ADCallback callback;

    /** 选中的广告位及其SDK广告，没有可用的广告位时为空 */
    protected AdvPosition advPos;

    protected ADRunnable adRunnable;

    /**
     * Stays none until prepare succeeds, so a failure reported before then carries none.
     */
    private Adv_Type advType = Adv_Type.none;

    protected AdvProxy(Activity activity, String adName, PageName pageName) {
        this.activity = activity;
        this.adName = adName;
        this.pageName = pageName;
    }

    public String getTAG() {
        return getClass().getSimpleName();
    }

    /** 本广告位的广告列表，没有配置时返回 null */
    protected abstract AdvPositionList getAdvPosLst();

    /** 用广告SDK创建广告位 pos 的广告，不支持的广告源返回 null */
    protected abstract ADRunnable createRunnable(AdvPosition pos, Adv_Type type);

    /** 按权重随机选出一个广告位 */
    protected AdvPosition pickAdvPos(AdvPositionList lst) {
        return lst.calc().getAdvPos();
    }

    /**
     * 第一次调用时选出广告位并创建广告，之后沿用；返回是否有广告可加载
     */
    protected boolean prepare() {
        // Once a runnable exists the choice is fixed for this proxy; a failed prepare leaves all
        // fields unset, so the next load tries again.
        if (adRunnable != null) return true;
        AdvPositionList lst = getAdvPosLst();
        AdvPosition pos = lst == null ? null : pickAdvPos(lst);
        if (pos == null) {
            Logger.e(getTAG(), "prepare(),no adv position");
            return false;
        }
        // valueOf throws IllegalArgumentException when the configured name matches no Adv_Type
        // constant.
        Adv_Type type = Adv_Type.valueOf(pos.getAdv_type_name());
        ADRunnable ar = createRunnable(pos, type);
        if (ar == null) {
            Logger.e(getTAG(), "prepare(),no runnable for adv_type=" + type.name());
            return false;
        }
        // The three fields are set together only once a runnable exists, so advPos and advType
        // never describe a position without one.
        advPos = pos;
        advType = type;
        adRunnable = ar;
        // The SDK reports to sdkCallback rather than to the page's callback, so fillExtra and
        // onPresent get their turn.
        adRunnable.setCallback(sdkCallback);
        return true;
    }

    /** 没有广告可加载时，和SDK一样在主线程报告加载失败 */
    private void reportNoAdv() {
        // Posting rather than calling directly delivers the failure on the main thread after load
        // has returned, whichever thread called load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Reported with code -1; advType is whatever was last chosen, none if prepare
                // never succeeded.
                sdkCallback.onAdFailed(FailModel.getInstance(null, advType, -1, "no adv position"));
            }
        });
    }

    @Override
    public void load() {
        if (prepare()) {
            adRunnable.load();
        } else {
            reportNoAdv();
        }
    }

    @Override
    public void reload() {
        if (prepare()) {
            adRunnable.reload();
        } else {
            reportNoAdv();
        }
    }

    @Override
    public void show(View view, NativeAdResponse nar) {
        if (adRunnable != null) adRunnable.show(view, nar);
    }

    @Override
    public void resume(Object obj) {
        if (adRunnable != null) adRunnable.resume(obj);
    }

    @Override
    public void removeAll() {
        if (adRunnable != null) adRunnable.removeAll();
    }

    @Override
    public void destroy() {
        if (adRunnable != null) adRunnable.destroy();
    }

    @Override
    public void setCallback(ADCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setExtra(Bundle extra) {
        if (adRunnable != null) adRunnable.setExtra(extra);
    }

    @Override
    public Adv_Type getAdvType() {
        return advType;
    }

    @Override
    public NativeAdResponse getAdvertEntity(String tag, Object obj) {
        return adRunnable == null ? null : adRunnable.getAdvertEntity(tag, obj);
    }

    @Override
    public View getAdvertEntityView(View parent, NativeAdResponse nar) {
        return adRunnable == null ? null : adRunnable.getAdvertEntityView(parent, nar);
    }

    @Override
    public int getDataSize() {
        return adRunnable == null ? 0 : adRunnable.getDataSize();
    }

    /** 广告已拉到，转给页面之后调用 */
    protected void onPresent(PresentModel pm) {
    }

    /** 广告位的额外参数写入回调的 model */
    protected void fillExtra(Map<String, String> ext) {
    }

    private final VideoADCallback sdkCallback = new VideoADCallback() {
        @Override
        public void onAdPresent(PresentModel pm) {
            // Extras are written into the model before the page sees it, so the page's handler can
            // already read them.
            fillExtra(pm.getExtMap());
            if (callback != null) callback.onAdPresent(pm);
            // Runs after the page callback, so a subclass reacts only once the page has been told.
            onPresent(pm);
        }

        @Override
        public void onAdFailed(FailModel fm) {
            Logger.e(getTAG(), "onAdFailed(),page=" + pageName + ",adName=" + adName + "," + fm.toFullMsg());
            fillExtra(fm.getExtMap());
            if (callback != null) callback.onAdFailed(fm);
        }

        @Override
        public void onAdClick(ClickModel cm) {
            fillExtra(cm.getExtMap());
            if (callback != null) callback.onAdClick(cm);
        }

        @Override
        public void onAdDismissed(DismissModel dm) {
            if (callback != null) callback.onAdDismissed(dm);
        }

        @Override
        public void onVideoStartPlay(PresentModel pm) {
            // Video-only events are dropped when the page's callback is a plain ADCallback.
            if (callback instanceof VideoADCallback) ((VideoADCallback) callback).onVideoStartPlay(pm);
        }

        @Override
        public void onVideoPlayComplete(PresentModel pm) {
            if (callback instanceof VideoADCallback) ((VideoADCallback) callback).onVideoPlayComplete(pm);
        }

        @Override
        public void onRewardVerify(boolean rewardVerify, PresentModel pm) {
            if (callback instanceof VideoADCallback) ((VideoADCallback) callback).onRewardVerify(rewardVerify, pm);
        }

        @Override
        public void onPreLoad() {
            if (callback instanceof VideoADCallback) ((VideoADCallback) callback).onPreLoad();
        }
    };
}
