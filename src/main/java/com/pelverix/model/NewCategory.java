/*
 * A serializable list item carrying only a category name, with no setter or constructor to fill
 * it.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class NewCategory implements ListItem,Serializable {
	
	private static final long serialVersionUID = 1L;
	private String newCategoryName;
	
	public String getNewCategoryName() {
		return newCategoryName;
	}
	

}
