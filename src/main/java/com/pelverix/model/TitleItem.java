/*
 * Serializable title entry with name, id, event type and BigTagLink event data. The recommended
 * title is the one whose id equals recommend_id in any letter case.
 */
package com.pelverix.model;

import java.io.Serializable;

public class TitleItem  implements Serializable{

	private static final long serialVersionUID = 1L;

	private String name;

	private String id;

	private int eventType;

	private BigTagLink eventData;

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public int getEventType() {
		return eventType;
	}

	public BigTagLink getEventData() {
		return eventData;
	}

	public boolean isTuiJian() {
		return isRecommendId(id);
	}

	/**
	 * Calling equalsIgnoreCase on the literal makes a null id give false, and "Recommend_ID" gives
	 * true.
	 */
	public static boolean isRecommendId(String id) {
		return "recommend_id".equalsIgnoreCase(id);
	}
}
