/*
 * Bottom-tab Activity on a FragmentTabHost. addTab inflates an indicator from the subclass's
 * layout and records a TabInfo under the fragment class's simple name. Either the host creates and
 * swaps fragments itself, or, in keep-alive mode, the host gets a blank placeholder and
 * onTabChanged shows and hides fragments. onCreate must run first, since addTab uses the host, the
 * tab widget and the red-point map it sets up.
 */
package com.core.sdk.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.core.sdk.R;
import com.core.sdk.core.BaseActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * 底部标签页的Activity:内容布局中要有@android:id/tabhost的FragmentTabHost,
 * 其中有@android:id/tabs和@android:id/tabcontent;每个标签显示一个Fragment,标签由getItemTabLayout()
 * 布局(item_tab_iv图标、item_tab_tv文字、item_tab_red_point红点)显示。标签名为Fragment的类名。
 */
public abstract class TabAcitivty extends BaseActivity implements TabHost.OnTabChangeListener {

	public enum AnimationType {
		none
	}

	/**
	 * 一个标签
	 */
	public static class TabInfo {
		private final int tabIndex;
		private final Class<?> clss;
		private final Bundle args;

		TabInfo(int tabIndex, Class<?> clss, Bundle args) {
			this.tabIndex = tabIndex;
			this.clss = clss;
			this.args = args;
		}

		public int getTabIndex() {
			return tabIndex;
		}
	}

	protected FragmentTabHost mTabHost;

	protected TabWidget mTabWidget;

	/**
	 * 标签名到标签
	 */
	protected final Map<String, TabInfo> mTabs = new HashMap<String, TabInfo>();

	/**
	 * Tags whose red point starts visible; only keys matter, and the map is built once in
	 * onCreate.
	 */
	private Map<String, String> readPointMap;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
		mTabHost.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
		mTabWidget = mTabHost.getTabWidget();
		mTabWidget.setDividerDrawable(null);
		mTabHost.setOnTabChangedListener(this);
		readPointMap = buildShowReadPointMap();
	}

	/**
	 * 每个标签的布局
	 */
	protected abstract int getItemTabLayout();

	protected boolean getNeedDestoryOnTabChanged() {
		return false;
	}

	protected AnimationType getAnimationType() {
		return AnimationType.none;
	}

	/**
	 * 要显示红点的标签名
	 */
	protected Map<String, String> buildShowReadPointMap() {
		return new HashMap<String, String>();
	}

	/**
	 * 添加一个显示clss的标签
	 *
	 * @param backgroundRes 标签的背景,0为不设
	 */
	protected void addTab(String title, Drawable icon, int backgroundRes, Class<?> clss, Bundle args) {
		// The index is the insertion order and is what the click handler selects; two classes with
		// the same simple name share a tag, and the later TabInfo replaces the earlier one.
		final int index = mTabs.size();
		String tag = clss.getSimpleName();
		View indicator = LayoutInflater.from(this).inflate(getItemTabLayout(), mTabWidget, false);
		// Taken while the indicator is still detached, so the same params can be used when moving
		// it into mTabWidget.
		ViewGroup.LayoutParams params = indicator.getLayoutParams();
		if (backgroundRes != 0) {
			indicator.setBackgroundResource(backgroundRes);
		}
		((ImageView) indicator.findViewById(R.id.item_tab_iv)).setImageDrawable(icon);
		((TextView) indicator.findViewById(R.id.item_tab_tv)).setText(title);
		View redPoint = indicator.findViewById(R.id.item_tab_red_point);
		redPoint.setVisibility(readPointMap != null && readPointMap.containsKey(tag) ? View.VISIBLE : View.GONE);
		mTabs.put(tag, new TabInfo(index, clss, args));
		TabHost.TabSpec spec = mTabHost.newTabSpec(tag).setIndicator(indicator);
		// In destroy mode the host gets the class and args and creates or swaps the fragment on
		// each switch.
		if (getNeedDestoryOnTabChanged()) {
			mTabHost.addTab(spec, clss, args);
		} else {
			// Kept alive: the tab host only switches an empty content view, and onTabChanged hides
			// and shows the fragments.
			mTabHost.addTab(spec.setContent(new TabHost.TabContentFactory() {
				@Override
				public View createTabContent(String t) {
					return new View(TabAcitivty.this);
				}
			}));
		}
		// The tab bar holds the tab: a host that keeps the tabs itself has added it to the tab host.
		if (indicator.getParent() != mTabWidget) {
			((ViewGroup) indicator.getParent()).removeView(indicator);
			mTabWidget.addView(indicator, params);
		}
		// Replaces the host's click handling: a tap on the current tab goes to onTabSameClick, and
		// any other tap selects this tab's index.
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mTabHost.getCurrentTab() == index) {
					onTabSameClick(v, index);
				} else {
					mTabHost.setCurrentTab(index);
				}
			}
		});
	}

	public void setTabIndex(int index) {
		mTabHost.setCurrentTab(index);
	}

	/**
	 * 隐藏当前标签的红点
	 */
	protected void hideCurrentRedPoint() {
		// Null before any tab exists; only the view is hidden, and the red-point map keeps its
		// entry.
		View tab = mTabHost.getCurrentTabView();
		if (tab != null) {
			tab.findViewById(R.id.item_tab_red_point).setVisibility(View.GONE);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		// The current tab shows selected (a host that keeps the tabs itself leaves the tab bar as it was).
		mTabWidget.setCurrentTab(mTabHost.getCurrentTab());
		if (!getNeedDestoryOnTabChanged()) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// Other tags' fragments are hidden; the selected tag's fragment is shown, or on first
			// selection instantiated from its TabInfo class and args and added under that tag.
			for (Map.Entry<String, TabInfo> tab : mTabs.entrySet()) {
				Fragment f = getSupportFragmentManager().findFragmentByTag(tab.getKey());
				if (!tab.getKey().equals(tabId)) {
					if (f != null) {
						ft.hide(f);
					}
				} else if (f == null) {
					ft.add(android.R.id.tabcontent, Fragment.instantiate(this, tab.getValue().clss.getName(), tab.getValue().args), tabId);
				} else {
					ft.show(f);
				}
			}
			// The synchronous commit lets onTabChanged(int) see the switched fragments, and
			// allowing state loss keeps a switch after state saving from throwing.
			ft.commitNowAllowingStateLoss();
		}
		// Called in both modes, with the host's current index.
		onTabChanged(mTabHost.getCurrentTab());
	}

	protected void onTabChanged(int index) {
	}

	/**
	 * 点击已选中的标签
	 */
	protected void onTabSameClick(View clickView, int tabIndex) {
	}
}
