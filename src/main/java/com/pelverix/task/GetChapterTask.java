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
    UserService bookApi;

    private String bookId;

    private int chapterIndex;

    @Override
    protected Object run() throws Exception
    {
        return this.loadChapter();
    }

    public GetChapterTask(Context context, String bookId, int index)
    {
        super(context);
        this.bookId = bookId;
        this.chapterIndex = index;
    }

    /**
     * Sends bookId and chapterIndex to getBookProgressListPage unchecked and returns the result
     * unchanged.
     */
    protected ResultData loadChapter() throws Exception
    {
        return bookApi.getBookProgressListPage(bookId, chapterIndex);
    }

    /**
     * @return the chapterIndex
     */
    public int getChapterIndex()
    {
        // Lets callers tell which requested index a finished result belongs to.
        return chapterIndex;
    }

}
