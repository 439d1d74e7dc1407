/*
 * Background task whose result is the ExchangeStatus from UserService.getWeekReadTimes, returned
 * unchanged; it takes no account, and service exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ExchangeStatus;

public class GetUserWeekReadTimesTask extends BaseRoboAsyncTask {


    @Inject
    UserService userService;

    @Override
    protected Object run() throws Exception {
        return loadWeekReadTimes();
    }

    public GetUserWeekReadTimesTask(Context context) {
        super(context);
    }

    protected ExchangeStatus loadWeekReadTimes() throws Exception {

        return userService.getWeekReadTimes();
    }
}
