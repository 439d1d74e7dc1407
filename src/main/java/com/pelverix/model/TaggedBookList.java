/*
 * One page of BookSummary results with their BookTag2 tags and an isEnd flag that defaults to
 * false.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

public class TaggedBookList implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean isEnd=false;
	private List<BookSummary> books;
	private List<BookTag2> tags;
	public boolean isEnd() {
		return isEnd;
	}
	public List<BookSummary> getBooks() {
		return books;
	}
	public List<BookTag2> getTags() {
		return tags;
	}
	
}
