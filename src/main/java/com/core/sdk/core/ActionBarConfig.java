package com.core.sdk.core;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 页面顶部的ActionBar:返回区、标题和右侧的若干按钮
 */
public class ActionBarConfig {

	/**
	 * ActionBar右侧的一个按钮
	 */
	public static class ActionBarItem {
		private final View view;
		private boolean clickable = true;
		private boolean left = false;

		public ActionBarItem(View view) {
			this.view = view;
		}

		public View getView() {
			return view;
		}

		/** false时点击不交给监听 */
		public void setClickable(boolean clickable) {
			this.clickable = clickable;
		}

		/** true时放在左侧区域 */
		public void setLeft(boolean left) {
			this.left = left;
		}
	}

	public interface OnActionBarClickListener {
		void onActionBarClick(View button);
	}

	private String title;
	private int icon;
	private List<ActionBarItem> items = new ArrayList<ActionBarItem>();

	private ViewGroup viewGroup;
	private View leftLayout;
	private ImageView iconView;
	private TextView titleView;
	private ViewGroup rightLayout;
	private View borderView;
	private OnActionBarClickListener listener;
	private final List<View> leftItemViews = new ArrayList<View>();

	public ActionBarConfig(String title) {
		this.title = title;
	}

	/**
	 * 绑定ActionBar布局;右侧按钮的点击交给listener
	 */
	public void setViewAndListener(View view, OnActionBarClickListener listener) {
		this.viewGroup = (ViewGroup) view;
		this.listener = listener;
		leftLayout = view.findViewById(R.id.action_bar_left_linear_layout);
		iconView = (ImageView) view.findViewById(R.id.action_bar_icon);
		titleView = (TextView) view.findViewById(R.id.action_bar_title);
		rightLayout = (ViewGroup) view.findViewById(R.id.action_bar_right_linear_layout);
		borderView = view.findViewById(R.id.action_bar_border);
		if (icon > 0 && iconView != null) {
			iconView.setImageResource(icon);
		}
		setTitle(title);
		showItems();
	}

	private void showItems() {
		if (rightLayout == null) {
			return;
		}
		rightLayout.removeAllViews();
		for (View old : leftItemViews) {
			if (old.getParent() == leftLayout) {
				((ViewGroup) leftLayout).removeView(old);
			}
		}
		leftItemViews.clear();
		for (ActionBarItem item : items) {
			View v = item.getView();
			if (v.getParent() instanceof ViewGroup) {
				((ViewGroup) v.getParent()).removeView(v);
			}
			ViewGroup parent = item.left && leftLayout instanceof ViewGroup ? (ViewGroup) leftLayout : rightLayout;
			parent.addView(v);
			if (parent != rightLayout) {
				leftItemViews.add(v);
			}
			if (!item.clickable) {
				continue;
			}
			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener != null) {
						listener.onActionBarClick(v);
					}
				}
			});
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	public int getIcon() {
		return icon;
	}

	public List<ActionBarItem> getItems() {
		return items;
	}

	public void setItems(List<ActionBarItem> items) {
		this.items = items == null ? new ArrayList<ActionBarItem>() : items;
		showItems();
	}

	public void addItemView(ActionBarItem item) {
		items.add(item);
		showItems();
	}

	public void removeAllItems() {
		items.clear();
		showItems();
	}

	/**
	 * 第index个右侧按钮,没有时为null
	 */
	public View getChildItemView(int index) {
		if (index < 0 || index >= items.size()) {
			return null;
		}
		return items.get(index).getView();
	}

	public ViewGroup getViewGroup() {
		return viewGroup;
	}

	public View getLeftLayout() {
		return leftLayout;
	}

	public ImageView getIconView() {
		return iconView;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public View getBorderView() {
		return borderView;
	}
}
