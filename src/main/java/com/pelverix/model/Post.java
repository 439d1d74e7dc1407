/*
 * Describes one post: id, author name, title, image list, view count, add time string, layout and
 * flagType integers and a LandConfig, all read-only.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class Post implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String userName;

	private String title;

	private List<String> imgs;

	private int viewCount;

	private String addTime;
	
	/**
	 * layout and flagType are raw integers; this class defines no constants for their values.
	 */
	private int layout;
	
	private LandConfig land;
	
	private int flagType;
	
	public String getId() {
		return id;
	}

	public String getUserName() {
		return userName;
	}

	public String getTitle() {
		return title;
	}

	public List<String> getImgs() {
		return imgs;
	}

	public int getViewCount() {
		return viewCount;
	}

	public String getAddTime() {
		return addTime;
	}

	public int getLayout() {
		return layout;
	}

	public LandConfig getLand() {
		return land;
	}

	public int getFlagType() {
		return flagType;
	}

	
	
}
