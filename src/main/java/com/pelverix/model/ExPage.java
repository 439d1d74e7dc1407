/*
 * One page of BookReward entries with num and count values and an isEnd flag that defaults to
 * false.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class ExPage implements Serializable {

	private static final long serialVersionUID = 1L;
	private int num,count;
	private boolean isEnd=false;
	private List<BookReward> exs;
	public int getNum() {
		return num;
	}
	public int getCount() {
		return count;
	}
	public boolean isEnd() {
		return isEnd;
	}
	public List<BookReward> getExs() {
		return exs;
	}
	
}
