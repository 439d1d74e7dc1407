/*
 * Background task that returns the list from BookPacketService.getSignFixedModels unchanged as the
 * task result; it takes no account, does no caching and lets service exceptions propagate out of
 * run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookPacketService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import java.util.List;

public class GetSignFixedModelTask extends BaseRoboAsyncTask {


    @Inject
    BookPacketService signService;

    @Override
    protected Object run() throws Exception {
        return loadSignFixedModels();
    }

    public GetSignFixedModelTask(Context context) {
        super(context);
    }

    protected List<Object> loadSignFixedModels() throws Exception{
        return signService.getSignFixedModels();
    }
}
