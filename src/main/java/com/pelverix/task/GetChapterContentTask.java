package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ResultData;

import app.api.UserService;

import javax.inject.Inject;

/**
 * Runs one getUserHomePageExtend request for a book id and an index.
 */
public class GetChapterContentTask extends BaseRoboAsyncTask
{

    @Inject
    UserService bookApi;

    private String    bookId;

    private int       chapterIndex;

    @Override
    protected Object run() throws Exception
    {
        return this.loadChapterContent();
    }

    public GetChapterContentTask(Context context, String bookId, int chapterIndex)
    {
        super(context);
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
    }

    protected ResultData loadChapterContent() throws Exception
    {
        // The argument order is index first, then bookId, unlike the constructor. The result is
        // returned unchanged.
        return bookApi.getUserHomePageExtend(chapterIndex, bookId);
    }

    /**
     * @return the chapterIndex
     */
    public int getChapterIndex()
    {
        return chapterIndex;
    }

}
