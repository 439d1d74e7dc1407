/*
 * Saves a shelf group through the group DAO, then assigns books to it by id. For type 3, ids
 * missing from the local book table are batched into one API request. The fetched books are saved
 * locally under the group before the bulk group update runs over the whole id list. If sf was set
 * through the chained setter before the task runs, it is stamped on those fetched books.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;

import app.api.BookApi;
import app.stats.TimedCode;

import java.util.List;

/**
 * Creates a shelf group (type 1), renames one (type 2) or creates one for a book list (type 3),
 * then moves the given books into it. Type 3 first fetches the books that are not on the shelf.
 */
public class CreateBookGroupTask extends BaseRoboAsyncTask {

    @Inject
    BookGroupDao bookGroupDao;

    @Inject
    BookDao bookDao;

    @Inject
    BookApi bookApi;

    private final BookGroup bookGroup;
    private final int type;
    private final List<String> bookIdList;
    private TimedCode sf;

    public CreateBookGroupTask(Context context, BookGroup bookGroup, int type, List<String> bookIdList) {
        super(context);
        this.bookGroup = bookGroup;
        this.type = type;
        this.bookIdList = bookIdList;
    }

    /**
     * The source that the books fetched for a book list are saved with.
     */
    public CreateBookGroupTask setSf(TimedCode sf) {
        this.sf = sf;
        return this;
    }

    public List<String> getBookIdList() {
        return bookIdList;
    }

    @Override
    protected Object run() throws Exception {
        BookGroup group = bookGroupDao.createOrUpdateBookGroup(bookGroup);
        // When there are no ids, or the DAO gives back no group, the group (possibly null) is the
        // result and no book is touched.
        if (group == null || bookIdList == null || bookIdList.size() == 0) {
            return group;
        }
        if (type == 3) {
            // Missing ids are joined with ":::": if a and c are absent, the request string is
            // "a:::c". Ids already on the shelf are skipped, so only absent books are requested.
            StringBuilder ids = new StringBuilder();
            for (String id : bookIdList) {
                if (bookDao.getBook(id) == null) {
                    if (ids.length() > 0) {
                        ids.append(":::");
                    }
                    ids.append(id);
                }
            }
            if (ids.length() > 0) {
                List<Book> books = bookApi.getBooksByIds(ids.toString());
                if (books != null) {
                    long now = System.currentTimeMillis();
                    for (Book book : books) {
                        book.setDownloadTime(now);
                        book.setGroupId(group.getGroupId());
                        book.setPrimaryCategory("1");
                        if (sf != null) {
                            book.setBookSF(sf);
                        }
                        bookDao.saveBook(book);
                    }
                }
            }
        }
        // Runs for every type and covers ids that were already local as well as the ones just
        // saved.
        bookDao.updateBooksGroupId(bookIdList, group.getGroupId());
        return group;
    }

    @Override
    protected void onSuccess(Object group) throws Exception {
        onSuccess((BookGroup) group);
    }

    protected void onSuccess(BookGroup group) throws Exception {
        super.onSuccess(group);
    }
}
