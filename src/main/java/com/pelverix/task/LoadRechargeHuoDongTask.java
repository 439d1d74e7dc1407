/*
 * Background task that loads the recharge activity banner configuration from the user service; run
 * delegates to loadActivity.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BannerItem;

public class LoadRechargeHuoDongTask extends BaseRoboAsyncTask<BannerItem>
{

    @Inject
    UserService service;

    public LoadRechargeHuoDongTask(Context activity)
    {
        super(activity);
    }

    /**
     * Returns false for the base task's isOpened hook, whose effect is decided by
     * BaseRoboAsyncTask.
     */
    @Override
    protected boolean isOpened()
    {
        return false;
    }

    @Override
    protected BannerItem run() throws Exception
    {
        return this.loadActivity();
    }

    protected BannerItem loadActivity() throws Exception
    {

        return service.getActivityConfig();
    }

}
