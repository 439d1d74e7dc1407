package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookInfo;

import javax.inject.Inject;

import app.api.UserService;

/**
 * Background task that loads one BookInfo for the given key and page index; run() returns it to the
 * caller.
 */
public class ChapterContentTask2 extends BaseRoboAsyncTask {

    @Inject
    UserService readerService;

    private int pageIndex ;
    private String key ;

    @Override
    protected Object run() throws Exception {
        return this.fetchContent();
    }

    public ChapterContentTask2(Context context, int pageIndex, String key) {
        super(context);
        this.pageIndex = pageIndex;
        this.key = key;
    }

    protected BookInfo fetchContent() throws Exception {
        return readerService.getTopUploadBooks(key,pageIndex);
    }

    /**
     * Returns the page index this task was created with, so a result can be matched to its request.
     */
    public int getPageIndex()
    {
        return this.pageIndex ;
    }
}
