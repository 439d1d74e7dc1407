package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.SeriesInfo2;

import app.api.UserService;

/**
 * The md5Pw argument is forwarded unchanged as chapterKey with the book id and index.
 */
public class ChapterDetailTask extends BaseRoboAsyncTask {
    @Override
    protected Object run() throws Exception {
        return fetchChapter();
    }

    @Inject
    UserService remoteApi;

    private String bookId;
    private int chapterIndex;
    private String chapterKey;

    public ChapterDetailTask(Context context, String bookId,int chapterIndex,String md5Pw){
        super(context);
        this.bookId=bookId;
        this.chapterIndex=chapterIndex;
        this.chapterKey=md5Pw;
    }

    protected SeriesInfo2 fetchChapter() throws Exception
    {
        return remoteApi.getBookAuthorInfo(bookId,chapterIndex,chapterKey);
    }

    /**
     * Lets callers match a result to the chapter index they asked for.
     */
    public int getChapterIndex() {
        return chapterIndex;
    }
}
