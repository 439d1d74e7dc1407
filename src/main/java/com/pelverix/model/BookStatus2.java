/*
 * Serializable pair of a book id and an integer status; the no-argument constructor leaves the id
 * null and the status 0.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookStatus2 implements Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * 书籍id
	 */
	private String bookId;
	
	/**
	 * 状态
	 */
	private int status;
	
	public BookStatus2() {
		
	}
	
	public BookStatus2(String bookId,int status){
		this.bookId = bookId;
		this.status = status;
	}

	public int getStatus() {
		return status;
	}

}
