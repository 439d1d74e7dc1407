/*
 * CarouselItem with a position. position defaults to -1 when no value is supplied.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PositionedBanner extends CarouselItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int position = -1;

	public int getPosition() {
		return position;
	}
}
