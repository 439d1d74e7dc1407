/*
 * Builds the book list for a shelf group, optionally first scanning the default book directory and
 * importing files not yet in the database. Without fromLocal, doLoad only records the book count
 * and returns the group's list; with it, each matching file is matched by name stem against stored
 * book URLs, and unknown files are imported from a JSON info file or built from the file itself.
 * Progress text goes to the handler when showProgress is set, and the static import helpers can
 * also be called on their own with a BookDao.
 */
package com.pelverix.task;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.service.SettingService;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;

import commonutil.FileUtil2;
import commonutil.JsonUtil;

import com.pelverix.model.BookFileInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 扫描本地图书任务!
 */
public class ScanLocalBooksTask extends BaseRoboAsyncTask {
    /**
     * Shared across instances and only written through setLastBookCount under lock.
     */
    private static long lastBookCount=0;
    private static final Object lock=new Object();
    @Inject
    BookDao bookDao;

    @Inject
    BookGroupDao groupDao;

    boolean fromLocal = false;

    Handler handler = null;

    boolean showProgress = false;

    private BookGroup group = null;

    /**
     * scanned counts files passed to reportProgress, total the matched directory entries; both
     * feed the progress percentage.
     */
    int scanned = 0;
    int total = 0;

    @Override
    public Object run() throws Exception {
        return doLoad();
    }

