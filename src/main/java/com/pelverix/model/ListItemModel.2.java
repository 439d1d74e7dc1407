package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

public class ListItemModel implements ListItem, Serializable{

	private static final long serialVersionUID = 1L;

	private String itemTitle;
	
	private String rightTv;
	
	private int itemId;
	
	private int rightTvColor;

	/**
	 * Leaves itemTitle and rightTv null, and itemId and rightTvColor at 0.
	 */
	public ListItemModel() {
	}

	public ListItemModel(String itemTitle, String rightTv, int itemId,
			int rightTvColor) {
		super();
		this.itemTitle = itemTitle;
		this.rightTv = rightTv;
		this.itemId = itemId;
		this.rightTvColor = rightTvColor;
	}

	public String getItemTitle() {
		return itemTitle;
	}

	public String getRightTv() {
		return rightTv;
	}
	
	public void setRightTv(String rightTv)
	{
		this.rightTv = rightTv;
	}

	public int getItemId() {
		return itemId;
	}

	public int getRightTvColor() {
		return rightTvColor;
	}
	
	public void setRightTvColor(int color){
		this.rightTvColor = color;
	}

	/**
	 * Each call builds a new BlankItem; getLineBItem likewise builds a new AdItem on every call.
	 */
	public static BlankItem getLineSItem(){
		return new BlankItem();
	}
	
	public static AdItem getLineBItem(){
		return new AdItem();
	}
}
