/*
 * Serializable list item holding the same recommendation fields as BookCardItem, but with no view
 * logic. Apart from time, every field here has only a getter.
 */
package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;
import commonutil.StringUtil;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookRecommend implements ListItem, Serializable {


	private static final long serialVersionUID = 1L;

	private String bookId;
	private String requestId;
	private String title;
	private int readPeopleCount;
	private String bookCover;
	private String bookName;
	private String recommendTxt;
	/**
	 * Uses the same codes as BookCardItem.subscript.
	 */
	private int subscript;
	private List<String> categories;
	private List<String> tags;
	private String expire;
	private float bookScore;
	private int replaceType;
	/**
	 * The only field with a setter, kept as text.
	 */
	private String time;

	public String getBookId() {
		return bookId;
	}

	public String getTitle() {
		return title;
	}

	public int getReadPeopleCount() {
		return readPeopleCount;
	}

	public String getBookCover() {
		return bookCover;
	}

	public String getBookName() {
		return bookName;
	}

	public String getRecommendTxt() {
		return recommendTxt;
	}

	public int getSubscript() {
		return subscript;
	}

	public List<String> getCategories() {
		return categories;
	}

	public List<String> getTags() {
		return tags;
	}

	public String getExpire() {
		return expire;
	}

	public float getBookScore() {
		return bookScore;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	/**
	 * Builds the same parameters as BookCardItem.buildParamsMap: book_id and repeat always, and
	 * trace_info only for a non-empty request id.
	 */
	public Map<String, Object> buildParamsMap() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("book_id", getBookId());
		if (StringUtil.isNotEmpty(getRequestId())) {
			map.put("trace_info", getRequestId());
		}
		map.put("repeat", getReplaceType());
		return map;
	}

	public int getReplaceType() {
		return replaceType;
	}
}
