/*
 * Loads the bookshelf tag once per process and decides which kind of shelf ad to use. run fetches
 * the tag on its first call and always releases the caller's latch; checkBookAdConf2 then picks
 * the ad type, by weighted random choice when a tag exists or by checking the stored SDK ad config
 * when not. The tag and the chosen type live in static fields shared by every instance.
 */
package com.pelverix.task;

import com.core.sdk.core.Logger;
import com.pelverix.model.AppConfig2;
import com.pelverix.util.AppPreferences;
import com.yq.adt.Adv_Type;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import app.api.BookApi;
import ads.AdvConfigs;
import ads.AdvPositionList;
import ads.ShelfInfo;
import ads.ShelfTag;
import commonutil.JsonUtil;

public class LoadBookAdTask implements Runnable {

    public LoadBookAdTask(CountDownLatch latch) {
        this.latch = latch;
    }

    private static final String TAG = LoadBookAdTask.class.getSimpleName();

    private final CountDownLatch latch;

    /**
     * 书架标签信息
     */
    private static volatile ShelfTag shelfTag;

    private final static Object lock = new Object();

    /**
     * 标记是否加载了书架标记信息
     */
    private static volatile AtomicInteger loadedFlag = new AtomicInteger(0);

    /**
     * 标记广告类型
     */
    private static volatile AtomicInteger advTypeFlag = new AtomicInteger(0);

    @Override
    public void run() {
        try {
            // The flag is set to 1 even when loading failed, so a failed fetch is not retried by
            // later runs.
            if (loadedFlag.get() == 0) {
                try {
                    loadShelfTag();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loadedFlag.set(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Counted down in finally so a waiting caller is released on success or failure.
            latch.countDown();
            String bookNames = "空";
            if (shelfTag != null) {
                bookNames = "" + shelfTag.getTitle();
            }
            Logger.e("ADV_LOAD_FLAG", "LoadBookADTask->run(),end,bs_info=" + bookNames);
        }
    }

    public void checkBookAdConf2() {
        if (shelfTag == null) {
            checkHasSdkAdv2();
        } else {
            // Math.round of a value in [0, 100) gives 0..100, so the draw is 1..101. With weight
            // 30, draws 1..30 set type 2, roughly 30% of calls; a weight of 101 or more always
            // picks 2, a weight of 0 never does.
            int randomNumber = (int) Math.round(Math.random() * 100) + 1;
            if (shelfTag.getWeight() >= randomNumber) {
                advTypeFlag.set(2);
            } else {
                advTypeFlag.set(1);
            }
        }
        String bookTitles = "空";
        if (shelfTag != null) {
            bookTitles = "" + shelfTag.getTitle();
        }
        Logger.e("ADV_LOAD_FLAG", "LoadBookADTask->checkBookAdConf(),end,adv_type_flag=" + advTypeFlag.get() + ",bs_info=" + bookTitles);
    }


    private void loadShelfTag() {
        try {
            ShelfInfo shelfInfo = new BookApi().getBookShelfTag();
            if (shelfInfo != null) {
                // Only the write is guarded by the lock; readers go through the volatile field.
                synchronized (lock) {
                    shelfTag = shelfInfo.getShelfTag();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * advTypeFlag: 1=可用,-1=未获取到配置信息,-2=书架参数为空,-3=sdk类型未知,-4=数据无效
     */
    private void checkHasSdkAdv2() {
        // Checks run in a fixed order and the first failure sets its code and returns; only the
        // gdt or tt types count as available.
        AdvConfigs advConfigs = AppPreferences.getAdvertConfig();
        if (advConfigs == null) {
            Logger.e("ADV_LOAD_FLAG", TAG + "->checkHasSdkAdv(),AdvPosResult is null");
            advTypeFlag.set(-1);
            return;
        }
        if (!advConfigs.isValid()) {
            Logger.e("ADV_LOAD_FLAG", TAG + "->checkHasSdkAdv(),AdvPosResult is not valid");
            advTypeFlag.set(-4);
            return;
        }
        if (AppConfig2.isDebugModel()) {
            Logger.e("ADV_LOAD_FLAG", TAG + "->checkHasSdkAdv(),apr=" + JsonUtil.getGson().toJson(advConfigs));
        }
        if (advConfigs.getBookShelfMF() == null) {
            Logger.e("ADV_LOAD_FLAG", TAG + "->checkHasSdkAdv(),getBookShelfMF() is null");
            advTypeFlag.set(-2);
            return;
        }
        AdvPositionList.AdvResult ar = AdvConfigs.getAdvTypeByBookShelf();
        Logger.e("ADV_LOAD_FLAG", TAG + "->checkHasSdkAdv(),adv load. type:" + ar.getAdv_type().name());
        if (ar.getAdv_type() == Adv_Type.gdt || ar.getAdv_type() == Adv_Type.tt) {
            advTypeFlag.set(1);
            return;
        }
        advTypeFlag.set(-3);
    }

}
