/*
 * Builds one equal-width, clickable tab per adapter page in a LinearLayout and keeps the tabs'
 * selected state in step with the ViewPager, both at start and on every page change. Icons,
 * backgrounds, titles and text colors come from the adapter the subclass creates; tapping a tab
 * turns to its page.
 */
package com.core.sdk.ui;

import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.R;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.ui.adapter.BaseTabPagerAdapter;

/**
 * 标签加ViewPager的Activity:内容布局中要有act_tabhost_tabs(放标签的LinearLayout)和act_tabhost_pager(ViewPager);
 * 每页一个标签,由getItemLayout()布局(item_tab_iv图标、item_tab_tv文字)显示,点标签翻到该页,当前页的标签为选中状态。
 */
public abstract class TabPagerAcitivty<V extends BaseTabPagerAdapter> extends BaseActivity {

	protected V adapter;

	protected ViewPager viewPager;

	private LinearLayout tabLayout;

	protected abstract V createAdapter();

	/**
	 * 每个标签的布局
	 */
	protected abstract int getItemLayout();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		viewPager = (ViewPager) findViewById(R.id.act_tabhost_pager);
		tabLayout = (LinearLayout) findViewById(R.id.act_tabhost_tabs);
		adapter = createAdapter();
		viewPager.setAdapter(adapter);
		// Optional icon size as {width, height}; null keeps the layout's size, and only tabs that
		// show an icon are resized.
		int[] size = adapter.getImageViewSize();
		for (int i = 0; i < adapter.getCount(); i++) {
			final int position = i;
			View tab = LayoutInflater.from(this).inflate(getItemLayout(), tabLayout, false);
			// A resource id of 0 means none: no background is set, and for the image the icon view
			// is hidden.
			if (adapter.getPageBackgroupResourceId(i) != 0) {
				tab.setBackgroundResource(adapter.getPageBackgroupResourceId(i));
			}
			ImageView icon = (ImageView) tab.findViewById(R.id.item_tab_iv);
			if (adapter.getPageImageResourceId(i) != 0) {
				icon.setImageResource(adapter.getPageImageResourceId(i));
				if (size != null) {
					ViewGroup.LayoutParams lp = icon.getLayoutParams();
					lp.width = size[0];
					lp.height = size[1];
				}
			} else {
				icon.setVisibility(View.GONE);
			}
			TextView text = (TextView) tab.findViewById(R.id.item_tab_tv);
			text.setText(adapter.getPageTitle(i));
			if (adapter.getTextColorStateList() != null) {
				text.setTextColor(adapter.getTextColorStateList());
			}
			tab.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					viewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 splits the row evenly, so four tabs each take a quarter.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		// Selects the initial page's tab, since the listener fires only on later page changes.
		selectTab(viewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			tabLayout.getChildAt(i).setSelected(i == position);
		}
	}
}
