/*
 * Orders ad positions by getPri from highest to lowest, so priorities 2 and 9 sort as 9, 2.
 */
package com.pelverix.adt;

import ads.AdvPosition;

import java.util.Comparator;

public class SortAdvPosByPri implements Comparator<AdvPosition> {

	@Override
	public int compare(AdvPosition lhs, AdvPosition rhs) {
		if (lhs.getPri() < rhs.getPri()) {
			return 1;
		}
		if (lhs.getPri() > rhs.getPri()) {
			return -1;
		}
		return 0;
	}

}
