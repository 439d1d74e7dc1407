/*
 * Serves the signed-in account's reading-progress list one page of 25 records at a time. The full
 * record list is fetched into a static cache shared by every instance and refetched only when it
 * is empty or refresh is set; clearCache empties it. Each page's ids are resolved through BookApi
 * and paired with percent and last-read date, dropping repeated ids. Page 1 also loads the
 * imported-book map for getImportedBooks.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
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
import commonutil.StringUtil;

public class PagedBookListTask extends AccountAuthenticatedTask {

	/**
	 * Static, so a later page reuses the list an earlier task fetched until clearCache or a
	 * refreshing run replaces it.
	 */
	static List<ReadProgress> cachedRecords;

	@Inject
	UserService apiService;

	@Inject
	BookApi bookService;

	@Inject
	BookDao bookDao;

	int page;

	private Map<String,String> importedBooks;

	private int total=0;

	private Map<String,Float> percents=new HashMap<String, Float>();
	private Map<String,String> lastReadDates=new HashMap<String, String>();

	boolean refresh;

	public PagedBookListTask(Context context,int page,boolean refresh) {
		super(context);
		this.page=page;
		this.refresh=refresh;
	}

	@Override
	public LoginCheckLevel getCheckLoginLevel() {
		return LoginCheckLevel.NORMAL;
	}

	@Override
	protected Object run(Account account) throws Exception {
		return loadPage(account);
	}

	public static void clearCache(){
		if(cachedRecords!=null&&cachedRecords.size()!=0){
			cachedRecords.clear();
		}
	}

	protected List<ReadingProgress> loadPage(Account account) throws Exception{
		// A refreshing run replaces the cache before the page is cut, so later pages read the new
		// list.
		if(cachedRecords==null||cachedRecords.size()==0||refresh) {
			cachedRecords = apiService.getProgressBooksByUser(account.name, this.getLoginPwd());
		}
		List<ReadProgress> retList = cachedRecords;
		if (retList == null || retList.size() == 0) {
			return null;
		}
		if(this.page==1) {
			this.importedBooks = bookDao.queryForImportedToBookReview();
		}
		total=cachedRecords.size();
		String BookIds=buildBookIds();
		if(StringUtil.isEmpty(BookIds)){
			return null;
		}
		List<ReadingProgress> arr=new ArrayList<ReadingProgress>();
		List<Book> queriedBooks=bookService.getBooksByIds(BookIds);
		Map<String,String> adp=new HashMap<String, String>();
		for(Book book:queriedBooks){
			// Ids are compared in lower case, so two books whose ids differ only in case yield one
			// entry, while percent and date are looked up by the id as returned.
			String bookId= StringUtil.toLowerCase(book.getBookID());
			if(!adp.containsKey(bookId)){
				ReadingProgress readingProgress=new ReadingProgress();
				readingProgress.setBook(book);
				String ddd=book.getBookID();
				readingProgress.setTotalPercent(percents.get(ddd));
				readingProgress.setLastReadTime(lastReadDates.get(ddd));
				arr.add(readingProgress);
				adp.put(bookId,"");
			}
		}
		return arr;
	}

	private String buildBookIds(){
		int eachTaskSize=25;
		// Pages are 1-based: page 3 covers indices 50 to 74, and with 60 records toIndex is
		// clipped to 60; page 4 then starts at 75, so the loop adds nothing and the id string is
		// empty.
		int toIndex=page*eachTaskSize;
		if(cachedRecords.size()<=toIndex){
			toIndex=cachedRecords.size();
		}
		int fromIndex=(page-1)*eachTaskSize;
		StringBuilder allBooksIds=new StringBuilder();
		for(int i=fromIndex;i<toIndex;){
			ReadProgress readProgress=cachedRecords.get(i);
			String bid=readProgress.getBookid();
			percents.put(bid,readProgress.getTotalPercent());
			lastReadDates.put(bid,readProgress.getLastReadDate());
			allBooksIds.append(bid);
			if(i<cachedRecords.size()-1){
				allBooksIds.append(":::");
			}
			i++;
		}
		return allBooksIds.toString();
	}

	public Map<String,String> getImportedBooks(){
		return importedBooks;
	}

	public int getPage() {
		return page;
	}

}
