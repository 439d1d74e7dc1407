/*
 * Loads one page of books for a tag and converts each BookItem into a Book; the API used depends
 * on MainActivity.isSpecialMode and, in that mode, on the loadMore flag, which must be set through
 * setLoadMore before the task runs.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.BookItem;
import com.pelverix.model.BookPage;
import app.bookmodel.BookSummary;

import app.api.BookApi;

import java.util.ArrayList;
import java.util.List;

/**
 * 免费小说页书籍加载Task!
 */
public class BookPageTask extends BaseRoboAsyncTask {

    @Inject
    BookApi service;
    String tagId = null;

    int page = 0;

    /**
     * Volatile so a value set through setLoadMore is visible to whichever thread runs loadBooks.
     */
    volatile boolean loadMore = false;

    boolean hasMore;

    @Override
    public Object run() throws Exception {
        return loadBooks();
    }

    public BookPageTask(Context context, String tagId, int page) {
        super(context);
        this.tagId = tagId;
        this.page = page;
    }

    public BookPageTask setLoadMore(boolean loadMore) {
        this.loadMore = loadMore;
        return this;
    }

    public List<Book> loadBooks() throws Exception {
        BookPage bookPage = null;
        // Outside special mode loadMore is ignored.
        if (MainActivity.isSpecialMode()) {
            if (loadMore) {
                bookPage = service.getFreeBookTagBooksExt(tagId, page);
            } else {
                bookPage = service.getFreeBookTagBooks(tagId, page);
            }
        } else {
            bookPage = service.getBookTagBooks(tagId, page);
        }
        // A null page returns null and leaves hasMore unchanged.
        if (bookPage == null) {
            return null;
        }
        hasMore = !bookPage.isEnd();
        List<BookItem> summaryList = bookPage.getBooks();
        List<Book> books = new ArrayList<Book>();
        for (BookItem summary : summaryList) {
            books.add(summary.toBook());
        }
        return books;
    }
}
