/*
 * Abstract fragment pager base that adds no members; it only passes the fragment manager to the
 * superclass.
 */
package com.core.sdk.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * 带标题的Fragment页面适配器,标题由getPageTitle给出
 */
public abstract class NewBaseTabPagerAdapter extends FragmentPagerAdapter {

	public NewBaseTabPagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
