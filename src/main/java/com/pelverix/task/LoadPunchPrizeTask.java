/*
 * Loads the user's sign-in lucky detail from the user service for the stored user ID, and keeps
 * the ID it reads in userId.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.StringUtil;
import com.pelverix.model.PunchPrize;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

public class LoadPunchPrizeTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    private String userId;

    public LoadPunchPrizeTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadPunchPrize();
    }

    protected PunchPrize loadPunchPrize() throws Exception {
        UserInfo userInfo = AppPreferences.getUserInfo();
        // A missing UserInfo or an empty ID returns null without sending a request.
        if (userInfo == null) {
            return null;
        }
        userId = userInfo.getUserID();
        if (StringUtil.isEmpty(userId)) {
            return null;
        }
        // Service exceptions propagate out of the task.
        return service.getSignLuckyDetail(userId);
    }
}
