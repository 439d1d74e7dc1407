/*
 * A recently read book built from string fields, with the last reading time parsed to a long.
 * isCanReading starts false and is set only through setCanReading.
 */
package com.pelverix.model;

public class RecentBook {

	private String bookId;
	private String bookName;
	private String bookCover;
	private long lastReadingTime;

	private String bookAuthor;

	private boolean isCanReading;

	public RecentBook(String bookId, String bookName, String bookAuthor,
					  String bookCover, String lastReadingTime) {
		super();
		this.bookId = bookId;
		this.bookName = bookName;
		this.bookAuthor = bookAuthor;
		this.bookCover = bookCover;
		// Long.parseLong throws NumberFormatException on a null or non-numeric string, so
		// construction fails then; "1500" gives 1500L.
		this.lastReadingTime = Long.parseLong(lastReadingTime);
	}

	public String getBookId() {
		return bookId;
	}

	public String getBookName() {
		return bookName;
	}

	public String getBookCover() {
		return bookCover;
	}

	public String getBookAuthor() {
		return bookAuthor;
	}

	public long getLastReadingTime() {
		return lastReadingTime;
	}

	public boolean isCanReading() {
		return isCanReading;
	}

	public void setCanReading(boolean isCanReading) {
		this.isCanReading = isCanReading;
	}

	@Override
	public String toString() {
		// Leaves out id and cover and shows only name, time and author.
		return "BookName=" + bookName + ":LastReadingTime=" + lastReadingTime
				+ ":bookAuthor=" + bookAuthor;
	}

}
