/*
 * Loads the chapter list of a book through DownloadOnlineFreeBookTask.getAndSaveChapterInfoList.
 * It stamps each chapter with its position in the returned list, then returns that same list.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookChapter;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;

import java.util.List;

public class LoadChapterInfoListTask extends BaseRoboAsyncTask
{
    @Override
    public Object run() throws Exception
    {
        return loadChapterInfoList();
    }

    private String bookId;

    public LoadChapterInfoListTask(Context context, String bookId)
    {
        super(context);
        this.bookId = bookId;
    }

    public List<com.pelverix.model.BookChapter> loadChapterInfoList() throws Exception
    {
        List<com.pelverix.model.BookChapter> bookChapters = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookId);

        // Positions are zero-based, so the third chapter in the list gets a tmpChapterIndex of 2.
        for (int i = 0; i < bookChapters.size(); i++)
        {
            BookChapter bookChapter = bookChapters.get(i);
            bookChapter.setTmpChapterIndex(i);
        }
        return bookChapters;

    }

}
