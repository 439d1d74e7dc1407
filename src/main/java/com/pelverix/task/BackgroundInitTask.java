/*
 * Background task that builds an ApiWarmup and calls its init, with null as its result. The
 * constructor is protected, so only subclasses or same-package code can create it.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import api.ApiWarmup;

public class BackgroundInitTask  extends BaseRoboAsyncTask
{
    @Override
    protected Object run() throws Exception {
        return runInit();
    }

    protected BackgroundInitTask(Context context)
    {
        super(context);
    }

    protected Void runInit() throws Exception
    {
        new ApiWarmup().init();
        return null;
    }
}
