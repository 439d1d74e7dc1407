/*
 * Serializable purchase data: a pay amount, a buy count, a float discount and a description text,
 * each of which has a setter.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PurchaseInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	private int payNum;
	private int buyCount;
	/**
	 * Stored as a float with no range check, so its scale is whatever the caller puts in.
	 */
	private float discount;
	private String fetchDesc;

	public int getPayNum() {
		return payNum;
	}

	public void setPayNum(int payNum) {
		this.payNum = payNum;
	}

	public void setBuyCount(int buyCount) {
		this.buyCount = buyCount;
	}

	public float getDiscount() {
		return discount;
	}

	public void setDiscount(float discount) {
		this.discount = discount;
	}


	public String getFetchDesc() {
		return fetchDesc;
	}

	public void setFetchDesc(String fetchDesc) {
		this.fetchDesc = fetchDesc;
	}



}
