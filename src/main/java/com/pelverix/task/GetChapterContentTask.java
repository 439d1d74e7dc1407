package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ResultData;

import app.api.UserService;

import javax.inject.Inject;

/**
 * Runs one getUserHomePageExtend request for a user id and a page index.
 */
public class GetChapterContentTask extends BaseRoboAsyncTask
{

    @Inject
    UserService userService;

    private String    userId;

    private int       pageIndex;

    @Override
    protected Object run() throws Exception
    {
        return this.loadChapterContent();
    }

    public GetChapterContentTask(Context context, String userId, int pageIndex)
    {
        super(context);
        this.userId = userId;
        this.pageIndex = pageIndex;
    }

    protected ResultData loadChapterContent() throws Exception
    {
        // The argument order is index first, then userId, unlike the constructor. The result is
        // returned unchanged.
        return userService.getUserHomePageExtend(pageIndex, userId);
    }

    /**
     * @return the pageIndex
     */
    public int getPageIndex()
    {
        return pageIndex;
    }

}
