package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.service.SettingService;

import app.api.UserService;
import commonutil.NetworkUtil;

public class NetworkCheckTask extends BaseRoboAsyncTask {

    @Inject
    UserService apiService;

    private String bookId=null;

    public NetworkCheckTask(Context context,String bookId)
    {
        super(context);
        this.bookId=bookId;
    }

    @Override
    protected Object run() throws Exception {
        return fetchResult();
    }

    protected Boolean fetchResult() throws Exception {
        // Offline, the task fails with an exception before any API call is made.
        if(!NetworkUtil.isAvailable(getContext())){
            throw new Exception("网络不畅通");
        }
        // Device ID and bookId are passed as given; bookId is never checked here.
        return apiService.formatGoodBooksUrl(SettingService.getDeviceID(),bookId);
    }
}
