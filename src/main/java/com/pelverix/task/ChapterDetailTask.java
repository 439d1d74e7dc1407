package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SeriesInfo2;

import app.api.UserService;

/**
 * The bookId argument is forwarded unchanged with the author and page index.
 */
public class ChapterDetailTask extends BaseRoboAsyncTask {
    @Override
    protected Object run() throws Exception {
        return fetchChapter();
    }

    @Inject
    UserService remoteApi;

    private String author;
    private int pageIndex;
    private String bookId;

    public ChapterDetailTask(Context context, String author,int pageIndex,String bookId){
        super(context);
        this.author=author;
        this.pageIndex=pageIndex;
        this.bookId=bookId;
    }

    protected SeriesInfo2 fetchChapter() throws Exception
    {
        return remoteApi.getBookAuthorInfo(author,pageIndex,bookId);
    }

    /**
     * Lets callers match a result to the page index they asked for.
     */
    public int getPageIndex() {
        return pageIndex;
    }
}
