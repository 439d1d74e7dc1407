/*
 * Serializable message entry for lists, with id, image, title, content, a time string and a jump
 * target. isStatistic is the only field with a setter, and it starts false.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

/**
 * 消息
 */
public class MessageItem implements ListItem,Serializable {

	private static final long serialVersionUID = 1L;

	/** ID */
	private String id;

	/** 图片 */
	private String img;

	/** 标题 */
	private String title;

	/** 内容 */
	private String content;

	/** 时间 */
	private String dateTime;

	/** 跳转 */
	private JumpTarget land;

	private boolean isStatistic = false;

	public String getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public JumpTarget getLand() {
		return land;
	}

	/**
	 * Returns the raw time string, not parsed into a date.
	 */
	public String getDateTime() {
		return dateTime;
	}

	public boolean isStatistic() {
		return isStatistic;
	}

	public void setStatistic(boolean isStatistic) {
		this.isStatistic = isStatistic;
	}

}
