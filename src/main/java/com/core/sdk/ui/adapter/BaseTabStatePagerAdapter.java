/*
 * Abstract base over the state-saving fragment pager adapter; it only passes the fragment manager
 * up and adds no members.
 */
package com.core.sdk.ui.adapter;

import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

/**
 * 页面较多时用的Fragment页面适配器:离开的页面不保留Fragment,只保存其状态
 */
public abstract class BaseTabStatePagerAdapter extends FragmentStatePagerAdapter {

	public BaseTabStatePagerAdapter(FragmentManager fm) {
		super(fm);
	}
}
