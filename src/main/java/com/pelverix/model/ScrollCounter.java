package com.pelverix.model;

/**
 * 累计距离计数
 */
public class ScrollCounter {
	/**
	 * Running total of every value passed to increment, since the last reset.
	 */
	private float sy;
	private float lastValue;
	private String lastFrom;

	public ScrollCounter() {

	}

	public float getSy() {
		return sy;
	}

	/**
	 * Sets the total to vy rather than zero; reset(0) clears it.
	 */
	public void reset(float vy) {
		this.sy = vy;
	}

	public void increment(float vy, String... from) {
		// The first varargs entry names the source; with none given, it is recorded as unknown.
		if (from != null && from.length > 0) {
			this.lastFrom = from[0];
		} else
			this.lastFrom = "unknown";
		this.lastValue = vy;
		this.sy += vy;
	}

}
