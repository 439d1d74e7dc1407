/*
 * Holds one reply: id, author, text, date string and a floorUser.
 */
package com.pelverix.model;

import commonutil.DateUtil2;

import java.io.Serializable;

public class DiscussReply implements Serializable {

	private static final long serialVersionUID = 1L;
	private String id;
	private UserInfo2 user;
	private String content;
	private String date;
	
	private UserInfo2 floorUser;
	public String getId() {
		return id;
	}
	public UserInfo2 getUser() {
		// Both user getters return a new empty UserInfo2 instead of null.
		return user==null?new UserInfo2():user;
	}
	public String getContent() {
		return content;
	}
	public String getDate() {
		return date;
	}
	public UserInfo2 getFloorUser() {
		return floorUser==null?new UserInfo2():floorUser;
	}
	
	public long getDateMills(){
		// Converts date to milliseconds through DateUtil2 using the yyyy-MM-dd HH:mm:ss pattern.
		return DateUtil2.getMillonsByDateStr(date, "yyyy-MM-dd HH:mm:ss");
	}
}
