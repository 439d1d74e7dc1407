/*
 * Abstract base for tab pagers that only forwards the fragment manager; subclasses supply the
 * fragments and the page count.
 */
package com.pelverix.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public abstract class NewBaseTabStatePagerAdapter extends FragmentStatePagerAdapter {

	public NewBaseTabStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}

}
