/*
 * Refreshes one book from the book API, keeps the user's local state from the stored record, and
 * saves the merged result. run() returns that Book, or null when the API returns nothing.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import app.api.BookApi;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;

import java.util.List;

public class LoadBookTask extends BaseRoboAsyncTask {
    
    String bookId=null;
    
    @Inject
    BookApi bookApi;
    
    @Inject
    BookDao bookDao;
    	
    @Override
    public Object run() throws Exception {
    	return loadBook();
    }

	public LoadBookTask(Context context,String bookId) {
		super(context);
		this.bookId=bookId;
	}
	
	public Book loadBook() throws Exception{
		// 从接口获取该书籍信息
		List<Book> bs = bookApi.getBooksByIds(bookId);
		// Only the first returned book is used. API and database exceptions are not caught here
		// and propagate out of run().
		if(bs==null||bs.size()==0)return null;
		Book book=bs.get(0);
		// 将书籍信息与数据库信息合并
		Book bookDb=bookDao.getBook(bookId);
		mergeBookInfo(book, bookDb);
		bookDao.saveBook(book);
		return book;
	}
	
	public static void mergeBookInfo(Book book,Book bookDb){
		
		// With no stored record, the server copy is saved unchanged.
		if(bookDb==null||book==null)return;
		
        book.setLastUpdateChapterOrder(bookDb.getLastUpdateChapterOrder());
		
		// Download status is forced to 1 whatever either copy held. The other lines copy stored
		// values over server ones, and the book tag is copied only when the stored book is VIP.
		book.setDownloadStatus(1);
		
		book.setDownloadTime(bookDb.getDownloadTime());
		book.setGroupId(bookDb.getGroupId());
		book.setLastReadingChapter(bookDb.getLastReadingChapter());
		book.setLastReadTime(bookDb.getLastReadTime());
		book.setBookKey2(bookDb.getBookKey2());
		book.setBk3(bookDb.getBk3());
		book.setLastUpdateTimeForOnLine(bookDb.getLastUpdateTimeForOnLine());
		book.setPrimaryCategory(bookDb.getPrimaryCategory());
		book.setLastLoadedTime(bookDb.getLastLoadedTime());
		
		if(bookDb.isVip()) book.setBookTag(bookDb.getBookTag());
		
		book.setBookSF(bookDb.getBookSF());
		
	}

    @Override
    protected boolean isOpened() {
	  return false;
    }

}
