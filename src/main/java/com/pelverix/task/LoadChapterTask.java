/*
 * Fetches one chapter page of a book by index from the injected BookPacketService. getChapterIndex
 * exposes the requested index, so a caller can match the ExPage result to its request.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.ExPage;

import app.api.BookPacketService;

public class LoadChapterTask extends BaseRoboAsyncTask
{
@Inject
    BookPacketService dataService;

    @Override
    protected Object run() throws Exception
    {
        return this.loadChapter();
    }

    private final String bookId;

    /**
     * The initial value of 1 is always replaced by the constructor argument.
     */
    private int chapterIndex = 1;

    public LoadChapterTask(Context context, String bookId, int chapterIndex)
    {
        super(context);
        this.bookId = bookId;
        this.chapterIndex = chapterIndex;
    }

    protected ExPage loadChapter() throws Exception
    {
        return dataService.getChapterByIndex(bookId, chapterIndex);
    }

    public int getChapterIndex()
    {
        return chapterIndex;
    }
}
