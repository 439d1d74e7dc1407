/*
 * Fetches the recharge banner for the current user. The user is identified by the stored user ID
 * or, when no user info or ID is stored, by the device ID. Service errors are logged and produce a
 * null result instead of failing the task.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.StringUtil;
import com.pelverix.model.UserInfo;
import recharge.PlaceholderBean;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;

public class LoadPayRechargeBannerTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    public LoadPayRechargeBannerTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadRechargeBanner();
    }

    protected PlaceholderBean loadRechargeBanner() throws Exception {
        String userId = null;
        UserInfo userInfo = AppPreferences.getUserInfo();
        // Example: a logged-out user with no stored UserInfo is identified by
        // SettingService.getDeviceID().
        if (userInfo == null || StringUtil.isEmpty(userInfo.getUserID())) {
            userId = SettingService.getDeviceID();
        } else {
            userId = userInfo.getUserID();
        }
        PlaceholderBean bean = null;
        try {
            bean = service.getRechargeBanner(userId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }
}
