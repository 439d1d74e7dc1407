package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

import app.api.UserService;
import commonutil.StringUtil;

/**
 * Repairs a missed sign-in day for the logged-in user. A null date lets the server pick the day.
 */
public class RepairPunchTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    private final String repairDate;

    public RepairPunchTask(Context context, String repairDate) {
        super(context);
        this.repairDate = repairDate;
    }

    @Override
    protected Object run() throws Exception {
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo == null || StringUtil.isEmpty(userInfo.getUserID())) {
            return null;
        }
        return userService.repairSign(userInfo.getUserID(), repairDate, userInfo.isVip());
    }
}
