/*
 * Fetches books for an ID string from the API and, when that yields nothing, falls back to one
 * book from the local database.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import app.api.BookApi;

import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class BooksByIdsTask extends BaseRoboAsyncTask<List<Book>> {

    String ids=null;
    @Inject
    BookApi service;

    @Inject
    BookDao bookDao;

    public BooksByIdsTask(Context context, String ids) {
        super(context);
        this.ids = ids;
    }

    @Override
    public List<Book> run() throws Exception {
        List<Book> result = null;
        try {
            // A network exception is logged and handled like an empty result.
            result = service.getBooksByIds(ids);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (result != null && result.size() > 0) {
            return result;
        }
        // The fallback runs only for a non-empty string without ":::"; it returns a one-element
        // list if found, otherwise the remote result as it was, null or empty.
        if(StringUtil.isNotEmpty(ids)&&ids.indexOf(":::")<0){
            Book book=null;
            try {
                book=bookDao.getBook(ids.split(":::")[0]);
            }catch (Exception e){
                e.printStackTrace();
            }
            if(book!=null){
                result=new ArrayList<>();
                result.add(book);
            }
        }
        return result;
    }

    public String getIds() {
        return ids;
    }
}
