/*
 * Downloads a captcha image as a Bitmap through the injected user service; run() returns it
 * unchanged, so any exception from the service propagates out of the task.
 */
package com.pelverix.task;

import android.content.Context;
import android.graphics.Bitmap;

import app.api.UserService;
import com.pelverix.base.BaseRoboAsyncTask;

import javax.inject.Inject;

public class LoadAuthCodeTask extends BaseRoboAsyncTask
{

    @Inject
    UserService service;

    public LoadAuthCodeTask(Context context)
    {
        super(context);
    }

    @Override
    protected Object run() throws Exception
    {
        return loadAuthCode();
    }

    protected Bitmap loadAuthCode() throws Exception
    {
        return service.getCaptchaImage();
    }
}
