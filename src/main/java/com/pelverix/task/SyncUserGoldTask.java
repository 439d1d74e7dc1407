/*
 * Refreshes the stored user's coin and coupon balance, optionally together with a config sync, and
 * returns the stored UserInfo. syncGold can first sleep two seconds, then starts a fixed pool with
 * one thread per job and a latch counted to the same number; each job counts down in a finally
 * block, so the wait ends even when a job fails. The balance is written to the user record through
 * UserDao, and VIP info is synced afterwards when requested. The builder-style setters take effect
 * only if called before the task runs.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.UserDao;
import com.pelverix.model.RewardBalance2;
import com.pelverix.model.UserInfo;
import com.pelverix.task.conf.SyncLastTimeTask;
import com.pelverix.util.AppPreferences;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import app.api.UserService;

public class SyncUserGoldTask extends BaseRoboAsyncTask {

    @Inject
    UserDao userDao;
    private final String userId;
    private final String source;
    /**
     * Delay used by withDelay: 2 * 1000 ms, two seconds.
     */
    private final long timeoutMs = 2 * 1000L;
    private final AtomicBoolean delayFlag = new AtomicBoolean(false);

    boolean syncVip = false;

    private final String simpleName = SyncUserGoldTask.class.getSimpleName();

    private final AtomicBoolean configSyncFlag=new AtomicBoolean(false);

    public SyncUserGoldTask(Context context, String userId, String source) {
        super(context);
        this.userId = userId;
        this.source = source;
        Logger.e(simpleName, "SyncUserGoldNumTask(),from=" + this.source);
    }

    @Override
    protected Object run() throws Exception {
        return syncGold();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    @Override
    public boolean isSingleTask() {
        return true;
    }

    private static class ConfigSyncRunnable implements Runnable{

        private final CountDownLatch latch;

        public ConfigSyncRunnable(CountDownLatch latch) {
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                new SyncLastTimeTask().run();
            }catch (Exception e){
                e.printStackTrace();
            } finally {
                // Counting down in finally keeps latch.await from blocking when the config sync
                // throws.
                latch.countDown();
            }
        }
    }

    public static class FetchCoinInfoCallable implements Callable<RewardBalance2>{

        private final CountDownLatch latch;

        public FetchCoinInfoCallable(CountDownLatch latch) {
            this.latch = latch;
        }


        @Override
        public RewardBalance2 call() throws Exception {
            return fetchCoin();
        }

        public RewardBalance2 fetchCoin() throws Exception{
            try {
                UserService userService = UserService.getInstance();
                return userService.getBalance();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Exceptions are printed and give null instead of failing the future, so syncGold
                // then returns the user unchanged.
                latch.countDown();
            }
            return null;
        }
    }

    protected UserInfo syncGold() throws Exception {
        if(delayFlag.get()){
            try {
                Thread.sleep(timeoutMs);
            }catch (Exception e2){
                e2.printStackTrace();
            }
        }
        // One job for the balance, two when config sync is on; the pool size and latch count must
        // both match the jobs submitted, or await would wait forever or return early.
        int taskCount=1;
        if(configSyncFlag.get()){
            //配置和金币都需要同步
            taskCount=2;
        }
        ExecutorService service= Executors.newFixedThreadPool(taskCount);
        CountDownLatch latch=new CountDownLatch(taskCount);
        Future<RewardBalance2> rewardBalanceFuture=null;

        if(configSyncFlag.get()){
            service.submit(new ConfigSyncRunnable(latch));
        }
        rewardBalanceFuture=service.submit(new FetchCoinInfoCallable(latch));
        try {
            latch.await();
            service.shutdown();
        }catch (Exception e3){
            e3.printStackTrace();
        }

        // get waits for the balance job if it has not yet returned its value.
        RewardBalance2 rewardBalance2=rewardBalanceFuture.get();
        UserInfo userInfo = AppPreferences.getUserInfo();
        // With no balance the stored user is returned as is and no VIP sync runs.
        if(rewardBalance2==null){
            return userInfo;
        }
        int coin = rewardBalance2.getCoin();
        int coupon = rewardBalance2.getCoupon();
        if (userInfo != null) {
            userInfo.setAndroidGoldNum(coin);
            // The coupon count is stored as text in extra1; both values are saved only when a user
            // is stored.
            userInfo.setExtra1(coupon + "");
            userDao.saveOrUpdateUser(userInfo);
        }
        if (syncVip) {
            UserLoginTask.syncVIPInfo(userId, true);
        }
        return userInfo;
    }

    public SyncUserGoldTask setSyncVip(boolean syncVip) {
        this.syncVip = syncVip;
        return this;
    }

    /**
     * Sets a flag, so calling it twice still gives one two-second sleep.
     */
    public SyncUserGoldTask withDelay() {
        this.delayFlag.set(true);
        return this;
    }

    public SyncUserGoldTask withConfigSync(boolean configSyncFlag) {
        this.configSyncFlag.set(configSyncFlag);
        return this;
    }
}
