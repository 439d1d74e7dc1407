/*
 * Fills in missing chapter counts for the books listed in the read records. It loads those books,
 * filtered by the int array {101, 102}, from the book DAO. For each book with no stored update
 * info, it reads the chapter count through DownloadOnlineFreeBookTask and stores a new
 * BookUpdateInfo. The task returns no value; its effect is the stored records.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.db.UpdateExtraInfoDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookUpdateInfo;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;

import java.util.List;

public class LoadChapterCountTask extends BaseRoboAsyncTask {
    @Inject
    BookDao bookDao;

    @Inject
    ReadRecordDao bookIdDao;

    public LoadChapterCountTask(Context context) {
        super(context);
    }

    @Override
    protected Object run() throws Exception {
        return loadChapterCounts();
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    protected Void loadChapterCounts() throws Exception {
        // Called before any lookup or create on UpdateExtraInfoDao in this method.
        UpdateExtraInfoDao.loadInit();
        List<String> bookIds = bookIdDao.getBookIdList();
        List<Book> books = this.bookDao.getBookListByIds(bookIds, new int[]{101,102});
        // A null or empty book list ends the task without touching any records.
        if (books == null || books.size() == 0) {
            return null;
        }
        int chapterCount = 0;
        for (Book book : books) {
            try {
                BookUpdateInfo bui = UpdateExtraInfoDao.getBookExtraInfo(book.getBookID());
                // Books that already have update info are skipped, so existing records are never
                // overwritten.
                if (bui != null) {
                    continue;
                }
                chapterCount = DownloadOnlineFreeBookTask.getChapterSizeIfExists(book.getBookID());
                // A count of zero or less creates no record.
                if (chapterCount > 0) {
                    bui = BookUpdateInfo.getInstance(book.getBookID(), chapterCount);
                    UpdateExtraInfoDao.create(bui, "LoadChapterCountTask_run()");
                }
            } catch (Exception e) {
                // A failure for one book is logged, and the loop moves on to the next book.
                e.printStackTrace();
            }
        }
        return null;
    }
}
