/*
 * Saves a list of book feeds through the DAO in the background and returns how many were saved.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookFeedDao;
import com.pelverix.model.BookFeed;

import java.util.List;

public class SaveBookListTask extends BaseRoboAsyncTask {


    @Inject
    BookFeedDao bookDao;

    List<BookFeed> books;

    @Override
    protected Object run() throws Exception {
        return saveBooks();
    }

    /**
     * Counts only feeds whose saveOrUpdate returns true; a null or empty list gives 0, and a DAO
     * exception stops the loop and propagates.
     */
    protected Integer saveBooks() throws Exception {
        int totalCount=0;
        if(books==null||books.size()==0)
            return totalCount;
        for (BookFeed book : books) {
            if(bookDao.saveOrUpdate(book)){
                totalCount++;
            }
        }
        return totalCount;
    }

    public SaveBookListTask(Context context, List<BookFeed> books) {
        super(context);
        this.books = books;
    }

}
