/*
 * Fetches recommended new books for one category and drops those whose IDs are already stored
 * locally. Every book kept is tagged with a single TimedCode created once per call.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import app.api.BookApi;
import app.stats.TimedCode;
import commonutil.StringUtil;
import ads.BookCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 新刊推荐
 * 
 * 
 */
public class GetNewBooksTask extends BaseRoboAsyncTask
{
    @Inject
    BookDao bookDao;
    int     categoryId = 0;

    @Override
    public Object run() throws Exception
    {
        return this.loadNewBooks();
    }

    public GetNewBooksTask(Context context, int categoryId)
    {
        super(context);
        this.categoryId = categoryId;
    }

    public List<Book> loadNewBooks() throws Exception
    {
        BookCollection bookCollection = new BookApi().getNewRecommendBooks(categoryId);
        // A null collection is an error, while an empty or null book list returns null instead of
        // an empty list.
        if (bookCollection == null) throw new Exception("获取书籍信息失败[01]");
        List<Book> tmpList = bookCollection.getBooks();
        Map<String, String> bookIds = null;
        if (null != tmpList && tmpList.size() > 0)
        {
            // A failed local lookup is ignored; bookIds stays null, and then no book is filtered
            // out.
            try
            {
                bookIds = bookDao.getAllBookIdMap();
            }
            catch (Exception e)
            {
            }
            List<Book> nList = new ArrayList<Book>();
            TimedCode sf = TimedCode.create("006");
            for (Book b : tmpList)
            {
                // IDs are lowercased before the lookup, so a match happens only when the map's
                // keys are lowercase too.
                String bid = StringUtil.toLowerCase(b.getBookID());
                if (bookIds != null && bookIds.containsKey(bid)) continue;
                b.setBookSF(sf);
                nList.add(b);
            }
            return nList;
        }
        return null;
    }

}
