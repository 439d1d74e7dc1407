/*
 * Serializable book bundle that converts itself into a BagBookItem through toHotModelByBag.
 */
package com.pelverix.model;

import commonutil.DateUtil2;

import java.io.Serializable;
import java.util.List;

public class BookBag implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;

	private String title;

	private int num, goldNum;

	private int index;

	private String intro;

	private List<String> urls;

	private String endTime;
	
	/**
	 * Copies the fields across. The current coin is fixed at 1 and the original coin is 1 +
	 * goldNum, so goldNum 9 gives 10. endTime is parsed as "yyyy-MM-dd HH:mm:ss". If parsing
	 * throws, the trace is printed and the item is still returned, with its end time left unset.
	 */
	public BagBookItem toHotModelByBag() {
		BagBookItem hot = new BagBookItem();
		hot.setId(id);
		hot.setIntro(intro);
		hot.setBagIndex(index);
		hot.setTitle(title);
		hot.setBookCount(num);
		hot.setCurrentCoin(1);
		hot.setOriginalCoin(hot.getCurrentCoin()+goldNum);
		hot.setCovers(urls);
		try {
			hot.setEndTime(DateUtil2.getMillonsByDateStr(endTime, "yyyy-MM-dd HH:mm:ss"));
		}catch (Exception e){
			e.printStackTrace();
		}
		return hot;
	}
}
