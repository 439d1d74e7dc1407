package com.pelverix.util;

import android.app.Activity;
import android.os.SystemClock;

import com.pelverix.activity.GuideActivity;

/**
 * The splash on a return to the app: when the app comes back to the foreground after at least
 * the delay (server config A26) in the background, the guide screen opens in its background mode
 * over the screen the user returns to. It listens to ActivityLifecycleTracker.
 */
public class ForegroundGuideManager implements ActivityLifecycleTracker.ForegroundListener {

    private static final ForegroundGuideManager instance = new ForegroundGuideManager();

    private volatile long delay = Long.MAX_VALUE;
    private volatile long backgroundSince = -1;

    private ForegroundGuideManager() {
        ActivityLifecycleTracker.getInstance().addListener(this);
    }

    public static ForegroundGuideManager getInstance() {
        return instance;
    }

    /**
     * The least time in milliseconds in the background that brings the guide.
     */
    public void setDelay(long delay) {
        this.delay = delay;
    }

    @Override
    public void onAppForeground(Activity activity) {
        long since = backgroundSince;
        backgroundSince = -1;
        if (since < 0 || activity instanceof GuideActivity) {
            return;
        }
        if (SystemClock.elapsedRealtime() - since >= delay) {
            activity.startActivity(GuideActivity.getIntentWithBackground(activity, true));
        }
    }

    @Override
    public void onAppBackground(Activity activity) {
        backgroundSince = SystemClock.elapsedRealtime();
    }
}
