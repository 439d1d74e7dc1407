/*
 * Fetches a list of books from the book API and saves each one locally under the group id passed
 * to the constructor. run() delegates to addBooksToGroup(), which returns whether any books were
 * obtained.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import app.api.BookApi;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.util.PathUtil;
import com.pelverix.base.SupperApplication;
import commonutil.StringUtil;
import ads.BookCollection;

import java.util.List;

/**
 * 获取书籍列表并保存到指定分组
 * 
 *
 */
public class AddBooksToGroupTask extends BaseRoboAsyncTask {
    
	@Inject
    BookDao bookDao;
	
	@Inject
	BookApi bookApi;
	
	private int groupId=0;
	
	@Override
	public Object run() throws Exception {
		return addBooksToGroup();
	}
	
	public Boolean addBooksToGroup() throws Exception{
		
		String packageName=SupperApplication.getInstance().getPackageName();
		// The package name is lowercased before the comparison. For these three names the method
		// returns true without calling the API or the database.
		if(StringUtil.toLowerCase(packageName).equals("com.pelverix.b5")
				||StringUtil.toLowerCase(packageName).equals("com.pelverix.m2")
				||StringUtil.toLowerCase(packageName).equals("com.pelverix.b6")){
			return true;
		}
		
		List<Book>books=null;
	    try {
	    	BookCollection bookCollection = bookApi.getAppTypeBooks();
	    	if(bookCollection!=null)books=bookCollection.getBooks();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// A failed fetch is only logged above, so it ends here as false, the same as a null or
		// empty list.
		if(books==null||books.size()==0)return false;
		
		// One timestamp is taken before the loop, so every book saved in this run gets the same
		// download time.
		long now=System.currentTimeMillis();
		for(Book book:books){
			try {
				book.setPrimaryCategory("1");
				book.setDownloadTime(now);
				book.setGroupId(groupId);
				// A failed save is logged and the loop moves on. The method still returns true.
				bookDao.saveBook(book);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return true;
	}

	public int getGroupId() {
		return groupId;
	}

	public AddBooksToGroupTask(Context context,int groupId) {
		super(context);
		this.groupId=groupId;
	}
}
