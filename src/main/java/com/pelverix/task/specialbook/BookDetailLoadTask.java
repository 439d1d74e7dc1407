/*
 * Fetches a book's reward list through the injected BookPacketService when the task runs in the
 * background; the book id and index given to the constructor are sent with the request, and
 * getIndex returns that index afterwards.
 */
package com.pelverix.task.specialbook;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.RewardList;

import app.api.BookPacketService;

public class BookDetailLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookPacketService bookService;

    private final String bookId;

    private final int index;

    public BookDetailLoadTask(Context context, String bookId, int index) {
        super(context);
        this.bookId = bookId;
        this.index = index;
    }

    public RewardList loadBookDetail() throws Exception {
        return bookService.loadRewardList(this.bookId, this.index);
    }

    @Override
    public Object run() throws Exception {
        return loadBookDetail();
    }

    public int getIndex() {
        return index;
    }
}
