/*
 * Saves a list of books to the local database on a background task, first making sure each book's
 * file exists at its expected path. A missing file is copied there from the book's temporary
 * import file, but only if that file exists and is not empty. run walks the list once and counts
 * the books the DAO reports as saved, which becomes the task result. It also records a "true" or
 * "false" string per book ID, which callers read through getAddBookToDBStatus and can compare with
 * totalCount.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.zip.commons.FileUtils;

public class AddBooksToDbTask extends BaseRoboAsyncTask<Integer> {

    @Inject
    BookDao bookDao;

    private List<Book> bookList;
    private int successCount = 0;
    /**
     * Keyed by book ID, so books sharing an ID keep only the last outcome. For example, three
     * books where the second fails give a result of 2 and the map {id1:"true", id2:"false",
     * id3:"true"}.
     */
    private Map<String, String> addBookToDBStatus = new HashMap<String, String>();

    @Override
    protected boolean isOpened() {
        return false;
    }

    public AddBooksToDbTask(Context c, List<Book> bookList) {
        super(c);
        this.bookList = bookList;
    }

    @Override
    protected Integer run() throws Exception {
        // An empty list is treated as an error rather than as zero books saved.
        if (bookList == null || bookList.size() == 0) {
            throw new Exception("bookList is null!");
        }
        for (Book b : bookList) {
            if (handleBookToDB(b)) {
                successCount++;
                addBookToDBStatus.put(b.getBookID(), "true");
                continue;
            }
            addBookToDBStatus.put(b.getBookID(), "false");
        }
        return successCount;
    }

    public int totalCount() {
        if (bookList == null) {
            return 0;
        }
        return bookList.size();
    }

    private boolean handleBookToDB(Book b) throws Exception {
        File bookFileOld = null;
        // Copy failures are only printed, so the book is still saved and counted even if its file
        // could not be put in place.
        try {
            bookFileOld = new File(PathUtil.getBookFilePath(b));
            if (!bookFileOld.exists()) {
                File tmp = new File(b.getTmpImportFilePath());
                if (tmp.exists() && tmp.length() > 0) {
                    FileUtils.copyFile(tmp, bookFileOld);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        AnalyticsHelper.recordValue(this.getContext(),
                b.getBookID(), b.getBookScore(), 1);
        // Every book added this way is stamped with category "1" and the current time, and the
        // DAO's boolean decides its reported status.
        b.setPrimaryCategory("1");
        b.setDownloadTime(System.currentTimeMillis());
        return bookDao.saveBook(b);
    }

    public Map<String, String> getAddBookToDBStatus() {
        return addBookToDBStatus;
    }
}
