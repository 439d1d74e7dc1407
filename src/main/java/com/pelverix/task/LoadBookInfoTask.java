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

    private String bookId;

    public LoadBookInfoTask(Context context,String bookId) {
        super(context);
        this.bookId=bookId;
    }

     protected RelatedBooks loadBookInfo() throws Exception{
         // Returns whatever searchLenovo gives for this bookId. A null result and any exceptions
         // reach the caller unchanged.
         return dataService.searchLenovo(this.bookId);
     }

    /**
     * This task always returns false here.
     */
    @Override
    protected boolean isOpened() {
        return false;
    }
}
