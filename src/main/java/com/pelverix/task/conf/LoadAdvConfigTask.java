/*
 * Loads the general ad configuration and the in-book ad configuration in parallel on a two-thread
 * pool, then blocks the background task until both signal a shared CountDownLatch. The general
 * config comes from the server through loadAdConfig2, which reuses a config that was stored less
 * than five seconds ago and otherwise fetches and persists a new one. After the wait,
 * LoadBookAdTask.checkBookAdConf2 runs whether the wait succeeded or not.
 */
package com.pelverix.task.conf;

import ads.AdvConfigs;

import app.api.UserService;

import commonutil.DateUtil2;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.pelverix.model.AppConfig2;
import com.pelverix.task.LoadBookAdTask;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoadAdvConfigTask extends BackgroundTask {

    private final String from;


    /**
     * Makes up to two attempts at the general ad config. It counts the latch down exactly once, in
     * finally, so the waiting thread is released even when every attempt throws.
     */
    private static class AdConfigLoader implements Runnable {
        private final CountDownLatch latch;

        public AdConfigLoader(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                int retry = 2;
                // A result of 0 (nothing fetched and nothing cached) or an exception leads to the
                // second attempt. Results 1 and 2 stop the loop at once.
                for (int i = 1; i <= retry; i++) {
                    try {
                        int aprType = loadAdConfig2();
                        if (aprType <= 0) {
                            continue;
                        }
                        break;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                latch.countDown();
            }
        }
    }

    public LoadAdvConfigTask(String from){
        this.from=from;
    }

    @Override
    protected Object doInBackground() throws Exception {
        return runLoad();
    }

    protected Void runLoad() throws Exception {
        loadAdvConfig();
        return null;
    }

    /**
     * 同时加载广告配置和书内广告配置
     */
    private void loadAdvConfig() {

        Logger.e("ADV_LOAD_FLAG", "LoadAdvConfigTask->run()start,from=" + from);

        // The latch count of 2 matches the two submitted tasks. await returns only after both have
        // counted down, and AdConfigLoader guarantees its share in finally.
        ExecutorService es = Executors.newFixedThreadPool(2);
        CountDownLatch latch = new CountDownLatch(2);
        es.submit(new AdConfigLoader(latch));
        LoadBookAdTask loadBookAdTask = new LoadBookAdTask(latch);
        es.submit(loadBookAdTask);
        try {
            latch.await();
            es.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // It sits in finally so the in-book ad check still runs when the await is interrupted,
            // and its own exceptions are printed rather than propagated.
            try {
                loadBookAdTask.checkBookAdConf2();
            }catch (Exception e){
                e.printStackTrace();
            }
            Logger.e("ADV_LOAD_FLAG", "LoadAdvConfigTask->run()end,from=" + from);
        }
    }

    /**
     * Returns 2 when a new config was fetched and saved. It returns 1 when a recent stored config
     * was reused, or when the fetch failed but an older config exists. It returns 0 when neither
     * is available, which makes AdConfigLoader retry.
     */
    private static int loadAdConfig2() {

        AdvConfigs oldApr = null;
        long now = System.currentTimeMillis();

        oldApr = AppPreferences.getAdvertConfig();

        if (oldApr != null) {
            try {
                // The absolute difference treats a stored timestamp up to 5000 ms in either
                // direction as fresh. For example, a config saved 3000 ms ago returns 1 without a
                // network call. An exception in this check falls through to the fetch.
                if (Math.abs(now - oldApr.getUpdateTime()) < 5000) {
                    if (AppConfig2.isDebugModel()) {
                        Logger.e("ADV_LOAD_FLAG", "LoadAdvConfigTask->loadAdConfig()," +
                                "oldApr.updateDate=" + DateUtil2.formatDate(oldApr.getUpdateTime(), "yyyy-MM-dd HH:mm:ss")
                                + ",now=" + DateUtil2.formatDate(now, "yyyy-MM-dd HH:mm:ss")
                                + ",oldApr.str=" + JsonUtil.getGson().toJson(oldApr)
                        );
                    }
                    return 1;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        AdvConfigs newApr = null;

        boolean isDebugMode = AppConfig2.isDebugModel();

        String msg = null;

        try {
            newApr = UserService.getInstance().getShowAdvertConfigs();
        } catch (Exception e) {
            e.printStackTrace();
            if (isDebugMode) {
                msg = ErrorUtils.getStackTrace(e);
            }
        }
        if (newApr != null) {
            if (isDebugMode) {
                msg = JsonUtil.getGson().toJson(newApr);
            }
            AppPreferences.setAdvertConfig(newApr);
        }

        if (isDebugMode) {
            Logger.e("ADV_LOAD_FLAG", "LoadAdvConfigTask->loadAdConfig(),str=" + msg);
        }

        if (newApr != null) {
            return 2;
        }
        else if (oldApr != null) {
            return 1;
        }
        else {
            return 0;
        }
    }

}
