/*
 * Builds the signed-in account's cloud shelf: it searches reading-progress records by keyword,
 * then fetches the matching books in batches of 50 ids and pairs each book with its read percent
 * and last-read date. The list of ReadingProgress is the result; getImported returns the local
 * imported-book map, which is loaded only when UserCloudBookShelfActivity.finishedIds is null or
 * empty, so it can stay null.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.activity.UserCloudBookShelfActivity;
import com.pelverix.db.BookDao;
import com.pelverix.model.Book;
import com.pelverix.model.ReadProgress;
import com.pelverix.model.ReadingProgress;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.api.BookApi;
import app.api.UserService;

public class CloudBookShelfTask extends
		AccountAuthenticatedTask {

	@Inject
	UserService apiService;

	@Inject
	BookApi bookService;

	@Inject
	BookDao bookDao;

	String keyword;

	private Map<String,String> importedBooks;


	public CloudBookShelfTask(Context context,String keyword) {
		super(context);
		this.keyword=keyword;
		
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel() {
		return LoginCheckLevel.NORMAL;
	}

	@Override
	protected Object run(Account account) throws Exception {
		return loadShelfBooks(account);
	}

	protected List<ReadingProgress> loadShelfBooks(Account account) throws Exception{
		List<ReadProgress> retList=apiService.searchProgressBooks(account.name, this.keyword);
		if(retList==null||retList.size()==0){
			return null;
		}
		if(UserCloudBookShelfActivity.finishedIds==null||UserCloudBookShelfActivity.finishedIds.size()==0) {
			this.importedBooks = bookDao.queryForImportedToBookReview();
		}
		Map<String,Float> percents=new HashMap<String, Float>();
		Map<String,String> dates=new HashMap<String, String>();
		// Ceiling division: 120 records give two full batches plus one of 20, so requestCount is
		// 3.
		int requestCount=retList.size()/50;
		if(retList.size()%50>0){
			requestCount++;
		}
		int serverStep=50;
		List<ReadingProgress>  arr=new ArrayList<ReadingProgress>();
		int m=0;
		for(int r=0;r<requestCount;r++){
			int toM=Math.min(m+serverStep, retList.size());
			StringBuilder sbInfo=new StringBuilder();
			// Percents and dates are keyed by book id so each fetched book can find its values
			// whatever order the service returns them in.
			for(int p=m;p<toM;p++){
				ReadProgress readProgress=retList.get(p);
				String bid=readProgress.getBookid();
				percents.put(bid, readProgress.getTotalPercent());
				dates.put(bid, readProgress.getLastReadDate());
				sbInfo.append(readProgress.getBookid());
				// Ids are joined with ":::", with no separator after the last id of each batch.
				if(p==(toM-1)){
					
				}else{
					sbInfo.append(":::");
				}
			}
			List<Book> books=bookService.getBooksByIds(sbInfo.toString());
			// Only books the service returns are added, so the result can be shorter than the
			// record list.
			for(Book book:books){
				ReadingProgress readingProgress=new ReadingProgress();
				String bookId= book.getBookID();
				readingProgress.setTotalPercent(percents.get(bookId));
				readingProgress.setLastReadTime(dates.get(bookId));
				readingProgress.setBook(book);
				arr.add(readingProgress);
			}
			m+=(toM-m);
		}
		return arr;
	}

	public Map<String,String> getImported() {
		return importedBooks;
	}

}
