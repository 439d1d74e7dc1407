/*
 * Fetches the ad placement details as a BaiduAdInfo from the injected UserService when the task
 * runs, and returns them unchanged as the task result.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BaiduAdInfo;

public class BaiduFeedIdTask extends BaseRoboAsyncTask
{
    @Inject
    UserService appService;

    public BaiduFeedIdTask(Context context)
    {
        super(context);
    }

    protected BaiduAdInfo getFeedId() throws Exception
    {
        return appService.getBaiduAdInfo();
    }

    @Override protected Object run() throws Exception
    {
        return getFeedId();
    }
}
