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
	private String bookName;

    private String author;

	@Override
	protected Object run() throws Exception {
		return searchBooks();
	}


	public SearchBookTask(Context context, String bookName,String author) {
		super(context);
		this.bookName=bookName;
        this.author=author;
	}

	/**
	 * The title takes precedence and is trimmed. The author is used only when the title is blank,
	 * and is passed untrimmed. Returns null when both are blank.
	 */
	protected List<BookTagListItem> searchBooks()throws Exception{
        if(bookName!=null&&bookName.trim().length()>0){
            return service.getBookTags2(bookName.trim());
        }
        if(author!=null&&author.trim().length()>0){
            return service.getCategoryTags(author);
        }
        return null;
	}

    @Override
    protected boolean isOpened() {
        return true;
    }
}
