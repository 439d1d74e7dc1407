/*
 * Fetches one page of the user's books using the stored login password and rebuilds a shared
 * static set of their ids. The id map is static, created lazily on first access, and used as a
 * set, since values are always null. The static helpers let other code add or remove single ids. A
 * null or empty page leaves the existing ids untouched.
 */
package com.pelverix.task;

import android.accounts.Account;
import android.content.Context;

import com.google.inject.Inject;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.model.Book;

import app.api.BookApi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 从后台同步书籍，并记录书籍IDS
 * 
 */
public class SyncBookIdsTask extends AccountAuthenticatedTask
{       
    @Inject
    BookApi dataService;

    int page=1;
    @Override
    protected Object run(Account account) throws Exception
    {
        return loadBooks(account);
    }

    public SyncBookIdsTask(Context context,int page)
    { 
        super(context);
        this.page=page;
    }

    protected List<Book> loadBooks(Account acct)  throws Exception
    {
    	List<Book> books=null;

    	String authToken = getLoginPwd();
    	books = dataService.getMyBooks(acct.name, authToken, page);
    	if(books != null && books.size() > 0)
    	{
    		// The map is cleared before adding, so after a sync it holds only this page's ids. For
    		// example, syncing page 2 drops the ids from page 1.
    		clearBookIds();
    		for(Book book : books)
    			addBookId(book.getBookID());
    	}
        return books;
    }

    private static Map<String, String> bookIdMap = null;
    public static Map<String, String> getBookIdMap()
    {
    	if(bookIdMap == null)
    		bookIdMap = new HashMap<String, String>();
    	return bookIdMap;
    }

    public static void addBookId(String bookId)
    {
    	// Null or blank ids such as "  " are ignored.
    	if(bookId == null || bookId.trim().length() == 0)
    		return;

    	getBookIdMap().put(bookId, null);
    }

    public static void removeBookId(String bookId)
    {
    	if(bookId == null || bookId.trim().length() == 0)
    		return;

    	if(getBookIdMap().containsKey(bookId))
    		getBookIdMap().remove(bookId);
    }

    public static void clearBookIds()
    {
    	getBookIdMap().clear();
    }

    @Override
    public LoginCheckLevel getCheckLoginLevel()
    { 
        return LoginCheckLevel.NORMAL;
    }
}
