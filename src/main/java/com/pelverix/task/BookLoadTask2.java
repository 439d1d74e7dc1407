/*
 * Loads a book and, in parallel, checks whether ads are removed for it, then optionally records a
 * chapter to open. loadBookInfo submits a BookFetchCallable and, when the book's ad flag is not
 * yet cached, a BookExistsCheckTask to a two-thread pool; both count down one latch sized to the
 * number of tasks submitted. The ad result goes into a static map shared by all instances and read
 * through hasAdvFlag. When a chapter ID is set, its index in the fetched chapter list is saved as
 * a read record before the loaded book is returned.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.api.BookApi;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import app.bookmodel.BookInfo;
import commonutil.StringUtil;

public class BookLoadTask2 extends BaseRoboAsyncTask {

    private static final String TAG = BookLoadTask2.class.getSimpleName();
    @Inject
    BookDao bookDao;

    private final String bookId;

    /**
     * Mode 3 matches none of the special cases in loadBook, so it takes the default
     * database-then-network path.
     */
    private int loadMode = 3;

    private String chapterId;
    private static volatile ConcurrentHashMap<String, Boolean> bookHasAdMap = new ConcurrentHashMap<>();

    /**
     * Unknown books report false; the map only ever holds true or false, so the get never unboxes
     * null.
     */
    public static boolean hasAdvFlag(String bookId) {
        if (bookHasAdMap.containsKey(bookId)) {
            return bookHasAdMap.get(bookId);
        }
        return false;
    }

    public BookLoadTask2(Context context, String bookId, Book book) {
        super(context);
        this.bookId = bookId;
        this.book = book;
    }

    public BookLoadTask2 setChapterId(String chapterId) {
        this.chapterId = chapterId;
        return this;
    }

    public String getBookId() {
        return bookId;
    }

    private Book book;

    @Override
    protected Object run() throws Exception {
        return loadBookInfo();
    }

    protected Book loadBookInfo() throws Exception {
        CountDownLatch latch = null;
        ExecutorService executorService = Executors.newFixedThreadPool(2);
        Future<Book> bookFuture = null;
        Future<Integer> hasAdvFuture = null;
        int awardTaskNum = 2;
        // A cached ad flag skips the check and shrinks the latch to one count, so await does not
        // wait for a task that is never submitted.
        if (bookHasAdMap.containsKey(bookId)) {
            awardTaskNum = 1;
        }
        latch = new CountDownLatch(awardTaskNum);
        BookFetchCallable bookCallable = new BookFetchCallable(bookId, book, loadMode, bookDao, latch);
        bookFuture = executorService.submit(bookCallable);

        if (awardTaskNum >= 2) {
            try {
                BookExistsCheckTask bookExistsCallable = new BookExistsCheckTask(bookId, latch);
                hasAdvFuture = executorService.submit(bookExistsCallable);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        try {
            latch.await();
            executorService.shutdown();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 1 (ad removed) stores true and -1 stores false; 0 means the check failed and is left
        // uncached, so the next load tries again.
        if (hasAdvFuture != null) {
            int advFlag = hasAdvFuture.get();
            if (advFlag == 1) {
                bookHasAdMap.put(bookId, true);
            } else if (advFlag == -1) {
                bookHasAdMap.put(bookId, false);
            }
        }

        if (StringUtil.isNotEmpty(chapterId)) {
            List<BookChapter> chapterInfoList = null;
            try {
                chapterInfoList = DownloadOnlineFreeBookTask.getAndSaveChapterInfoList(bookId);
            } catch (Exception e) {
                Logger.e(TAG, "章节列表获取出错：", e);
                e.printStackTrace();
            }
            // A missing or empty chapter list returns null for the whole task, even when the book
            // itself loaded.
            if (chapterInfoList == null || chapterInfoList.size() == 0) {
                Logger.e(TAG, "chapterInfoList is null");
                return null;
            }
            int chapterSize = chapterInfoList.size();
            int openIndex = -1;
            for (int i = 0; i < chapterSize; i++) {
                BookChapter chapter = chapterInfoList.get(i);
                // Chapter IDs match case-insensitively and the first match wins.
                if (chapterId.equalsIgnoreCase(chapter.getId())) {
                    openIndex = i;
                    break;
                }
            }
            Logger.e(TAG, "chapter_id=" + chapterId + ",chapter_index=" + openIndex);
            // An unmatched ID only logs; no read record is written.
            if (openIndex == -1) {
                Logger.e(TAG, "未找到对应的章节索引,chapter_id=" + chapterId);
            } else {
                try {
                    ReadRecord record = ReadRecord.newRecord(bookId);
                    record.setChapterIndex(openIndex);
                    ReadRecordDao.getReadRecordDao().saveReadRecord(record);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Blocks until the book fetch finishes; the result is null if every source it tried
        // failed.
        return bookFuture.get();
    }

    public static class BookExistsCheckTask implements Callable<Integer> {

        final CountDownLatch latch;

        final String bookId;

        public BookExistsCheckTask(String bookId, CountDownLatch latch) {
            this.bookId = bookId;
            this.latch = latch;
        }

        @Override
        public Integer call() throws Exception {
            return checkBookExists();
        }

        /**
         * Returns 1 when the API reports the ad removed, -1 when not, and 0 if the call throws;
         * the latch is released in every case.
         */
        public Integer checkBookExists() throws Exception {
            Integer hasAdv=0;
            try {
                BookApi api = new BookApi();
                boolean isRemoveAd=api.isRemoveAdByBookId(bookId);
                hasAdv=isRemoveAd?1:-1;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }
            return hasAdv;
        }
    }


    public static class BookFetchCallable implements Callable<Book> {

        final String bookId;

        final Book book;

        final BookDao bookDao;

        int mode = 0;

        final CountDownLatch latch;

        public BookFetchCallable(String bookId, Book book, int mode, BookDao bookDao, CountDownLatch latch) {
            this.bookId = bookId;
            this.book = book;
            this.mode = mode;
            this.bookDao = bookDao;
            this.latch = latch;
        }

        @Override
        public Book call() throws Exception {
            return loadBook();
        }

        private Book loadBookFromDb() {
            Book book = null;
            try {
                book = bookDao.getBook(bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return book;
        }

        private Book loadBookFromNet() {
            Book result = null;
            try {
                BookApi api = new BookApi();
                // The class name goes in getBookDetail's second argument; a null detail leaves the
                // result null.
                BookInfo bookInfo = api.getBookDetail(bookId, BookLoadTask2.class.getName());
                if (bookInfo != null)
                    result = bookInfo.getBook();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public Book loadBook() throws Exception {
            Book book = null;
            try {
                // A passed book whose temp info is not full (value 0) forces mode 3, the
                // database-then-network path.
                if (this.book != null) {
                    if (this.book.getTempInfoIsFull() == 0) {
                        mode = 3;
                    }
                }
                // Mode 1 uses only the database, 2 only the network, 4 the network then the
                // database; any other value tries the database first and falls back to the network
                // when it yields null.
                if (mode == 1) {
                    book = loadBookFromDb();
                } else if (mode == 2) {
                    book = loadBookFromNet();
                } else if (mode == 4) {
                    //先网络后数据库
                    book = loadBookFromNet();
                    if (book == null) {
                        book = loadBookFromDb();
                    }
                } else {
                    //默认是先数据库，后网络
                    book = loadBookFromDb();
                    if (book == null) {
                        book = loadBookFromNet();
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Released in finally so the waiting loadBookInfo is never stuck, even on a
                // Throwable.
                latch.countDown();
            }
            return book;
        }
    }
}
