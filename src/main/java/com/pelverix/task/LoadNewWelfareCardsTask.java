/*
 * Loads the welfare card container from the injected user service; run() returns
 * loadWelfareCards(), which passes the service result through unchanged and lets any exception
 * propagate.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.TagContainer;

public class LoadNewWelfareCardsTask extends BaseRoboAsyncTask
{

    @Inject
    UserService service;

    public LoadNewWelfareCardsTask(Context context)
    {
        super(context);
    }

    @Override
    protected Object run() throws Exception
    {
        return loadWelfareCards();
    }

    protected TagContainer loadWelfareCards() throws Exception
    {
        return service.getWelfareCards();
    }
}
