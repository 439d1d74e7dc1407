/*
 * Wraps one height value fixed at construction, with no setter.
 */
package com.pelverix.model;

public class ExtraSpace {

	private int extraSpaceHeight;
	
	public ExtraSpace(int height){
		this.extraSpaceHeight = height;
	}

	public int getExtraSpaceHeight() {
		return extraSpaceHeight;
	}
	
}
