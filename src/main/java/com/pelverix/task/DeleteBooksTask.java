package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.task.specialbook.BuildInBookLoadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Deletes shelf groups and books. The books inside deleted groups are deleted too when
 * deleteBooks is true, and otherwise go back to the default group 0. A deleted book's id is kept
 * so that the built-in books pulled later don't bring it back; its reading record goes from the
 * shelf's cache of records as well as from the database.
 */
public class DeleteBooksTask extends BaseRoboAsyncTask<Void> {

    @Inject
    BookDao bookDao;

    @Inject
    BookGroupDao bookGroupDao;

    @Inject
    ReadRecordDao readRecordDao;

    private final List<Integer> groupIds;
    private final List<String> bookIds;
    private final boolean deleteBooks;

    public DeleteBooksTask(Context context, List<Integer> groupIds, List<String> bookIds, boolean deleteBooks) {
        super(context);
        this.groupIds = groupIds;
        this.bookIds = bookIds;
        this.deleteBooks = deleteBooks;
    }

    @Override
    protected Void run() throws Exception {
        List<String> ids = new ArrayList<String>();
        if (bookIds != null) {
            ids.addAll(bookIds);
        }
        if (groupIds != null && groupIds.size() > 0) {
            if (deleteBooks) {
                List<Book> groupBooks = bookDao.queryBookListByGroupIds(groupIds);
                if (groupBooks != null) {
                    for (Book book : groupBooks) {
                        ids.add(book.getBookID());
                    }
                }
            } else {
                bookDao.updateBookGroupIdToZero(groupIds);
            }
            bookGroupDao.deleteGroupList(groupIds);
        }
        if (ids.size() > 0) {
            bookDao.deleteBooks(ids);
            for (String id : ids) {
                readRecordDao.deleteReadRecord(id);
                ReadRecordAllListLoadTask.getReadRecordCache().remove(id);
                BuildInBookLoadTask.addRecentKeyword(id);
            }
        }
        return null;
    }
}
