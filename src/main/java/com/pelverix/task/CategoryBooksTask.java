/*
 * Fetches one page of books for a category string through BookApi.getBooksByPartner; any API
 * exception propagates out of run.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;

import app.api.BookApi;

import java.util.List;

/**
 * 类别书籍加载
 */
public class CategoryBooksTask extends BaseRoboAsyncTask {
    String category = null;

    /**
     * Passed to the API as given; the task applies no paging logic of its own.
     */
    int page = 0;

    @Inject
    BookApi service;

    @Override
    public Object run() throws Exception {
        return loadCategoryBooks();
    }
    
    public CategoryBooksTask(Context context, String category, int page) {
        super(context);
        this.category = category;
        this.page = page;
    }

    public List<Book> loadCategoryBooks() throws Exception {
        return service.getBooksByPartner(category, page);
    }
}
