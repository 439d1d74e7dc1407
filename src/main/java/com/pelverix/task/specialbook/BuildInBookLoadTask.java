/*
 * Pulls a list of built-in books from the server at most once per interval and stores the new ones
 * in the local book database. loadBuildInBooks starts BookFetchCallable on a single-thread pool,
 * waits on a latch that the callable counts down however it ends, then takes its result. Fetched
 * books whose IDs appear in the recent-keyword file are dropped, and those already in the database
 * are skipped. Two JSON files under the config path keep state between runs, the recent-keyword
 * list and the handed-book map, and their load helpers fall back to empty collections.
 */
package com.pelverix.task.specialbook;

import app.api.BookApi;
import app.stats.TimedCode;

import ads.BookCollection;

import commonutil.FileUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.PathUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class BuildInBookLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDatabase;

    /**
     * Set at the end of each loadBuildInBooks run; true only when at least one book missing from
     * the handed map was taken for saving.
     */
    private boolean hasAddedBooks = false;

    public BuildInBookLoadTask(Context context) {
        super(context);
    }

    protected List<Book> loadBuildInBooks() throws Exception {
        List<Book> bs = null;
        ExecutorService executorService = null;
        CountDownLatch latch = null;
        Future<List<Book>> future = null;
        long last = AppPreferences.getLastPullBuiltInTime();
        long now = System.currentTimeMillis();
        // The absolute difference means a clock moved backwards still counts as a gap; the
        // interval is 86,400,000 ms (one day), or 2,000 ms in debug mode.
        long m = Math.abs(now - last);
        long pullTime = 1000 * 60 * 60 * 24L;
        if (AppConfig2.isDebugModel()) {
            pullTime = 2 * 1000;
        }
        // A fetch starts only when the interval has passed and getA13() returns 1; otherwise latch
        // and bs stay null, so no books are saved and the last-pull time is not updated.
        if (m > pullTime && AppPreferences.getUmengConfig().getA13() == 1) {
            executorService = Executors.newFixedThreadPool(1);
            latch = new CountDownLatch(1);
            future = executorService.submit(new BookFetchCallable(AppPreferences.getHobbyLastSendTagId(), latch));
        }
        if (latch != null) {
            try {
                // The callable counts down in its finally block, so await returns once fetchBooks
                // is done even if it failed; future.get then yields null or a possibly empty list.
                latch.await();
                executorService.shutdown();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                bs = future.get();
            }
        }
        Map<String, String> handedBookMap = loadHandedMap();

        long downloadTime = System.currentTimeMillis();
        List<Book> books = new ArrayList<>();
        int addCount = 0;
        if (bs != null && bs.size() > 0) {
            TimedCode SF = TimedCode.create("7");
            // The pull time is refreshed only when the fetch returned at least one book, so after
            // an empty reply the next run still finds the interval passed and fetches again.
            AppPreferences.updateLastPullBuiltInTime();
            Map<String, String> allBookIdMap = bookDatabase.getAllBookIdMap();
            for (Book b : bs) {
                if (b == null) continue;
                if (allBookIdMap != null && allBookIdMap.containsKey(b.getBookID()))
                    continue;
                // A book counts as added only if it is new to the database and absent from the
                // handed map; it is saved either way.
                if (!handedBookMap.containsKey(b.getBookID())) {
                    addCount++;
                }
                // Each book is added to the returned list before saving, so a book whose save
                // throws still appears in the result and in addCount.
                try {
                    books.add(b);
                    b.setBookSF(SF);
                    b.setPrimaryCategory("1");
                    b.setDownloadTime(downloadTime);
                    ActivityHelper.reportEventWithKeyValue("Shelf_Inside_Book_Done", b.getBookTitle() + "_" + b.getBuiltText());
                    bookDatabase.saveBook(b);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        hasAddedBooks = addCount > 0;
        return books;
    }

    public boolean getHasAddedBooks() {
        return hasAddedBooks;
    }

    /**
     * Runs on the executor thread and must count down the latch passed in, because
     * loadBuildInBooks blocks on it.
     */
    public static class BookFetchCallable implements Callable<List<Book>> {

        private final CountDownLatch latch;

        public BookFetchCallable(int categoryId, CountDownLatch latch) {
            this.categoryId = categoryId;
            this.latch = latch;
        }

        private final int categoryId;

        @Override
        public List<Book> call() throws Exception {
            return fetchBooks();
        }

        /**
         * Returns null when the server sends no books; otherwise returns the books whose IDs are
         * not in the recent-keyword list, and on an exception returns whatever was collected
         * before it.
         */
        public List<Book> fetchBooks() throws Exception {
            List<Book> bookList = new ArrayList<>();
            List<Book> books = null;
            try {
                BookApi api = new BookApi();
                BookCollection bookCollection = api.getBuiltInBooks(categoryId);
                if (bookCollection != null) {
                    books = bookCollection.getBooks();
                }
                if (books == null || books.size() == 0) {
                    return null;
                }
                List<String> keywords = loadRecentKeywords();
                if (keywords == null) keywords = new ArrayList<>();
                for (Book b : books) {
                    if (keywords.contains(b.getBookID())) {
                        continue;
                    }
                    bookList.add(b);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                latch.countDown();
            }

            return bookList;
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    /**
     * 加载最近记录的关键字，这些关键字用于屏蔽内置书籍重复登陆
     */
    public static List<String> loadRecentKeywords() {
        // A missing file, empty text or JSON that fails to parse all give a new empty list, never
        // null.
        String p = PathUtil.getConfFilePath("recent_keyword");
        String text = null;
        try {
            text = FileUtil.getTextByFilePath(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<String> list = null;
        if (StringUtil.isEmpty(text)) {
            return new ArrayList<>();
        }
        try {
            Gson gson = JsonUtil.getGson();
            list = gson.fromJson(text, new TypeToken<List<String>>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list == null ? new ArrayList<String>() : list;
    }

    /**
     * 添加关键字到文件中,用于屏蔽内置书籍重复登陆
     */
    public static void addRecentKeyword(String keyword) {
        if (keyword == null || keyword.trim().length() == 0) return;
        List<String> keywords = loadRecentKeywords();
        if (keywords == null) keywords = new ArrayList<>();
        keywords.add(keyword);
        // New keywords go to the end, so index 0 is the oldest; since each call adds one keyword,
        // removing one keeps the list at 50, e.g. a 51st entry pushes out the first.
        if (keywords.size() > 50) {
            //删除最老那一个
            keywords.remove(0);
        }
        try {
            Gson gson = JsonUtil.getGson();
            String jsonStr = gson.toJson(keywords);
            FileUtil.saveTextToFilePath(PathUtil.getConfFilePath("recent_keyword"), jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public static Map<String, String> loadHandedMap() {
        Map<String, String> resultMap = null;
        // Keys are book IDs; the file is read as JSON, and an absent or unreadable file gives an
        // empty HashMap.
        String p = PathUtil.getConfPath() + "build_in_handed_map.data";
        String text = null;
        try {
            text = FileUtil.getTextByFilePath(p);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StringUtil.isNotEmpty(text)) {

            try {
                Gson gson = JsonUtil.getGson();
                resultMap = gson.fromJson(text, new TypeToken<Map<String, String>>() {
                }.getType());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (resultMap == null) {
            resultMap = new HashMap<>();
        }
        return resultMap;
    }

    public static void saveHandedMap(Map<String, String> map) {
        try {
            String p = PathUtil.getConfPath() + "build_in_handed_map.data";
            FileUtil.saveTextToFilePath(p, JsonUtil.getGson().toJson(map));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //--------------------------------------------------------------------------------------------------------------

    @Override
    protected Object run() throws Exception {
        return loadBuildInBooks();
    }

    @Override
    protected final boolean isOpened() {
        return false;
    }
}
