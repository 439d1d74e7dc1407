/*
 * A top post entry: a title and its LandConfig, both read-only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class TopPostItem implements Serializable {

	private static final long serialVersionUID = 1L;
    private String title;
    private LandConfig land;
	public LandConfig getLand() {
		return land;
	}
	public String getTitle() {
		return title;
	}
	
	
}
