/*
 * Asks UserService to exchange accumulated reading time for a coupon and returns the resulting
 * RewardBalance as the task result, with no local checks before the call.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RewardBalance;

/**
 * 阅读时长兑换书券 任务<br />
 */
public class ReadTimeExchangeCouponTask extends BaseRoboAsyncTask {


    @Inject
    UserService userService;

    public ReadTimeExchangeCouponTask(Context context) {
        super(context);
    }
    @Override
    protected Object run() throws Exception {
        return loadExchangeCoupon();
    }

    protected RewardBalance loadExchangeCoupon() throws Exception {
        return userService.getTimeExchangeCoupon();
    }

}
