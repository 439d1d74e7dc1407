package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

/**
 * Runs when the reader closes a book: a book that is on the shelf is saved with the state it
 * was read to. A book not on the shelf is left out of it. The result tells whether it was saved.
 */
public class CloseBookTask extends BaseRoboAsyncTask<Boolean> {

    @Inject
    BookDao bookDao;

    private final Book book;

    public CloseBookTask(Context context, Book book) {
        super(context);
        this.book = book;
    }

    @Override
    protected Boolean run() throws Exception {
        if (book == null || bookDao.getBook(book.getBookID()) == null) {
            return false;
        }
        return bookDao.saveBook(book);
    }

    @Override
    protected boolean isOpened() {
        return false;
    }
}
