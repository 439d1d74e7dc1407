package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RelatedBooks;

import app.api.UserService;

public class LoadBookInfoTask extends BaseRoboAsyncTask {
    @Inject
    UserService dataService;
    @Override
    protected Object run() throws Exception {
        return loadBookInfo();
    }

    private String keyword;

    public LoadBookInfoTask(Context context,String keyword) {
        super(context);
        this.keyword=keyword;
    }

     protected RelatedBooks loadBookInfo() throws Exception{
         // Returns whatever searchLenovo gives for this keyword. A null result and any exceptions
         // reach the caller unchanged.
         return dataService.searchLenovo(this.keyword);
     }

    /**
     * This task always returns false here.
     */
    @Override
    protected boolean isOpened() {
        return false;
    }
}
