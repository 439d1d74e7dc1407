/*
 * Background task whose result is the HomePageData from UserService.getCommunityHpTop, returned
 * unchanged. It takes no Account, and service exceptions propagate out of run.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.UserService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.HomePageData;

public class GetCommunityHomePageDataTask extends BaseRoboAsyncTask {

    @Inject
    UserService userService;

    @Override
    protected Object run() throws Exception {
        return loadCommunityHomePage();
    }


    public GetCommunityHomePageDataTask(Context context) {
        super(context);
    }

    protected HomePageData loadCommunityHomePage() throws Exception {
        return userService.getCommunityHpTop();
    }
}
