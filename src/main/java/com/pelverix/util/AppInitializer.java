/*
 * Runs app startup work through a singleton that a static flag can switch off. For a user flagged
 * as new, it clears the flag and runs a promotion book task. Statistics are initialized only in
 * that task's onFinally, after the promotion result is recorded. Otherwise statistics are
 * initialized at once.
 */
package com.pelverix.util;

import com.pelverix.activity.GuideActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.task.init.InitUmengStatTask;
import com.pelverix.task.init.PromotionBookTask;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 集中管理App初始化相关任务<br>
 * 单例
 */
public class AppInitializer {
    /**
     * Static so it can be set before the instance exists. While it is true, initTasks does
     * nothing.
     */
    private static boolean skipInit = false;

    private AppInitializer() {
    }

    private static class AppInitializerHolder {
        private static final AppInitializer INSTANCE = new AppInitializer();
    }

    public static AppInitializer getInstance() {
        return AppInitializerHolder.INSTANCE;
    }

    public static void setSkipInit(boolean skipInit_) {
        skipInit = skipInit_;
    }

    /**
     * 新用户先加载推广书籍，再初始化统计
     */
    public void initTasks() {

        if (skipInit) {
            return;
        }

        // A value of 1 marks a new user. Resetting it to 0 before the task starts means a later
        // call takes the direct path.
        if(SupperApplication.newUserFlag.get()==1) {
            SupperApplication.newUserFlag.set(0);
            PromotionBookTask promotionBookTask=new PromotionBookTask(){
                @Override
                protected void onFinally() {
                    super.onFinally();
                    // Records the outcome with a fresh zero counter, whether the task succeeded or
                    // not.
                    GuideActivity.recordPromotionResult(getSucceeded(),getPromotionBook(),new AtomicInteger(0));
                    InitUmengStatTask.init(SupperApplication.getInstance(), SupperApplication.getChannelName());
                }
            };
            promotionBookTask.execute();
            // Returning here keeps statistics from being initialized twice, because onFinally
            // already does it.
            return;
        }
        InitUmengStatTask.init(SupperApplication.getInstance(), SupperApplication.getChannelName());
    }

}
