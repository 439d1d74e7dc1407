/*
 * Checks in the local book database that every given book ID has a primary category set, returning
 * the result and also keeping it for getAllCategorized.
 */
package com.pelverix.task.specialbook;

import commonutil.StringUtil;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.ArrayList;
import java.util.List;

/**
 * 校验内置书籍是否已分类
 */
public class BuiltInBookCheckTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDatabase;

    private boolean allCategorized=false;

    private List<String> bookIds;

    public BuiltInBookCheckTask(Context context, String bookId) {
        super(context);
        bookIds = new ArrayList<>(1);
        bookIds.add(bookId);
    }

    public BuiltInBookCheckTask(Context context, List<String> bookIds) {
        super(context);
        this.bookIds = bookIds;
    }

    /**
     * Stops at the first failing ID: a null or empty ID list, a book missing from the database, or
     * a primary category that is empty or trims to "0" all give false. For example, IDs a and b
     * with categories "1" and " 0 " fail on b, while books saved by BuildInBookLoadTask get "1"
     * and pass.
     */
    protected Boolean checkBooksCategorized() throws Exception {
        if(bookIds==null||bookIds.size()==0){
            allCategorized=false;
            return false;
        }

        int count = bookIds.size();

        for(int i=0;i<count;i++)
        {
            String bookId = bookIds.get(i);
            Book book = bookDatabase.getBook(bookId);
            if(book==null) {
                allCategorized=false;
                return false;
            }

            String pCid = book.getPrimaryCategory();
            if(StringUtil.isEmpty(pCid)||"0".equals(pCid.trim())) {
                allCategorized=false;
                return false;
            }
        }
        allCategorized=true;
        return true;
    }

    @Override
    protected Object run() throws Exception {
        return checkBooksCategorized();
    }

    @Override
    protected final boolean isOpened() {
        return false;
    }

    public boolean getAllCategorized()
    {
        return allCategorized;
    }
}
