// Stand-in for the ad SDK's (com.yq.adt) helpers that build one ad slot's runnable. The SDK is a
// service that is not rebuilt: every runnable comes from impl.NoFillFactory and reports no fill.
package com.yq.adt;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.yq.adt.impl.NoFillFactory;

public class ADUtil {

    private static final ADFactory FACTORY = new NoFillFactory();

    public static ADFactory getFactory() {
        return FACTORY;
    }

    /** A banner in a container starts loading at once. */
    public static ADRunnable getBannerADForGDT(Activity activity, String appId, String adId, ViewGroup container, ADCallback callback) {
        return start(FACTORY.createBannerForGDT(activity, container, appId, adId), callback);
    }

    public static ADRunnable getBannerADForBD(Activity activity, String appId, String adId, ViewGroup container, ADCallback callback, Context appContext) {
        return start(FACTORY.createBannerForBD(activity, container, appId, adId, 0), callback);
    }

    public static ADRunnable getBookCityFragmentADForGDT(Activity activity, String appId, String adId, ADCallback callback) {
        return withCallback(FACTORY.createBookCityForGDT(activity, appId, adId), callback);
    }

    public static ADRunnable getBookCityFragmentADForBD(Activity activity, String appId, String adId, ADCallback callback) {
        return withCallback(FACTORY.createBookCityForBD(activity, appId, adId), callback);
    }

    public static ADRunnable getVideoPageADForTT(Activity activity, String appId, String adId, ADCallback callback) {
        return withCallback(FACTORY.createVideoPageForTT(activity, appId, adId), callback);
    }

    private static ADRunnable withCallback(ADRunnable ar, ADCallback callback) {
        ar.setCallback(callback);
        return ar;
    }

    private static ADRunnable start(ADRunnable ar, ADCallback callback) {
        withCallback(ar, callback).load();
        return ar;
    }
}
