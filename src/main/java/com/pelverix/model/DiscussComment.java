/*
 * Holds one discussion comment: id, author, text, creation date, reply and pariseNum counts, a
 * chapterId and a showDivider flag.
 */
package com.pelverix.model;

import java.io.Serializable;

public class DiscussComment implements Serializable {

	private static final long serialVersionUID = 1L;
	private int id;
	private UserInfo2 user;
	private String content;
	private String createDate;
	private int replyNum;
	private int pariseNum;
	/**
	 * Starts true, so isShowDivider reports true until setShowDivider(false) is called.
	 */
	private boolean showDivider=true;
	private String chapterId;

	public int getId() {
		return id;
	}

	public UserInfo2 getUser() {
		// A null user yields a new empty UserInfo2 that is not stored, so callers never get null
		// but each such call returns a different instance.
		return user==null?new UserInfo2():user;
	}

	public String getContent() {
		return content;
	}

	public String getCreateDate() {
		return createDate;
	}

	public int getReplyNum() {
		return replyNum;
	}

	public void setReplyNum(int replyNum) {
		this.replyNum = replyNum;
	}

	public int getPariseNum() {
		return pariseNum;
	}

	public void setPariseNum(int pariseNum) {
		this.pariseNum = pariseNum;
	}

	public boolean isShowDivider() {
		return showDivider;
	}

	public void setShowDivider(boolean showDivider) {
		this.showDivider = showDivider;
	}
	
	public void setChapterId(String chapterId) {
		this.chapterId = chapterId;
	}
	
	
}
