/*
 * Fetches the app widget configuration as a BookListBlock from the injected UserService when the
 * task runs. The task answers false to the base isOpened hook.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import ads.BookListBlock;

public class AppWidgetDataReadyTask extends BaseRoboAsyncTask
{
    @Inject
    UserService appService;

    @Override
    protected boolean isOpened()
    {
        return false;
    }

    public AppWidgetDataReadyTask(Context context)
    {
        super(context);
    }

    protected BookListBlock getWidgetData() throws Exception
    {
        return appService.getAppWidgetConfig();
    }

    @Override
    protected Object run() throws Exception
    {
        return getWidgetData();
    }
}
