package com.pelverix.model;

import com.core.sdk.ui.adapter.ListItem;

import java.io.Serializable;

/**
 * 统计阅读书籍/排名/阅读次数/阅读天数
 */
public class ReadStats implements ListItem,Serializable {

	/**
	 * All four counters start at 0 and have getters only, so an object that was never filled in
	 * reports zeros.
	 */
	private static final long serialVersionUID = 1L;

	private int readedBookCount = 0;

	private int rankRatio = 0;

	private int readTimes = 0;

	private int days=0;

	public int getReadedBookCount() {
		return readedBookCount;
	}

	public int getRankRatio() {
		return rankRatio;
	}

	public int getReadTimes() {
		return readTimes;
	}

	public int getDays() {
		return days;
	}
	
	
}
