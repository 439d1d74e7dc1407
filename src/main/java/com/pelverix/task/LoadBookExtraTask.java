package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BeanWrapper;

import javax.inject.Inject;

import app.api.UserService;

/**
 * Calls getApprentice for the given book ID and returns its result unchanged. Injection here uses
 * the javax.inject annotation.
 */
public class LoadBookExtraTask extends BaseRoboAsyncTask {
    @Inject
    UserService dataService;
    @Override
    protected Object run() throws Exception {
        return loadBookExtra();
    }

    private String bookId;

    public LoadBookExtraTask(Context context, String bookId) {
        super(context);
        this.bookId=bookId;
    }

    protected BeanWrapper loadBookExtra() throws Exception{
         return dataService.getApprentice(this.bookId);
     }

}
