/*
 * Saves a list of books to the database, merging each with its stored copy through
 * LoadBookTask.mergeBookInfo before writing it.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.List;

/**
 * 多个图书保存Task!
 */
public class SaveBooksTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDao;

    List<Book> books = null;

    @Override
    public Object run() throws Exception {
        return doLoad();
    }


    public SaveBooksTask(Context context, List<Book> books) {
        super(context);
        this.books = books;
    }

    @Override
    protected int getRetryCount() {
        return 1;
    }

    public Boolean doLoad() throws Exception {
        // Null or empty input returns false without touching the database.
        if (books == null || books.size() == 0) {
            return false;
        }
        for (Book book : books) {
            try {
                LoadBookTask.mergeBookInfo(book,bookDao.getBook(book.getBookID()));
                bookDao.saveBook(book);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}
