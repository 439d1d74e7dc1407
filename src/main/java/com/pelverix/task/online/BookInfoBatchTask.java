/*
 * Gathers update info for a list of books in batches of BATCH_SIZE and merges the results from
 * worker threads into one map keyed by book id. The calling thread walks the batches in turn. For
 * each batch it keeps the ids that have a read record, sends those also found among the stored
 * BookFeed records to getBooksByIds, writes back their write status, and hands the batch's ids to
 * a BookInfoBatchWorker on a fixed pool. Workers fetch update flags, convert them, put them into a
 * shared ConcurrentHashMap and count down a latch sized to the batch count. The caller waits on
 * that latch, shuts the pool down and returns the map.
 */
package com.pelverix.task.online;

import android.content.Context;

import app.api.BookApi;

import com.core.sdk.task.TaskService;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookFeedDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;
import com.pelverix.model.BookInfo2;
import com.pelverix.model.BookInfoV2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BookInfoBatchTask extends BaseRoboAsyncTask<Map<String, BookInfo2>> {

    /**
     * Number of books per batch and per worker request; through the ceiling division in
     * queryBookInfos it also sets the latch count.
     */
    static final int BATCH_SIZE = 20;

    @Inject
    BookFeedDao bookRecordDao;

    @Inject
    BookDao bookDao;

    @Inject
    ReadRecordDao readRecordDao;

    private volatile boolean complete = false;
    List<Book> books;

    public BookInfoBatchTask(Context context, List<Book> books) {
        super(context);
        this.books = books;
    }

    @Override
    protected Map<String, BookInfo2> run() throws Exception {
        return queryBookInfos();
    }

    protected Map<String, BookInfo2> queryBookInfos() throws Exception {
        List<BookFeed> list = bookRecordDao.queryAll();
        ConcurrentHashMap<String, BookInfo2> result = new ConcurrentHashMap<>();
        int size = books.size();
        // Ceiling of size / BATCH_SIZE: 45 books give 45 % 20 = 5, so 45 / 20 + 1 = 3 batches; 40
        // books give exactly 2. An empty list gives 0, so the latch starts at zero and await
        // returns at once with an empty map.
        int length = size % BATCH_SIZE == 0 ? size / BATCH_SIZE : size / BATCH_SIZE + 1;
        ExecutorService executor = Executors.newFixedThreadPool(TaskService.getCorePoolSize() + 1);
        // One count per batch; each worker counts down once in its finally block, so await returns
        // only after every submitted batch has finished, whether or not it succeeded.
        final CountDownLatch latch = new CountDownLatch(length);
        try {
        for (int i = 0; i < length; i++) {
            List<String> bookIds = new ArrayList<>();
            // Batch i covers indexes 20*i through 20*i+19, clipped at size for the last batch.
            for (int j = BATCH_SIZE * i; j < BATCH_SIZE * i + BATCH_SIZE && j < size; j++) {
                Book book = books.get(j);
                final String bookId = book.getBookID();
                try{
                    // Books without a read record are left out of the batch; if the lookup itself
                    // throws, the exception is only printed and the id is still added.
                    if (readRecordDao.getReadRecord(bookId) == null) {
                        continue;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                bookIds.add(bookId);
            }
            // 拼接本批次中在BookFeed记录里存在的书籍ID
            String bookIdsString = buildBookIdsString(list, bookIds);
            // This remote call and the status write run on the calling thread, one batch at a
            // time, before the batch is submitted; an exception here propagates out past await,
            // while finally still shuts the pool down.
            List<Book> remoteBooks = new BookApi().getBooksByIds(bookIdsString);
            updateWriteStatus(remoteBooks);
            // A batch whose ids were all filtered out is still submitted with an empty id list, so
            // its latch count is still released.
            executor.submit(new BookInfoBatchWorker(bookIds, result, latch));
        }
            // Blocks until every batch has counted down; an interrupt is only printed and whatever
            // the map holds so far is returned.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        return result;
    }

    public void setComplete(boolean complete) {
        this.complete = complete;
    }

    public List<Book> getBooks() {
        return books;
    }

    /**
     * Joins with ":::" the ids of feed records whose book id is in the batch, in feed-list order:
     * feed ids [a, b, c] with batch [c, a] give "a:::c". Either list null or empty gives "", as
     * does no match; an id held by several feed records is repeated.
     */
    private String buildBookIdsString(List<BookFeed> list, List<String> books) {
        if (list == null || list.size() == 0 || books == null || books.size() == 0) {
            return "";
        }
        HashSet<String> all = new HashSet<>();
        all.addAll(books);
        StringBuilder sb = new StringBuilder();
        for (BookFeed record : list) {
            if (all.contains(record.getBookId())) {
                sb.append(record.getBookId() + ":::");
            }
        }
        String ids = sb.toString();
        // Every match appends a trailing ":::", so finding no separator means the builder stayed
        // empty.
        if (ids.lastIndexOf(":::") == -1) {
            return ids;
        }
        return ids.substring(0, ids.lastIndexOf(":::"));
    }

    /**
     * Writes each remote book's write status to the local book table by id; null or empty input
     * does nothing, and entries reporting 101 are skipped so their stored status stays as it is.
     */
    private void updateWriteStatus(List<Book> remoteBooks) throws Exception {
        if (remoteBooks == null || remoteBooks.size() == 0) {
            return;
        }
        for (Book book : remoteBooks) {
            int status = book.getWritestatus();
            if (status == 101) {
                continue;
            }
            bookDao.updateBookWriteStatus(book.getBookID(), status);
        }
    }


    /**
     * Runnable for one batch: asks the API for update flags of its ids and stores each converted
     * result in the shared map under its book id.
     */
    public static class BookInfoBatchWorker implements Runnable {
        final List<String> bookIds;
        final ConcurrentHashMap<String, BookInfo2> resultMap;
        final CountDownLatch latch;

        public BookInfoBatchWorker(List<String> bookIds, ConcurrentHashMap<String, BookInfo2> resultMap,
                                   CountDownLatch latch) {
            this.bookIds = bookIds;
            this.resultMap = resultMap;
            this.latch = latch;
        }

        @Override
        public void run() {
            try {
                List<BookInfoV2> bookInfos = new BookApi().getUpdateFlags(bookIds);
                if (bookInfos != null && bookInfos.size() > 0) {
                    for (BookInfoV2 bookInfoV2 : bookInfos) {
                        try {
                            // 转换为旧Model
                            BookInfo2 info2 = bookInfoV2.toOldModel();
                            // A failed conversion, or a null id or value (ConcurrentHashMap
                            // rejects nulls), throws inside this inner try and drops only that one
                            // entry.
                            resultMap.put(info2.getBookId(), info2);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                // Must run on every path, which is why Throwable is caught above; a missed
                // countDown would leave queryBookInfos waiting forever.
                latch.countDown();
            }
        }

    }
}
