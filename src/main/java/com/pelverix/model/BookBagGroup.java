/*
 * Serializable named group of BookBag entries with a position. All three fields are read through
 * getters, and the list is returned as held, possibly null.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class BookBagGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private List<BookBag> bookBags;

    private int position;
    
	public String getName() {
		return name;
	}

	public List<BookBag> getBookBags() {
		return bookBags;
	}

	public int getPosition() {
		return position;
	}
	
}
