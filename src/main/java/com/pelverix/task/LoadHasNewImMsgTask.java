/*
 * Checks whether there are new IM messages for the user.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.FeatureFlags;

public class LoadHasNewImMsgTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    public LoadHasNewImMsgTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return hasNewImMessage();
    }

    protected Boolean hasNewImMessage() throws Exception {
        // When the IM feature flag is off, the service is not contacted.
        if (!FeatureFlags.im_is_opened()) return false;
        boolean result = false;
        // A service exception is logged and reported as false, so this call never fails the task.
        try {
            result = service.checkNewImMsg();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
}
