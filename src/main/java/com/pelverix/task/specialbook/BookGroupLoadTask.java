package com.pelverix.task.specialbook;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.core.ReadRecord;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroup;
import com.pelverix.task.ReadRecordAllListLoadTask;

import java.util.List;
import java.util.Map;

public class BookGroupLoadTask extends BaseRoboAsyncTask {

    @Inject
    BookDao bookDatabase;

    @Inject
    BookGroupDao bookGroupDatabase;

    @Inject
    ReadRecordDao readRecordDatabase;

    List<BookGroup> bookGroups = null;

    private BookGroup group;

    long bookCount = 0;

    public BookGroupLoadTask(Context context, BookGroup group) {
        super(context);
        this.group = group;
    }

    protected List<Book> loadGroupBooks() throws Exception {
        List<Book> books = null;
        try {
            books = loadBooksForGroup();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return books;
    }

    public List<BookGroup> getBookGroups() {
        return bookGroups;
    }

    @Override
    protected Object run() throws Exception {
        return loadGroupBooks();
    }

    public BookGroup getGroup() {
        return group;
    }

    private List<Book> loadBooksForGroup() throws Exception {
        if(this.group.getGroupId()==0) {
            bookGroups = bookGroupDatabase.getBookGroupList();
            if (bookGroups != null && bookGroups.size() > 0) {
                Map<String, Integer> groupBook = bookDatabase.getBookCountByGroup();

                if (groupBook != null && groupBook.size() > 0) {
                    for (BookGroup bg : bookGroups) {
                        String aGroupId = "" + bg.getGroupId();
                        if (!groupBook.containsKey(aGroupId)) continue;
                        bg.setBookCount(groupBook.get(aGroupId));
                    }
                }
            }
        }
        List<ReadRecord> records= readRecordDatabase.getReadRecordList();
        if(records!=null&&records.size()>0){
            for(ReadRecord r:records){
                ReadRecordAllListLoadTask.getReadRecordCache().put(r.getBookId(),r);
            }
        }
        // 删除超过7天未阅读的内置书籍
        try {
            List<String> buildIds= bookDatabase.getBookIdListByBuildIn();
            List<Book> buildBooks=bookDatabase.getBookListByIds(buildIds);
            if(buildBooks!=null&&buildBooks.size()>0){
                for(Book b:buildBooks){
                    if(ReadRecordAllListLoadTask.getReadRecordCache().containsKey(b.getBookID())) continue;
                    if(System.currentTimeMillis()-b.getDownloadTime()>7*1000*60*60*24L){
                        bookDatabase.deleteBookById(b.getBookID());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        bookCount = bookDatabase.getBookCount();
        return bookDatabase.getBookList(group.getGroupId(), bookGroupDatabase.getAllBookGroupIdMap());
    }

    @Override
    protected final boolean isOpened() {
        return false;
    }
}
