/*
 * Holds bean and coupon amounts and a long endDate, read through getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RewardInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	private int bean;
	private int coupon;
	private long endDate;
	public int getCoupon() {
		return coupon;
	}
	public long getEndDate() {
		return endDate;
	}
	public int getBean() {
		return bean;
	}
	
}
