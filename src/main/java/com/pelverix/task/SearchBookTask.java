package com.pelverix.task;

import android.content.Context;

import app.api.BookApi;
import com.google.inject.Inject;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.model.BookTagListItem;

import java.util.List;

public class SearchBookTask extends BaseRoboAsyncTask {

    @Inject
    BookApi service;
	private String bookId;

    private String categoryId;

	@Override
	protected Object run() throws Exception {
		return searchBooks();
	}


	public SearchBookTask(Context context, String bookId,String categoryId) {
		super(context);
		this.bookId=bookId;
        this.categoryId=categoryId;
	}

	/**
	 * The book id takes precedence and is trimmed. The category id is used only when the book id is blank,
	 * and is passed untrimmed. Returns null when both are blank.
	 */
	protected List<BookTagListItem> searchBooks()throws Exception{
        if(bookId!=null&&bookId.trim().length()>0){
            return service.getBookTags2(bookId.trim());
        }
        if(categoryId!=null&&categoryId.trim().length()>0){
            return service.getCategoryTags(categoryId);
        }
        return null;
	}

    @Override
    protected boolean isOpened() {
        return true;
    }
}
