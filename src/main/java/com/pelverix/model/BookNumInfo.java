/*
 * Serializable pair of a string id and an integer count, with getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookNumInfo implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private String id;
	private int num;

	public String getId() {
		return id;
	}

	public int getNum() {
		return num;
	}
}
