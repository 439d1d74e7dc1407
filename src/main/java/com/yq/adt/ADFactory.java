/*
 * Declares a factory that turns an Activity, an app id and an apk tag into an ADRunnable for each
 * placement and provider combination. Most create methods take only those three arguments. Banner
 * and splash variants also receive the ViewGroup the ad is placed in, and the reward-video
 * variants take an extra Map<String, Object>. init takes a Context and any number of tags; the
 * interface itself sets no order between init and the create methods.
 */
package com.yq.adt;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Map;

public interface ADFactory {

    /**
     * Takes the banner container plus an int hideAD; createBannerForTT takes the same pair, while
     * the GDT banner takes the container without it.
     */
    ADRunnable createBannerForBD(Activity activity, ViewGroup mBannerContainer, String appId, String apkTag, int hideAD);

    ADRunnable createBannerForBDReading(Activity activity, String appId, String apkTag);

    ADRunnable createBookCityForBD(Activity activity, String appId, String apkTag);

    ADRunnable createChapterForBD(Activity activity, String appId, String apkTag);

    ADRunnable createChapterMiddleForBD(Activity activity, String appId, String apkTag);

    ADRunnable createTTBookCover(Activity activity,String appId, String apkTag);

    ADRunnable createBDBookCover(Activity activity,String appId, String apkTag);

    ADRunnable createSplashForBD(Activity activity, ViewGroup mSplashContainer, String appId, String apkTag);

    /**
     * The only factory method that also receives a TextView, named skip, alongside the container.
     */
    ADRunnable createSplashForGDT(Activity activity, ViewGroup mSplashContainer, TextView skip, String appId, String apkTag);

    ADRunnable createSplashPageForBD(Activity activity, String appId, String apkTag);

    ADRunnable createSplashPageForGDT(Activity activity, String appId, String apkTag);

    ADRunnable createBannerForGDT(Activity activity, ViewGroup mBannerContainer, String appId, String apkTag);

    ADRunnable createBannerForGDTReading(Activity activity, String appId, String apkTag);

    ADRunnable createBookCityForGDT(Activity activity, String appId, String apkTag);

    ADRunnable createChapterForGDT(Activity activity, String appId, String apkTag);

    ADRunnable createChapterMiddleForGDT(Activity activity, String appId, String apkTag);

    /**
     * Like createTTRewardVideo, it takes a Map<String, Object> besides the id and tag; the
     * interface does not say which keys are read.
     */
    ADRunnable createSigRewardVideo(Activity activity, String appId, String apkTag, Map<String, Object> map);

    ADRunnable createPageForGDT(Activity activity, String appId, String apkTag);

    ADRunnable createPageForBD(Activity activity, String appId, String apkTag);

    ADRunnable createTTRewardVideo(Activity activity, String appId, String apkTag, Map<String, Object> map);

    ADRunnable createBannerForTT(Activity activity, ViewGroup mBannerContainer, String appId, String apkTag, int hideAD);

    ADRunnable createBannerForTTReading(Activity activity, String appId, String apkTag);

    /**
     * Unlike the other splash methods with a container, this one takes the container as its last
     * argument.
     */
    ADRunnable createSplashForTT(Activity activity, String appId, String apkTag, ViewGroup viewGroup);

    ADRunnable createChapterForTT(Activity activity, String appId, String apkTag);

    ADRunnable createChapterMiddleForTT(Activity activity, String appId, String apkTag);

    ADRunnable createSplashPageForTT(Activity activity, String appId, String apkTag);

    ADRunnable createPageForTT(Activity activity, String appId, String apkTag);

    ADRunnable createTTFullVideo(Activity activity, String appId, String apkTag);

    ADRunnable createPubForGdt(Activity activity, String appId, String apkTag);

    /**
     * The only method that creates nothing; it takes a Context and a varargs of tags, which may be
     * empty.
     */
    void init(Context context, String... tags);


    ADRunnable createVideoPageForTT(Activity activity, String appId, String apkTag);

    ADRunnable createVideoPageC2CForTT(Activity activity, String appId, String apkTag);

    ADRunnable createImagePageC2CForTT(Activity activity, String appId, String apkTag);

    ADRunnable createVideoPageC2CForGDT(Activity activity, String appId, String apkTag);

    ADRunnable createImagePageC2CForGDT(Activity activity, String appId, String apkTag);

}
