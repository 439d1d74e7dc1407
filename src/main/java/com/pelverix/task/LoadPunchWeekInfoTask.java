/*
 * Loads the user's weekly sign details for the stored user ID, wrapped in a ResultWrapper. A
 * missing UserInfo or an empty ID throws a ValidationException, so the task fails before any
 * request is made.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import app.exception.ValidationException;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.StringUtil;
import com.pelverix.model.PunchWeekInfo;
import com.pelverix.model.ResultWrapper;
import com.pelverix.model.UserInfo;
import com.pelverix.util.AppPreferences;

public class LoadPunchWeekInfoTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    private String userId;

    public LoadPunchWeekInfoTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadPunchWeekInfo();
    }

    protected ResultWrapper<PunchWeekInfo> loadPunchWeekInfo() throws Exception {
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo == null) {
            throw new ValidationException("Not logged in.");
        }
        // Stored before the emptiness check, so getUserId() reflects the last ID read, even an
        // empty one. It stays null if no UserInfo was found.
        userId = userInfo.getUserID();
        if (StringUtil.isEmpty(userId)) {
            throw new ValidationException("User id is null.");
        }
        return service.getSignDetails(userId);
    }

    /**
     * Returns null until loadPunchWeekInfo() has found stored user info.
     */
    public String getUserId() {
        return userId;
    }
}
