package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.Collections;
import java.util.List;

/**
 * Builds the line shown under a shelf group: the titles of the books in it, joined by "、".
 * An empty group gives an empty string.
 */
public class BookTitleSummaryTask extends BaseRoboAsyncTask<String> {

    @Inject
    BookDao bookDao;

    private final int groupId;

    public BookTitleSummaryTask(Context context, int groupId) {
        super(context);
        this.groupId = groupId;
    }

    public int getGroupId() {
        return groupId;
    }

    @Override
    protected String run() throws Exception {
        List<Book> books = bookDao.queryBookListByGroupIds(Collections.singletonList(groupId));
        StringBuilder sb = new StringBuilder();
        if (books != null) {
            for (Book book : books) {
                if (sb.length() > 0) {
                    sb.append("、");
                }
                sb.append(book.getBookTitle());
            }
        }
        return sb.toString();
    }
}
