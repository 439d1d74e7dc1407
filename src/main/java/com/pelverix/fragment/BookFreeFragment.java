/*
 * Reuses BookHotFragment with hobbyId fixed at 3 and isFreeTab returning true.
 */
package com.pelverix.fragment;

public class BookFreeFragment extends BookHotFragment {

	@Override
	protected void initArguments() {
		hobbyId = 3;
	}

	@Override
	protected boolean isFreeTab() {
		return true;
	}

}
