/*
 * Serializable settings-list entry with a name, a size, an image and a url; only url and the
 * divider flag can change after construction.
 */
package com.pelverix.model;

import java.io.Serializable;

public class SettingItem implements Serializable{
	
	
	private static final long serialVersionUID = 1L;
	private String nameCN;
	private int size;
	private String img;
	private String url;

	/**
	 * Defaults to true, including with the no-argument constructor, whose other fields stay null
	 * or 0.
	 */
	private boolean showDivider = true;
	

	public SettingItem() {
	}
	
	public SettingItem(String nameCN, int size, String img, String url) {
		super();
		this.nameCN = nameCN;
		this.size = size;
		this.img = img;
		this.url = url;
	}
	public String getNameCN() {
		return nameCN;
	}
	public int getSize() {
		return size;
	}
	public String getImg() {
		return img;
	}
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public boolean isShowDivider() {
		return showDivider;
	}

	public void setShowDivider(boolean showDivider) {
		this.showDivider = showDivider;
	}
}
