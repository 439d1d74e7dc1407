package com.pelverix.model;

public class ExtraSpace {

	private int extraSpaceHeight;
	
	/**
	 * The height is fixed at construction and has no setter.
	 */
	public ExtraSpace(int hj){
		this.extraSpaceHeight = hj;
	}

	public int getExtraSpaceHeight() {
		return extraSpaceHeight;
	}
	
}
