/*
 * Serializable card state: id, layout, name, a BookSummary list and two time strings used to
 * compute how long the card has left. getSimpleClone copies only the identifying fields.
 * getTempCard wraps this snapshot in a CardModel.
 */
package com.pelverix.model;

import app.bookmodel.BookSummary;
import commonutil.DateUtil2;

import java.io.Serializable;
import java.util.List;

public class CardSnapshot implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private int layout;

	private String name;

	private List<BookSummary> books;

	private int hideMore;

	private int tagDataSource = 1;

	private String currentTime;

	private String expire = null;

	/**
	 * -1 marks "no count"; the getter turns it into a usable number.
	 */
	private int tempTotalCount = -1;//默认为-1

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public int getLayout() {
		return layout;
	}

	public void setLayout(int layout) {
		this.layout = layout;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setCurrentTime(String currentTime) {
		this.currentTime = currentTime;
	}

	public List<BookSummary> getBooks() {
		return books;
	}

	public void setBooks(List<BookSummary> books) {
		this.books = books;
	}

	public int getTagDataSource() {
		return tagDataSource;
	}

	public void setTagDataSource(int tagDataSource) {
		this.tagDataSource = tagDataSource;
	}

	/**
	 * A new CardModel is built from name, tagDataSource and this snapshot on every call, so two
	 * calls return two distinct objects.
	 */
	public CardModel getTempCard() {
		return new CardModel(name, tagDataSource, this);
	}

	/**
	 * Any value of 0 or below, including the default -1, reads as 10.
	 */
	public int getTempTotalCount() {
		return tempTotalCount <= 0 ? 10 : tempTotalCount;
	}

	/**
	 * Copies only tagDataSource, id, name and layout. books, hideMore, the time strings and
	 * tempTotalCount stay at their defaults, so the clone's getResidualTime returns 0 because
	 * expire is null.
	 */
	public CardSnapshot getSimpleClone() {
		CardSnapshot clone = new CardSnapshot();
		clone.setTagDataSource(this.getTagDataSource());
		clone.setId(this.getId());
		clone.setName(this.getName());
		clone.setLayout(this.getLayout());
		return clone;
	}

	public int getHideMore() {
		return hideMore;
	}

	/**
	 * 获取剩余时间 毫秒
	 */
	public long getResidualTime() {
		// A null or empty expire means no countdown, and the method returns 0.
		if (expire == null || expire.length() <= 0)
			return 0;
		// 当前时间
		long currentTimeS = DateUtil2.getMillonsByDateStr(currentTime, "yyyy-MM-dd HH:mm:ss");
		// 结束时间
		long expireM = DateUtil2.getMillonsByDateStr(expire, "yyyy-MM-dd HH:mm:ss");
		// Both strings use the same format and the result is their difference in ms. A current
		// time of 10:00:00 and an expiry of 10:05:00 on the same day give 300000. Once the expiry
		// has passed, the result is negative. currentTime should be set before this is called.
		return (expireM - currentTimeS);
	}

}
