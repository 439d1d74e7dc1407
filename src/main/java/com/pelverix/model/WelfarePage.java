/*
 * Serializable page of welfare items and extra welfare info, with the current time and the user's
 * registration time given once for the whole page.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class WelfarePage implements Serializable {

	
	private static final long serialVersionUID = 1L;

	private List<WelfareItem> welfares;

	private WelfareMoreInfo moreWelfare;
	
	/**
	 * WelfareItem has setters for these same two time strings, so page values can be copied onto
	 * each item.
	 */
	private String nowTime;

	
	private String userCreateDate;
    
	public String getUserCreateDate() {
		return userCreateDate;
	}

	
	public String getNowTime() {
		return nowTime;
	}

	public List<WelfareItem> getWelfares() {
		return welfares;
	}

	public WelfareMoreInfo getMoreWelfare() {
		return moreWelfare;
	}
	
}
