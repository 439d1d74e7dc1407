/*
 * Saves one or more books to the database, first restoring each missing book file from its
 * temporary import copy. For every book it records an analytics value, sets the category and
 * download time, and resets any group id that no stored group has. run() reports whether every
 * save succeeded.
 */
package com.pelverix.task;

import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.db.BookDao;
import com.pelverix.db.BookGroupDao;
import com.pelverix.model.Book;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.PathUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zeroturnaround.zip.commons.FileUtils;

/**
 * 将指定书籍保存到数据库中
 *
 */
public class SaveBooksTask2 extends BaseRoboAsyncTask<Boolean> {

	// 待保存的书籍列表
	private List<Book>bookList=new ArrayList<Book>();
	/**
	 * Only exposed through isNeedClose(); nothing in this class reads it.
	 */
	boolean needClose=true;
	
	@Inject
	BookDao bookDao;
	@Inject
	BookGroupDao groupDao;
	
	public SaveBooksTask2(Context context, Book book){
		super(context);
		bookList.add(book);
	}
	
	public SaveBooksTask2(Context context,List<Book>books){
		super(context);
		if(books!=null&&books.size()>0){
		    bookList.addAll(books);
		}
	}
	
	public SaveBooksTask2(Context context,Book book,boolean needClose){
		this(context, book);
		this.needClose=needClose;
	}
	
	@Override
	public Boolean run() throws Exception {
		// Keys are group ids as strings, which is why the book's int group id is passed through
		// String.valueOf below.
		Map<String, String> allBookGroupIdMap = groupDao.getAllBookGroupIdMap();
	    int c=0;
		for(Book book:bookList){
		    try {
		    	// 书籍文件不存在时, 从临时文件复制
		    	File file=new File(PathUtil.getBookFilePath(book));
			    if(!file.exists()){
			    	File tmpFile=new File(book.getTmpImportFilePath());
			    	// Only a non-empty temp file is copied. A copy error is logged and the book is
			    	// still saved.
			    	if(tmpFile.exists()&&tmpFile.length()>0){
			    		FileUtils.copyFile(tmpFile, file);
			    	}
			    }	
			} catch (Exception e) {
				e.printStackTrace();
			}
		    AnalyticsHelper.recordValue(getContext(), book.getBookID(), book.getBookScore(), 1);
		    book.setPrimaryCategory("1");
		    book.setDownloadTime(System.currentTimeMillis());
			if(!allBookGroupIdMap.containsKey(String.valueOf(book.getGroupId()))){
			    book.setGroupId(0);	
			}
			if(bookDao.saveBook(book))c++;
		}
		// True only if every save returned true. An empty list gives 0 == 0, so true.
		return c==bookList.size();
	}

	public boolean isNeedClose() {
		return needClose;
	}

	public List<Book> getBookList() {
		return bookList;
	}
	
    @Override
    protected boolean isOpened() {
	  return false;
    }
}
