/*
 * Describes one icon entry with a name, image string, LandConfig and integer orientation, readable
 * through getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class IconItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name,img;
	
	private LandConfig land;
	
	private int orientation;

	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}

	public LandConfig getLand() {
		return land;
	}

	public int getOrientation() {
		return orientation;
	}
	
	
	
}
