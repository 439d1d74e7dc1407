/*
 * Fetches two advert lists in parallel on a two-thread pool, one for the page name "ReadBanner"
 * and one for "ReadEnd". Each AdvertReader counts down a shared latch when it finishes, whether it
 * succeeds or fails, so loadAdverts() waits for both before it reads their futures. Banner results
 * go into bannerAdverts, which getBannerAdverts() exposes, and end-page results go into
 * endAdverts. The banner count is published in the static loadedCount.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.PromoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class LoadAdvertSelfTask extends BaseRoboAsyncTask {

    private final List<PromoItem> bannerAdverts = new ArrayList<PromoItem>();

    private final List<PromoItem> endAdverts = new ArrayList<PromoItem>();

    /**
     * Static, so every instance shares it. It is set only when the banner list is non-empty;
     * otherwise it keeps its previous value.
     */
    public final static AtomicInteger loadedCount = new AtomicInteger(0);

    public LoadAdvertSelfTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadAdverts();
    }

    protected Void loadAdverts() throws Exception {
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        // The count of 2 matches the two readers submitted below, and each reader decrements it
        // once in its finally block.
        CountDownLatch countDownLatch = new CountDownLatch(2);
        Future<List<PromoItem>> f1 = null, f2 = null;
        try {
            f1 = executorService.submit(new AdvertReader("ReadBanner", countDownLatch));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            f2 = executorService.submit(new AdvertReader("ReadEnd", countDownLatch));
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The pool is shut down only after both readers have counted down. If await() throws,
            // the finally block still reads whichever futures exist.
            countDownLatch.await();
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // A future is null only when its submit call threw, and that list is then skipped.
            if (f1 != null) {
                List<PromoItem> items = f1.get();
                // An empty or null list adds nothing and leaves loadedCount unchanged.
                if (items != null && items.size() > 0) {
                    bannerAdverts.addAll(items);
                    loadedCount.set(items.size());
                }
            }
            if (f2 != null) {
                List<PromoItem> items = f2.get();
                if (items != null && items.size() > 0) {
                    endAdverts.addAll(items);
                }
            }
        }
        return null;
    }

    public static class AdvertReader implements Callable {

        private final String pageName;

        private final CountDownLatch latch;

        public AdvertReader(String pageName, CountDownLatch latch) {
            this.pageName = pageName;
            this.latch = latch;
        }

        public List<PromoItem> readAdverts() throws Exception {
            try {
                UserService userService = UserService.getInstance();
                return userService.getContentAdvertSelf(pageName);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Counting down in finally releases the waiting loadAdverts() even when the
                // request throws; the reader then returns null.
                latch.countDown();
            }
            return null;
        }

        @Override
        public Object call() throws Exception {
            return readAdverts();
        }
    }

    public List<PromoItem> getBannerAdverts() {
        return bannerAdverts;
    }
}
