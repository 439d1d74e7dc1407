/*
 * Abstract fragment pager base: for each page position a subclass gives the tab's background and
 * icon resource, where 0 means none. It also gives one text color list and one icon size that hold
 * for every tab.
 */
package com.core.sdk.ui.adapter;

import android.content.res.ColorStateList;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * TabPagerAcitivty的页面适配器:每页一个Fragment,并给出该页标签的背景、图标、图标大小和文字颜色
 */
public abstract class BaseTabPagerAdapter extends FragmentPagerAdapter {

	public BaseTabPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * 标签的背景,0为不设
	 */
	public abstract int getPageBackgroupResourceId(int position);

	/**
	 * 标签的图标,0为没有图标
	 */
	public abstract int getPageImageResourceId(int position);

	public abstract ColorStateList getTextColorStateList();

	/**
	 * 图标的宽和高(px)
	 */
	public abstract int[] getImageViewSize();
}
