/*
 * Detects when the app moves between foreground and background by counting started activities, and
 * notifies registered listeners. The object from getLifecycleCallbacks must be registered with the
 * Application for any tracking to happen. Each start raises the shared count and each stop lowers
 * it. Listeners get onAppForeground when an activity starts while the count is zero, and
 * onAppBackground when a stop brings the count back to zero. Created activities are kept in a list
 * until they are destroyed.
 */
package com.pelverix.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Activity生命周期管理器，方便在App的前后台切换中做一些操作
 */
public class ActivityLifecycleTracker {

    /**
     * Activities in creation order: each is added on create and removed on destroy. Nothing in
     * this class reads the list.
     */
    private LinkedList<Activity> activities = new LinkedList<>();
    /**
     * Number of activities started and not yet stopped. For example, A starts (1), B starts (2), A
     * stops (1): no background event is sent until B also stops (0).
     */
    private AtomicInteger startedCount = new AtomicInteger(0);
    private List<ForegroundListener> listeners = new ArrayList<>();

    public interface ForegroundListener {
        void onAppForeground(Activity activity);
        void onAppBackground(Activity activity);
    }

    private static class ActivityTrackerHolder {
        private static final ActivityLifecycleTracker INSTANCE = new ActivityLifecycleTracker();
    }

    public static ActivityLifecycleTracker getInstance() {
        return ActivityTrackerHolder.INSTANCE;
    }

    public void addListener(ForegroundListener listener) {
        this.listeners.add(listener);
    }

    public Application.ActivityLifecycleCallbacks getLifecycleCallbacks() {
        return lifecycleCallbacks;
    }

    /**
     * Shared callbacks instance. Every registration of it updates the same list and count.
     */
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {

        // Starts true and is cleared on the first start, so the foreground event fires at most
        // once per foreground period. It is set again when the count returns to zero.
        AtomicBoolean firstStart = new AtomicBoolean(true);

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            activities.add(activity);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // The check runs before the increment, so the listeners receive the activity that
            // raises the count from 0 to 1.
            if (firstStart.getAndSet(false) && startedCount.get() == 0 && listeners.size() > 0) {
                for (ForegroundListener listener : listeners) {
                    listener.onAppForeground(activity);
                }
            }
            startedCount.getAndIncrement();
        }

        @Override
        public void onActivityResumed(Activity activity) {

        }

        @Override
        public void onActivityPaused(Activity activity) {

        }

        @Override
        public void onActivityStopped(Activity activity) {
            // Decrements first, so the activity whose stop reaches zero is the one passed to
            // onAppBackground.
            if (startedCount.decrementAndGet() == 0) {
                firstStart.set(true);
                if (listeners.size() > 0) {
                    for (ForegroundListener listener : listeners) {
                        listener.onAppBackground(activity);
                    }
                }
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            activities.remove(activity);
        }
    };
}
