/*
 * Looks up the most recently read book: it reads the last-read record string, takes its first
 * comma-separated field as the book ID and loads that book from the book DAO.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import commonutil.StringUtil;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;

public class LoadLastReadBookTask extends BaseRoboAsyncTask {

    @Inject
    ReadRecordDao readRecordDao;

    @Inject
    BookDao bookDao;

    public LoadLastReadBookTask(Context context) {
        super(context);
    }

    @Override
    public Object run() throws Exception {
        return loadLastReadBook();
    }

    public Book loadLastReadBook() throws Exception {
        String bookIdStr = readRecordDao.getLastReadBookStr();
        // An empty record returns null. A record such as "123,45" yields the ID "123".
        if (StringUtil.isEmpty(bookIdStr)) return null;
        String bookId = bookIdStr.split(",")[0];
        return bookDao.getBook(bookId);
    }

    @Override
    protected int getRetryCount()
    {
        // Overrides the base task's retry count with zero.
        return 0;
    }

    @Override
    protected boolean isOpened()
    {
        return false;
    }
}
