/*
 * Fetches the app ad list through the user service and returns it as the task result; isOpened()
 * is overridden to return false.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.AppTask;

import java.util.List;

/**
 * 已安装应用
 */
public class LoadInstallAppInfoTask extends BaseRoboAsyncTask {

    @Inject
    UserService service;

    public LoadInstallAppInfoTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadInstalledApps();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    protected List<AppTask> loadInstalledApps() throws Exception {
        // The list comes from the user service's getAppAdList(), not from querying the device's
        // packages.
        return service.getAppAdList();
    }
}
