/*
 * Serializable pair of an int bean value and a BeanResultData payload, readable only through
 * getters.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BeanWrapper implements Serializable{

	private static final long serialVersionUID = 1L;
	
	private int bean;
	
	private BeanResultData data;
	
	public BeanResultData getData() {
		return this.data;
	}
	
	public int getBean() {
		return this.bean;
	}
	
}
