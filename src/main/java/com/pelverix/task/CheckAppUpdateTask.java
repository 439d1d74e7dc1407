/*
 * Asks the server whether a newer app version exists, sending the installed version code as a
 * string. With no network available it fails at once with an exception and makes no request.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.VersionCheckResult;
import com.pelverix.service.SettingService;

import commonutil.NetworkUtil;

public class CheckAppUpdateTask extends BaseRoboAsyncTask
{
    @Inject
    BookApi bookService;

    public CheckAppUpdateTask(Context context)
    {
        super(context);
    }

    protected VersionCheckResult checkUpdate() throws Exception
    {
        if(!NetworkUtil.isAvailable(getContext()))
        {
            throw new Exception("网络不畅通");
        }
        return bookService.getAppUpdate(SettingService.getVersionCode() + "");
    }

    @Override protected Object run() throws Exception
    {
        return checkUpdate();
    }
}
