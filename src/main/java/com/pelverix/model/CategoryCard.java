/*
 * Carries a category's id, name, image path and image resource id as a serializable list item.
 */
package com.pelverix.model;

import app.api.ApiClient;
import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class CategoryCard implements ListItem,Serializable {
	
	private static final long serialVersionUID = 1L;

	/**
	 * Stays 0 when the no-argument constructor is used.
	 */
	private int id=0;
	private String name;
	private String imageUrl;
	/**
	 * Neither constructor sets it, so it is 0 for objects built by them.
	 */
	private int imgResId;

	public int getId() {
		return id;
	}

	public String getName() {
		return name;
	}
	
	public int getImgResId() {
		return imgResId;
	}

	/**
	 * Returns null for a null or whitespace-only path; otherwise passes the stored path to
	 * ApiClient.toGoodBooksUrl.
	 */
	public String getGenericImageUrl(){
		if (imageUrl==null||imageUrl.trim().length()==0){
			return null;
		}

        return ApiClient.toGoodBooksUrl(imageUrl);
	}
	
	public CategoryCard(){
		
	}
	
	public CategoryCard(int id,String name,String imageUrl){
		this.id=id;
		this.name=name;
		this.imageUrl=imageUrl;
	}

	
}
