/*
 * Loads a Book, trying the local database first and falling back to the book-detail API;
 * fromNetwork tells callers which path was taken.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import app.api.BookApi;

import commonutil.StringUtil;

/**
 * 书籍加载Task!
 */
public class BookLoadTask extends BaseRoboAsyncTask {
    private String bookId = null;
    private boolean fromNetwork;
    private String source;

    @Inject
    BookApi service;

    @Inject
    BookDao bookDao;

    @Override
    public Object run() throws Exception {
        return loadBook();
    }


    public BookLoadTask(Context context, String bookId, String source) {
        super(context);
        this.bookId = bookId;
        this.source = source;
    }

    public boolean isFromNetwork() {
        return fromNetwork;
    }

    public Book loadBook() throws Exception {

        Book result = null;
        // The database is consulted only for a non-empty ID without ":::", e.g. "123:::x" goes
        // straight to the network; a database error is logged and also falls through.
        if(StringUtil.isNotEmpty(bookId)&&bookId.indexOf(":::")<0){
            try{
                Book tmpBook=bookDao.getBook(bookId.split(":::")[0]);
                if(tmpBook!=null){
                    result=tmpBook;
                    return result;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        
        // Set before the request, so it stays true even when the network call fails and null is
        // returned.
        fromNetwork=true;
        try {
            result=service.getBookDetail(bookId, source).getBook();
        }catch (Exception e){
            e.printStackTrace();
        }
        return result;
    }
}
