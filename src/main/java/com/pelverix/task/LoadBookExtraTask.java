package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BeanWrapper;

import javax.inject.Inject;

import app.api.UserService;

/**
 * Calls getApprentice for the given code and returns its result unchanged. Injection here uses
 * the javax.inject annotation.
 */
public class LoadBookExtraTask extends BaseRoboAsyncTask {
    @Inject
    UserService dataService;
    @Override
    protected Object run() throws Exception {
        return loadBookExtra();
    }

    private String code;

    public LoadBookExtraTask(Context context, String code) {
        super(context);
        this.code=code;
    }

    protected BeanWrapper loadBookExtra() throws Exception{
         return dataService.getApprentice(this.code);
     }

}