    public ScanLocalBooksTask(Context context, BookGroup group, boolean fromLocal, Handler handler, boolean showProgress) {
        super(context);
        this.group = group;
        this.fromLocal = fromLocal;
        this.handler = handler;
        this.showProgress = showProgress;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    private static void setLastBookCount(long count){
        synchronized (lock){
            lastBookCount=count;
        }
    }
    
    public List<Book> doLoad() throws Exception {
        if (!fromLocal) {
            setLastBookCount(bookDao.getBookCount());
            // group must be non-null here and in the scan path, since its group ID selects the
            // returned list.
            return bookDao.getBookList(group.getGroupId(), groupDao.getAllBookGroupIdMap());
        }
        Map<String, BookGroup> allGroups = groupDao.getBookGroupMap();
        // Keyed by file name without suffix; each key is removed once seen, so a second file with
        // the same stem but another extension goes through the import branch.
        Map<String, BookDao.BookFileInfo> map_book_url = bookDao.getBookUrlMapFromDB();
        File bookFile = new File(PathUtil.getBookDefaultDir());
        // listFiles yields null when the directory is missing or unreadable, which skips the scan
        // and just returns the list.
        File[] files = bookFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                // Accepts by extension only, ignoring case; directories with such names pass here
                // and are dropped by the isFile check below.
                if (file == null) {
                    return false;
                }
                String name = file.getName().toLowerCase();
                if (name.endsWith(".epub") || name.endsWith(".txt") || name.endsWith(".pdf")
                        || name.endsWith(".ylepub") || name.endsWith(".yltxt") || name.endsWith(".ylpdf")) {
                    return true;
                }
                return false;
            }
        });
        Map<String, String> map_book_url_local = new HashMap<String, String>();
        if (files != null && files.length > 0) {
            // total counts every accepted entry, including ones skipped later, so the percentage
            // can stay below 100.
            total = files.length;
            for (File file : files) {
                if (file.isFile()) {
                    String fileName = FileUtil2.getFileName(file);
                    String fileNameNoSuffix = FileUtil2.getFileNameNoSuffix(file);
                    if (map_book_url.containsKey(fileNameNoSuffix)) {
                        map_book_url_local.put(map_book_url.get(fileNameNoSuffix).getBookId(), null);
                        map_book_url.remove(fileNameNoSuffix);
                        reportProgress();
                    } else {
                        // Files whose stem ReadBookTask reports as cached are skipped without
                        // progress.
                        if (ReadBookTask.isCachedById(fileNameNoSuffix)) {
                            continue;
                        }

                        try {

                            // For these formats a failed JSON import falls back to importLocalBook
                            // instead of dropping the file.
                            if (fileName.toLowerCase().endsWith(".ylepub") || fileName.toLowerCase().endsWith(".yltxt") || fileName.toLowerCase().endsWith(".ylpdf")) {
                                String jsonPath = FileNameUtil.getInfoPath(file.getAbsolutePath());
                                if (jsonPath != null && FileUtil2.fileExist(jsonPath)) {
                                    try {
                                        importBookFromJson(jsonPath, bookDao, allGroups);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        //导入失败的话，就进行自己制造一条记录
                                        importLocalBook(file, fileName, bookDao);
                                    }
                                } else {
                                    importLocalBook(file, fileName, bookDao);
                                }
                                reportProgress();
                            } else if (fileName.toLowerCase().endsWith(".epub") || fileName.toLowerCase().endsWith(".txt") || fileName.toLowerCase().endsWith(".pdf")) {
                                String jsonPath = FileNameUtil.getInfoPath(file.getAbsolutePath());
                                if (jsonPath != null && FileUtil2.fileExist(jsonPath)) {
                                    // Here a failed JSON import has no fallback: the exception
                                    // reaches the outer catch, is logged, and no progress is
                                    // reported.
                                    importBookFromJson(jsonPath, bookDao, allGroups);
                                } else {
                                    Book book = BookImportHelper.createBookFromFile(file);
                                    book.setBookFormat(book.getBookTypeByBookURL(fileName).name());
                                    // The stored URL is lowercased, unlike importLocalBook, which
                                    // keeps the path's case.
                                    book.setBookURL(file.getAbsolutePath().toLowerCase());
                                    book.setGroupId(0);
                                    bookDao.saveBook(book);
                                }
                                reportProgress();
                            } else {
                                continue;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        setLastBookCount(bookDao.getBookCount());
        return bookDao.getBookList(group.getGroupId(), groupDao.getAllBookGroupIdMap());
    }

    private void reportProgress() {
        // Without showProgress or with no files nothing is counted; handler must be non-null when
        // showProgress is true.
        if (!isShowProgress()) {
            return;
        }
        if (total == 0) {
            return;
        }
        scanned++;
        // Only every second item sends a message: with total 10, scanned 4 reports round(400/10) =
        // 40%.
        if (scanned % 2 == 0) {
            Message message = Message.obtain();
            message.what = SettingService.WHAT_SCAN_PROGRESS;
            message.arg1 = 0;
            String txt = "扫描进度" + Math.round(scanned * 100F / total) + "%(总共" + total + "本书)，已扫描" + scanned + "本";
            message.obj = txt;
            handler.sendMessage(message);
        }
    }


    /**
     * Reads a Book from a JSON file and saves it, swapping in the local cover when that file
     * exists; a null parse throws so callers can fall back.
     */
    public static void importBookFromJson(String jsonPath, BookDao bookDao, Map<String, BookGroup> allGroups) throws Exception {
        String jsonStr = FileUtil2.getFileForText(jsonPath);
        Book book = JsonUtil.getGson().fromJson(jsonStr, Book.class);
        if (book == null) {
            throw new Exception("Invalid jsonStr");
        }
        String coverURL = PathUtil.getCoverPath(book);
        if (coverURL != null && FileUtil2.fileExist(coverURL)) {
            book.setBookCoverURL(coverURL);
        }
        String sourceGroup = String.valueOf(book.getGroupId());

        // A nonzero group ID not among the keys of allGroups, or any nonzero ID when allGroups is
        // null, becomes 0; e.g. group 7 with keys "1" and "2" is moved to 0.
        if (book.getGroupId() != 0 && (allGroups == null || !allGroups.containsKey(sourceGroup))) {
            //源书籍的分组不存在时，将其放置到未分组去!
            //注意，这里只允许分组ID为0或者Sourcegroup一种!
            book.setGroupId(0);
        }

        bookDao.saveBook(book);
    }

    public static void importLocalBook(File file, String fileName, BookDao bookDao) throws Exception {
        // The .pngx path is the target cover; if absent, three other candidates are tried in order
        // and the first found is renamed to it.
        String pngCover = PathUtil.coverPath + fileName + ".pngx";
        File coverFile = new File(pngCover);
        if (!coverFile.exists()) {
            String coverPath1 = FileNameUtil.getCoverPath(file.getPath());
            if (coverPath1 != null) {
                coverFile = new File(coverPath1);
            }
            if (!coverFile.exists()) {
                coverFile = new File(PathUtil.coverPath + fileName + ".png");
            }
            if (!coverFile.exists()) {
                String defCover = FileNameUtil.getCoverPath(file.getAbsolutePath());//如果封面不存在，让它找出一个替代封面!
                if (defCover != null) {
                    coverFile = new File(defCover);
                }
            }

            // The rename is skipped when the found file already is the target, compared ignoring
            // case and spaces.
            if (coverFile.exists() && !pngCover.trim().toLowerCase().replace(" ", "").equalsIgnoreCase(coverFile.getAbsolutePath().trim().toLowerCase().replace(" ", ""))) {
                coverFile.renameTo(new File(pngCover));
            }
        }

        // Re-read from the target path, so a failed rename or no cover falls back to the cover
        // from the file's own metadata.
        coverFile = new File(pngCover);
        Book book = new Book();
        book.setBookURL(file.getAbsolutePath());
        book.setBookFormat(book.getBookTypeByBookURL(fileName).name());
        book.setBookSize((int) file.length());
        book.setBookFrom(0);
        BookFileInfo fileTmpFormat = new BookFileInfo();
        // Metadata from the file itself supplies ID, title, author and rating when it yields a
        // non-empty ID.
        fileTmpFormat.getFromSDCard(file.getAbsolutePath());
        if (!TextUtils.isEmpty(fileTmpFormat.getBookID())) {
            book.setBookID(fileTmpFormat.getBookID());
            book.setBookTitle(fileTmpFormat.getBookTitle());
            book.setBookAuthor(fileTmpFormat.getBookAuthor());
            book.setBookAverageRating(fileTmpFormat.getBookAverageRating());
        } else {
            // Otherwise the ID comes from FileNameUtil.toLowerMd5 of the lowercased absolute path,
            // so the same file maps to the same ID regardless of path case.
            book.setBookID(FileNameUtil.toLowerMd5(file.getAbsolutePath().toLowerCase()));
            book.setBookTitle(fileName);
            book.setBookAuthor("匿名");
        }
        if (coverFile.exists()) {
            book.setBookCoverURL(coverFile.getAbsolutePath());
        } else {
            book.setBookCoverURL(fileTmpFormat.getBookCoverURL());
        }
        book.setGroupId(0);
        bookDao.saveBook(book);
    }

    public BookGroup getGroup() {
        return group;
    }
}
