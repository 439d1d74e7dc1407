/*
 * Loads the books for a list of ids from the local BookDao and returns them keyed by each book's
 * own id. The id list stays readable through getBookIds.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookListByIdsTask extends BaseRoboAsyncTask<Map<String,Book>> {

    private List<String> bookIds;

    @Inject
    BookDao bkDao;

    public BookListByIdsTask(Context context, List<String> bookIds)
    {
        super(context);
        this.bookIds=bookIds;
    }

    @Override
    protected Map<String,Book> run() throws Exception {
        List<Book> list = bkDao.getBookListByIds(bookIds);
        // No match gives null, not an empty map. If two books share an id, the later one in the
        // DAO's list replaces the earlier one.
        if(list!=null&&list.size()!=0)
        {
            Map<String,Book> m=new HashMap<>();
            for(Book b:list){
                m.put(b.getBookID(),b);
            }
            return m;
        }

        return null;
    }

    public List<String> getBookIds() {
        return bookIds;
    }

}
