/*
 * Loads one page of books for a rank from the remote API, choosing between two lookups.
 */
package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.Book;
import com.pelverix.model.RankInfo;

import java.util.List;

public class BookListLoadTask extends BaseRoboAsyncTask {
    @Inject
    BookApi service;
	private RankInfo rank;
	private int page;

	public BookListLoadTask(Context context, RankInfo rank, int page) {
		super(context);
		this.rank=rank;
		this.page=page;
	}
	
	public List<Book> loadBooks() throws Exception{	
		// Concatenating with "" turns a null flag into "null", so only a value that trims to "1"
		// selects the type lookup. Everything else uses the rank lookup.
		if("1".equals((""+rank.getIsServices()).trim())){
			return service.getBooksByType(rank.getID(),page);
		}
		return service.getBooksByRankId(rank.getID(),page);
	}
	@Override
	public Object run() throws Exception {
		return loadBooks();
	}
	
}
