/*
 * Describes a navigation entry by name, with an image and LandConfig or a local resource id.
 */
package com.pelverix.model;

import java.io.Serializable;

public class NavigationItem implements Serializable {

	private static final long serialVersionUID = 1L;
    private String name,img;
    /**
     * Stays -1 unless the two-argument constructor supplies a resource id.
     */
    private int resId=-1;
    private LandConfig land;
	public NavigationItem() {
		super();
	}
	public String getImg() {
		return img;
	}
	public LandConfig getLand() {
		return land;
	}
	public String getName() {
		return name;
	}
	public NavigationItem(String name, int resId) {
		super();
		this.name = name;
		this.resId = resId;
	}
	public int getResId() {
		return resId;
	}


	
}
