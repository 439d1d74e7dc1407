/*
 * Loads one page of a user's book progress list from the user service, for the user ID and page
 * index given at construction.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ResultData;

import app.api.UserService;

/**
 * 查询远程章节信息的任务
 * 
 * @FileName: com.pelverix.task.GetChapterTask.java
 * @Package com.pelverix.task
 */
public class GetChapterTask extends BaseRoboAsyncTask
{

    @Inject
    UserService userService;

    private String userId;

    private int pageIndex;

    @Override
    protected Object run() throws Exception
    {
        return this.loadChapter();
    }

    public GetChapterTask(Context context, String userId, int pageIndex)
    {
        super(context);
        this.userId = userId;
        this.pageIndex = pageIndex;
    }

    /**
     * Sends userId and pageIndex to getBookProgressListPage unchecked and returns the result
     * unchanged.
     */
    protected ResultData loadChapter() throws Exception
    {
        return userService.getBookProgressListPage(userId, pageIndex);
    }

    /**
     * @return the pageIndex
     */
    public int getPageIndex()
    {
        // Lets callers match a result to the page it was requested for when several pages load.
        return pageIndex;
    }

}
