/*
 * Imports a list of local book files into the book database and reports progress to an optional
 * Handler. For a .mobi file, run goes through importFiles to MobiImportTask. Any other file goes
 * to BookImportHelper, which builds the Book record and then applies the file-type details. Before
 * saving, each record is adjusted against the URL map already in the database and given the
 * configured group and source. Success and failure counters are reset on each run and feed the
 * progress messages.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;

import app.book.MobiImportTask;
import commonutil.FileUtil2;
import commonutil.StringUtil;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 本地书籍导入
 *
 */
public class BookFileImportTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDao;

    /**
     * Set by the constructor. A null or empty list makes importFiles return at once, without
     * touching the database.
     */
    List<File> files = null;
    private Handler handler = null;
    /**
     * When true, each saved book is marked with source 4 instead of the 2 that BookImportHelper
     * assigns.
     */
    private boolean replaceExisting = false;
    private int groupId = 0;
    private int failCount = 0;
    private int successCount = 0;

    @Override
    protected Object run() throws Exception {
        return this.importFiles();
    }

    public BookFileImportTask(Context context, List<File> files, Handler handler) {
        super(context);
        this.files = files;
        this.handler = handler;
    }

    public void setReplaceExisting(boolean replaceExisting) {
        this.replaceExisting = replaceExisting;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    /**
     * Always returns null. The outcome reaches the caller only through Handler messages with what
     * = 1.
     */
    protected Void importFiles() throws Exception {
        if(files==null||files.size()==0){
            return null;
        }

        failCount = 0;
        successCount = 0;

        // A snapshot of the stored book IDs, taken before the loop. Books saved during this run do
        // not appear in it.
        Map<String, BookDao.BookFileInfo> old = bookDao.getBookUrlMapFromDB();

        // Ensures the default book directory exists before any file is parsed.
        FileUtil2.mkDir(PathUtil.getBookDefaultDir());

        final int size = files.size();

        for (File file : files) {
            Book b;
            // The path is lower-cased and trimmed before the suffix test, so "BOOK.MOBI" also
            // takes the mobi branch.
            if (StringUtil.toLowerCase(file.getAbsolutePath()).trim().endsWith(".mobi")) {
                b = null;
                try {
                    MobiImportTask importTask = new MobiImportTask(this.getContext(), file.getAbsolutePath());
                    b = importTask.parseMobi();
                    // If parsing throws, b stays null. If parseMobi returns null, this call throws
                    // and is caught, and b is still null.
                    b.setEbookCoverURL(file.getAbsolutePath());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // createBookFromFile always returns a Book, so the null check below only ever
                // skips mobi files that failed.
                b = BookImportHelper.createBookFromFile(file);
                BookImportHelper.applyFileInfo(b.getTmpImportFilePath(), file.getName(), b);
            }

            // A skipped file counts as neither a success nor a failure, so completeCount stays
            // below size for the rest of the run.
            if (b == null) {
                continue;
            }

            // A book whose ID is not in the stored map has its URL cleared before it is saved.
            if (!old.containsKey(b.getBookID())) {
                b.setBookURL(null);
            }

            try {
                if (this.replaceExisting) {
                    b.setBookFrom(4);
                }
                b.setGroupId(groupId);
                bookDao.saveBook(b);

                successCount++;
            } catch (Exception e) {
                failCount++;
                e.printStackTrace();
            }

            // Counts the files saved or failed so far. It excludes files skipped above.
            int completeCount = successCount + failCount;

            // A message is sent after every file when size is a multiple of 4. Otherwise one is
            // sent only when completeCount equals size. With 8 files every save reports; with 5
            // files only the fifth one does.
            if (handler != null && (completeCount == size || size%4==0)) {
                Message m = new Message();
                m.what = 1;
                // The percentage is rounded to the nearest whole number. For example, 3 of 8 files
                // gives 37.5, which becomes 38.
                float per = completeCount * 100F / size;
                per = Math.round(per);
                // The failure count is added to the text only when it is above zero. The book ID
                // is then added after a "#" separator.
                StringBuffer message = new StringBuffer("完成进度:" + ((int) per) + "%(总共" + size + "本)，成功" + completeCount + "本");
                if (failCount > 0) {
                    message.append(",失败" + failCount + "本");
                }

                String msg = message.toString();

                //然后附加一些信息
                msg += ("#" + b.getBookID());

                m.obj = msg;
                // arg1 carries the total file count and arg2 the number of successful saves, so a
                // receiver does not need to parse the text.
                m.arg1 = size;
                m.arg2 = successCount;
                handler.sendMessage(m);
            }
        }

        return null;
    }
}
