/*
 * Fetches recommended books for updateTime from the remote UserService and drops any whose id
 * already appears in the local BookDao id map. Each kept entry gets updateTime stamped as its
 * time, and the filtered list replaces the result's book list. The id map read during the run
 * stays available through getBookIdMap.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.BookListResult;
import com.pelverix.model.BookRecommend;

import app.api.UserService;

import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookShelfTask extends BaseRoboAsyncTask {
    @Override
    protected Object run() throws Exception {
        return fetchNewBooks();
    }

    @Inject
    UserService remoteApi;

    @Inject
    BookDao bookDao;

    private Map<String, String> bookIdMap;
    private String updateTime;

    public BookShelfTask(Context context, String updateTime) {
        super(context);
        this.updateTime = updateTime;
    }

    protected BookListResult fetchNewBooks() throws Exception {
        try {
            // If the DAO throws, the error is printed and bookIdMap keeps its earlier value, null
            // on a first run. The remote call still goes ahead.
            bookIdMap = bookDao.getAllBookIdMap();
        } catch (Exception e) {
            e.printStackTrace();
        }
        BookListResult re = remoteApi.getRecBooksByDate(this.updateTime);

        // With no local id map there is nothing to filter against, so the server result is
        // returned as it is.
        if (bookIdMap == null) {
            return re;
        }

        List<BookRecommend> books = re.getBooks();

        // A null or empty book list leaves the result untouched. Otherwise the list is always
        // replaced, even when every book is already local and the new list is empty.
        if (books != null && books.size() > 0) {
            List<BookRecommend> filterValues = new ArrayList<>();
            for (BookRecommend book : books) {
                if (!bookIdMap.containsKey(book.getBookId())) {

                    //更新当前参照时间
                    if(StringUtil.isNotEmpty(updateTime)) {
                        book.setTime(updateTime);
                    }

                    filterValues.add(book);
                }
            }
            re.setBooks(filterValues);
        }

        return re;
    }

    public Map<String, String> getBookIdMap() {
        return bookIdMap;
    }

    public String getUpdateTime() {
        return updateTime;
    }
}
