/*
 * Serializable list item pairing a Book with its whole-book read percentage and last-read time.
 * All three values have plain getters and setters.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import java.io.Serializable;

/**
 * 阅读进度显示实体
 *
 */
public class ReadingProgress implements ListItem, Serializable{

	/**
	 * 序列化ID号
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 书籍信息
	 */
	private Book book;


	/**
	 * 整本书阅读百分比
	 */
	private float totalPercent;
	/**
	 * 最后阅读时间
	 */
	private String lastReadTime;
	public Book getBook() {
		return book;
	}
	public void setBook(Book book) {
		this.book = book;
	}

	public float getTotalPercent() {
		return totalPercent;
	}
	public void setTotalPercent(float totalPercent) {
		this.totalPercent = totalPercent;
	}
	
	/**
	 * The time stays a raw string; this class does no parsing or formatting of it.
	 */
	public String getLastReadTime() {
		return lastReadTime;
	}
	public void setLastReadTime(String lastReadTime) {
		this.lastReadTime = lastReadTime;
	}
}
