/*
 * Fetches a book's reward ranking info from the injected BookApi for one book ID.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;

import app.api.BookApi;
import ads.RewardRankInfo;

public class BookInfoTask2 extends BaseRoboAsyncTask {

    @Inject
    BookApi repository;

    private String bookId;

    public BookInfoTask2(Context context,String bookId)
    {
        super(context);
        this.bookId=bookId;
    }

    @Override
    protected Object run() throws Exception {
        return fetchBookInfo();
    }

    /**
     * 获取打赏信息
     */

    protected RewardRankInfo fetchBookInfo() throws Exception {

        // The second argument is always false in this task.
        return repository.getBookAwardInfo(bookId,false);
    }
}
