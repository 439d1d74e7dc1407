/*
 * Fetches self-served promo lists for several ad positions at once, one pool thread per position,
 * and gathers the non-empty lists. run submits one AdvFetchCallable per position, waits on a latch
 * that each callable counts down when it finishes, then reads every future in submission order.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.PromoItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.api.UserService;

public class AdvPosListTask extends BaseRoboAsyncTask<Void> {

    private final List<String> advPosList;

    private final List<List<PromoItem>> resultList = new ArrayList<>();

    public AdvPosListTask(Context context, List<String> advPosList) {
        super(context);
        this.advPosList = advPosList;
    }

    @Override
    public Void run() throws Exception {
        // A null or empty list returns early; newFixedThreadPool would reject a pool size of 0.
        if (advPosList == null || advPosList.size() == 0) {
            return null;
        }
        final int posSize = advPosList.size();
        ExecutorService executorService = Executors.newFixedThreadPool(posSize);
        final CountDownLatch latch = new CountDownLatch(posSize);
        List<Future<List<PromoItem>>> futureList = new ArrayList<>();
        for (int i = 0; i < posSize; i++) {
            AdvFetchCallable call = new AdvFetchCallable(advPosList.get(i), latch);
            Future<List<PromoItem>> submit = executorService.submit(call);
            futureList.add(submit);
        }
        try {
            latch.await();
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Null or empty results are skipped, so entries in resultList need not line up with
            // advPosList; e.g. positions [a, b, c] with b empty give two entries, for a and c.
            for (Future<List<PromoItem>> future : futureList) {
                List<PromoItem> rl = future.get();
                if (rl != null && rl.size() > 0) {
                    resultList.add(rl);
                }
            }
        }
        return null;
    }

    public List<List<PromoItem>> getResultList() {
        return resultList;
    }

    public static class AdvFetchCallable implements Callable<List<PromoItem>> {

        private final String advPos;
        private final CountDownLatch latch;

        private AdvFetchCallable(String advPos, CountDownLatch latch) {
            this.advPos = advPos;
            this.latch = latch;
        }

        @Override
        public List<PromoItem> call() throws Exception {
            return fetchAdvList();
        }

        /**
         * Counting down in finally releases the latch even when the request throws; that position
         * then yields null.
         */
        public List<PromoItem> fetchAdvList() throws Exception {
            try {
                return UserService.getInstance().getContentAdvertSelf(advPos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
            return null;
        }
    }
}
