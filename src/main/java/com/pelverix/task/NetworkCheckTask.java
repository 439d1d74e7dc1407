/*
 * Requests a verification code for a phone number through the injected user service, after
 * confirming the network is available.
 */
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

    private String phone=null;

    public NetworkCheckTask(Context context,String phone)
    {
        super(context);
        this.phone=phone;
    }

    @Override
    protected Object run() throws Exception {
        return fetchResult();
    }

    protected Boolean fetchResult() throws Exception {
        // Without a connection it throws before any request, so the caller sees a failure rather
        // than a false result.
        if(!NetworkUtil.isAvailable(getContext())){
            throw new Exception("网络不畅通");
        }
        // Device ID and phone are passed as given; phone is never checked here.
        return apiService.sendValidCode(SettingService.getDeviceID(),phone);
    }
}
