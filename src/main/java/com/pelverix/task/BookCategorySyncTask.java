/*
 * Fetches the recommended book list for one category in the background and stores each book in the
 * local database. doInBackground calls downloadBooks, which asks BookApi for the list and passes a
 * non-empty result to saveBooks. saveBooks looks up the Book DAO and writes each entry on its own.
 */
package com.pelverix.task;

import com.core.sdk.task.BackgroundTask;
import com.pelverix.db.DBHelper;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.List;

import app.api.BookApi;
import app.stats.TimedCode;

public class BookCategorySyncTask extends BackgroundTask {

    /**
     * Sent unchanged to getNewRecommendBooks as the category to fetch.
     */
    final int categoryId;

    @Override
    protected Object doInBackground() throws Exception {
        return this.downloadBooks();
    }

    /**
     * Always returns true. A failed download or a failed save is only printed, so the result
     * cannot tell success from failure.
     */
    protected Boolean downloadBooks() throws Exception {
        List<Book> books = null;
        try {
            BookApi api=new BookApi();
            books = api.getNewRecommendBooks(categoryId).getBooks();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (books != null && books.size() > 0) {
            try {
                this.saveBooks(books);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Runs for any non-empty list, even when saveBooks threw, so the downloaded flag can
            // be set when nothing was stored.
            AppPreferences.markHobbyListDownloaded();
        }
        return true;
    }

    public BookCategorySyncTask(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns without writing anything when the list is empty, no DBHelper instance exists, or the
     * DAO lookup fails.
     */
    private void saveBooks(List<Book> bks) {
        if (bks == null || bks.size() == 0) {
            return;
        }

        DBHelper dbHelper = DBHelper.getDBHelperInstance();
        if (dbHelper == null) {
            return;
        }

        Dao dao = null;
        try {
            dao = dbHelper.getDao(Book.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        if (dao == null) {
            return;
        }

        // A single TimedCode is created here and shared by every book in this batch.
        TimedCode timedCode = TimedCode.create("006");

        // Each book gets its own try block, so one row that fails does not stop the rest.
        // createOrUpdate inserts a new row or overwrites an existing one.
        for (Book b : bks) {
            try {
                b.setPrimaryCategory("1");
                b.setBookSF(timedCode);
                dao.createOrUpdate(b);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
