/*
 * Finds how many free chapters a book has, preferring the locally stored BookExtraInfo and
 * otherwise asking the API and caching positive answers.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookExtraInfoDao;
import com.pelverix.model.BookExtraInfo;

import app.api.BookApi;

public class BookFreeCountTask extends BaseRoboAsyncTask {

    @Inject
    BookApi bookService;

    @Inject
    BookExtraInfoDao bookExtraDao;

    final String bookId;

    public BookFreeCountTask(Context context, String bookId) {
        super(context);
        this.bookId = bookId;
    }

    @Override
    public Object run() throws Exception {
        return fetchFreeCount();
    }

    /**
     * A stored record is returned as is, even with a count of zero, and only a positive API count
     * is saved. Errors are printed and swallowed, so the result is 0 when the API call fails, or
     * the API value when only the save failed.
     */
    public Integer fetchFreeCount() throws Exception{
        int freeCount=0;
        try {
            BookExtraInfo bookExtraInfo = bookExtraDao.getBookExtraInfo(bookId);
            if (bookExtraInfo != null) {
                return bookExtraInfo.getFreeCount();
            }
            freeCount = bookService.getStartChapter(bookId);
            if(freeCount>0){
                bookExtraInfo=new BookExtraInfo();
                bookExtraInfo.setBookId(bookId);
                bookExtraInfo.setFreeCount(freeCount);
                bookExtraDao.saveOrUpdate(bookExtraInfo);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return freeCount;
    }
}
