// Stand-in for the ad SDK's (com.yq.adt) ad runnables. The SDK is a service that is not rebuilt:
// this runnable never holds an ad, and each load, reload or show reports no fill to its callback,
// later on the main thread, as the SDK reports its results.
package com.yq.adt.impl;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;

public class NoFillRunnable implements ADRunnable {

    private static final int CODE_NO_FILL = -1;

    private final Adv_Type advType;

    private final String adId;

    private ADCallback callback;

    public NoFillRunnable(Adv_Type advType, String adId) {
        this.advType = advType;
        this.adId = adId;
    }

    private void reportNoFill() {
        final ADCallback cb = callback;
        if (cb == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                cb.onAdFailed(FailModel.getInstance(adId, advType, CODE_NO_FILL, "no fill"));
            }
        });
    }

    @Override
    public void load() {
        reportNoFill();
    }

    @Override
    public void reload() {
        reportNoFill();
    }

    @Override
    public void show(View view, NativeAdResponse nar) {
        reportNoFill();
    }

    @Override
    public void resume(Object obj) {
    }

    @Override
    public void removeAll() {
    }

    @Override
    public void destroy() {
        callback = null;
    }

    @Override
    public void setCallback(ADCallback callback) {
        this.callback = callback;
    }

    @Override
    public void setExtra(Bundle extra) {
    }

    @Override
    public Adv_Type getAdvType() {
        return advType;
    }

    @Override
    public NativeAdResponse getAdvertEntity(String tag, Object obj) {
        return null;
    }

    @Override
    public View getAdvertEntityView(View parent, NativeAdResponse nar) {
        return null;
    }

    @Override
    public int getDataSize() {
        return 0;
    }
}
