/*
 * Asks the server for the user's monthly preference at most once every 30 days per user ID,
 * recording the request time in preferences. -2 means no logged-in user ID. Outside debug mode, a
 * call within the window returns -1 without a network request. Otherwise the service's value is
 * returned.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.UserInfo2;
import com.pelverix.util.AppPreferences;
import commonutil.StringUtil;

public class LoadUserNewHobbyTask extends BaseRoboAsyncTask<Integer>
{

    @Inject
    UserService service;

    public LoadUserNewHobbyTask(Context context)
    {
        super(context);
    }

    @Override
    protected Integer run() throws Exception
    {
        return this.loadNewHobby();
    }

    /**
     * 加载用户新偏好
     */
    protected Integer loadNewHobby() throws Exception
    {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();
        String uid = userInfo2 != null ? userInfo2.getUserID() : null;
        if (StringUtil.isEmpty(uid))
            return -2;
        if (!AppConfig2.isDebugModel())
        {
            long lastTime = AppPreferences.getUidTime(uid);
            // Math.abs also treats a stored time in the future as recent. 30 days is 2,592,000,000
            // ms, more than an int holds, so the long cast keeps the product from overflowing.
            if (Math.abs(System.currentTimeMillis() - lastTime) < (long) 30 * 24 * 60 * 60 * 1000)
                return -1;
        }
        int hb = service.getMonthPrefer();
        // The time is saved only after getMonthPrefer returns, so a failed request is retried on
        // the next run.
        AppPreferences.setUidTime(uid, System.currentTimeMillis());
        return hb;
    }

}
