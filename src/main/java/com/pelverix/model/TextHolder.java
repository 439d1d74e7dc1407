/*
 * Holds one string, readable through getStr, with no setter here.
 */
package com.pelverix.model;

public class TextHolder {

	private String str;
	
	public String getStr() {
		return str;
	}
}
