/*
 * Orders the shelf's books for display. It finds the book currently being read, fills in a
 * last-read time for each book, sets aside newly arrived books of one source, drops books held in
 * the feed pool, and sorts the rest with BookSortComparator. The constructor copies the list so
 * removals leave the caller's list alone, though the Book objects are shared and their last-read
 * times change in place. The volatile currentBook and unreadBooks are what the getters return
 * after sortBooks runs.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookFeedDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.Book;
import com.pelverix.model.BookFeed;
import com.pelverix.task.specialbook.BuildInBookLoadTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.BookSortComparator;
import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookSortTask extends BaseRoboAsyncTask {

    @Inject BookDao bookDao;

    List<Book> books;

    int sortType;

    @Inject ReadRecordDao bookIdDao;

    @Inject BookFeedDao poolDao;

    private final String tag = "BookSortTask";

    volatile Book currentBook=null;

    volatile List<Book> unreadBooks=null;

    @Override
    public Object run() throws Exception {
        return sortBooks();
    }

    public BookSortTask(Context context, List<Book> books, int sortType) {
        super(context);
        this.books = new ArrayList<>(books);
        this.sortType = sortType;
    }

    public List<Book> getBooks() {
        return books;
    }

    public List<Book> sortBooks() throws Exception {

        if (books == null) {
            books = new ArrayList<Book>();
        }
        try {
            //1. 获取当前阅读的书
            String cBookId = AppPreferences.getLastReadBookId();
            if(StringUtil.isNotEmpty(cBookId)){
                try {
                    Book currentBook=bookDao.getBook(cBookId);
                    if("1".equals(StringUtil.replaceTrim_R_N(currentBook.getPrimaryCategory()))){
                        this.currentBook=currentBook;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if(this.currentBook==null){
                // Walks read records newest first and takes the first stored book that is imported
                // or has primary category "1". Ids with no stored book are skipped.
                List<String> bookIds = bookIdDao.getBookIdListOrderByDateDesc();
                for (String bid : bookIds) {
                    Book book = bookDao.getBook(bid);
                    if (book == null) {
                        continue;
                    }
                    if (book.isImportedBook()) {
                        this.currentBook = book;
                        break;
                    }
                    if(!"1".equals(StringUtil.replaceTrim_R_N(book.getPrimaryCategory()))){
                        continue;
                    }
                    this.currentBook = book;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Map<String,String> handedBookMap= BuildInBookLoadTask.loadHandedMap();
        AppConfig3 appConfig3= AppPreferences.getUmengConfig();
        this.unreadBooks=new ArrayList<>();
        Map<String,Book> bookMap=new HashMap<>();
        //没有阅读记录的书籍使用自增的基准值
        int lastReadTime=1;
        for (Book book : books) {
            // Every book, including the "DEFAULT" entry, is indexed so pool entries can be matched
            // back to list objects.
            bookMap.put(book.getBookID(),book);
            if("DEFAULT".equalsIgnoreCase(book.getBookID())){
                continue;
            }
            // Books from source "7" are held back when the A15 setting is 1 and their id is not
            // yet in the handed map. They are recorded below, so each is held back only once.
            boolean a_15_1 = "7".equals(book.getFromSource())&& appConfig3.getA15() == 1;
            if (a_15_1&&!handedBookMap.containsKey(book.getBookID())) {
                this.unreadBooks.add(book);
                continue;
            }
            if (this.currentBook != null && book.getBookID().equals(this.currentBook.getBookID())) {
                // The current book is stamped with the present time, overwriting any earlier
                // value.
                book.setLastReadTime(System.currentTimeMillis());
                continue;
            }
            //如果已经有最后阅读时间，则下面就不需要计算了
            if (book.getLastReadTime() > 0) {
                continue;
            }
            ReadRecord rr = ReadRecordAllListLoadTask.getReadRecord(book.getBookID());
            if (rr != null) {
                book.setLastReadTime(rr.getLastReadMillis());
            } else {
                book.setLastReadTime(lastReadTime++);
            }
        }

        if(this.unreadBooks.size()>0){
            books.removeAll(unreadBooks);
        }
        //将池中的去掉
        try{
            List<BookFeed> poolIn=poolDao.queryPoolIn();
            if(poolIn!=null) {
                for(BookFeed gf:poolIn){
                    // A pool id missing from bookMap passes null to remove, which leaves a list
                    // without null entries unchanged.
                    books.remove(bookMap.get(gf.getBookId()));
                }
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }



        Collections.sort(books, new BookSortComparator(sortType));
        // Marking the held-back books with "-" and saving the map makes the check above false for
        // them on the next sort.
        if(unreadBooks!=null&&unreadBooks.size()>0){
            for(Book book:unreadBooks){
                handedBookMap.put(book.getBookID(),"-");
            }
            BuildInBookLoadTask.saveHandedMap(handedBookMap);
        }
        return books;
    }

    public Book getCurrentBook() {
        return currentBook;
    }

    public List<Book> getUnreadBooks() {
		return unreadBooks;
	}

    @Override
    protected boolean isOpened() {
        return false;
    }
}
