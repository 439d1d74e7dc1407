/*
 * Holds parsed EPUB data: an extraMap of string pairs plus two chapter lists whose entries are
 * string maps.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class EpubBookInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private HashMap<String, String> extraMap = new HashMap<String, String>();//额外信息容器

	/**
	 * Both chapter lists start null and stay null until their setters are called.
	 */
	private ArrayList<HashMap<String, String>> spineCharpterList = null;//章节显示顺序

	private ArrayList<HashMap<String, String>> bookChapter = null;//所有章节

	public ArrayList<HashMap<String, String>> getSpineCharpterList() {
		return spineCharpterList;
	}

	public void setSpineCharpterList(
			ArrayList<HashMap<String, String>> spineCharpterList) {
		this.spineCharpterList = spineCharpterList;
	}

	public ArrayList<HashMap<String, String>> getBookChapter() {
		return bookChapter;
	}

	public void setBookChapter(ArrayList<HashMap<String, String>> bookChapter) {
		this.bookChapter = bookChapter;
	}

	/**
	 * Returns the live map created with the object, so callers add entries to it directly; it has
	 * no setter.
	 */
	public HashMap<String, String> getExtraMap() {
		return extraMap;
	}

}
