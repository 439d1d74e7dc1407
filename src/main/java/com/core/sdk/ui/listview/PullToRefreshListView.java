/*
 * ListView with a pull-down header and a load-more footer, both added in the constructor as
 * non-selectable rows. At the top of the list, onTouchEvent turns a downward drag into header
 * height. Releasing past refreshHeight sets topRefreshing and calls onTopRefresh, and the header
 * stays open until setTopRefreshComplete. The list is its own scroll listener: it calls loadMore
 * when scrolling stops at the last position and forwards scroll events to the listener list. Load
 * more never starts while either refresh is running, and a pull never starts during a top refresh.
 */
package com.core.sdk.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

import listener.ViewGroupScrollListener;

/**
 * 下拉刷新、滑到底部加载更多的ListView:顶部下拉超过刷新高度后松手调用onTopRefresh,
 * 滑到最后一项时调用onBottomRefresh,它返回true时显示底部的加载中,
 * 直到setTopRefreshComplete/setBottomRefreshComplete。
 */
public class PullToRefreshListView extends ListView implements AbsListView.OnScrollListener {

	public interface RefreshListener {
		void onTopRefresh();

		/**
		 * @return true表示开始了加载
		 */
		boolean onBottomRefresh();

		/**
		 * 重新加载,列表自己不调用
		 */
		default void onReload() {
		}
	}

	private final LinearLayout headerView;
	private final TextView headerText;
	private final View footerContent;
	private final int refreshHeight;

	private RefreshListener refreshListener;
	private List<ViewGroupScrollListener> scrollListeners;

	/**
	 * -1 means no pull is being tracked.
	 */
	private float downY = -1;
	private boolean topRefreshing = false;
	private boolean bottomRefreshing = false;

	public PullToRefreshListView(Context context) {
		this(context, null);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60dp in pixels; at density 2 that is 120px.
		refreshHeight = (int) (60 * getResources().getDisplayMetrics().density);

		headerView = new LinearLayout(context);
		headerView.setGravity(Gravity.CENTER);
		headerText = new TextView(context);
		headerView.addView(headerText);
		// The header starts collapsed to height 0.
		setHeaderHeight(0);
		addHeaderView(headerView, null, false);

		LinearLayout footer = new LinearLayout(context);
		footer.setGravity(Gravity.CENTER);
		LinearLayout content = new LinearLayout(context);
		content.setGravity(Gravity.CENTER);
		// A quarter of refreshHeight above and below, that is 15dp.
		content.setPadding(0, refreshHeight / 4, 0, refreshHeight / 4);
		content.addView(new ProgressBar(context, null, android.R.attr.progressBarStyleSmall));
		TextView footerText = new TextView(context);
		footerText.setText("正在加载...");
		content.addView(footerText);
		// Only the inner content is hidden, so the footer row stays in the list with no height
		// taken by the progress.
		content.setVisibility(GONE);
		footer.addView(content);
		footerContent = content;
		addFooterView(footer, null, false);

		// This slot is taken by the list itself. Calling setOnScrollListener from outside would
		// replace it and stop load more, so other listeners go through
		// setOnScrollStateChangedListenerList.
		super.setOnScrollListener(this);
	}

	public void setOnRefreshListener(RefreshListener listener) {
		this.refreshListener = listener;
	}

	public void setOnScrollStateChangedListenerList(List<ViewGroupScrollListener> listeners) {
		this.scrollListeners = listeners;
	}

	/**
	 * 下拉刷新结束,收起头部
	 */
	public void setTopRefreshComplete() {
		topRefreshing = false;
		setHeaderHeight(0);
	}

	/**
	 * 加载更多结束,隐藏底部的加载中
	 */
	public void setBottomRefreshComplete() {
		bottomRefreshing = false;
		footerContent.setVisibility(GONE);
	}

	private void setHeaderHeight(int height) {
		// the header keeps its view type, so the list never hands it to the adapter as a row to reuse
		headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, ITEM_VIEW_TYPE_HEADER_OR_FOOTER));
		if (topRefreshing) {
			headerText.setText("正在刷新...");
		} else {
			// The text switches once the header reaches refreshHeight, the same test the release
			// uses.
			headerText.setText(height >= refreshHeight ? "释放立即刷新" : "下拉刷新");
		}
	}

	private boolean isAtTop() {
		// The list is at the top when position 0, the header, is first and its top isn't above the
		// padding. An empty list also counts as the top.
		return getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= getPaddingTop());
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshListener != null && !topRefreshing) {
			switch (ev.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// A pull is armed only when the touch starts at the top.
					downY = isAtTop() ? ev.getY() : -1;
					break;
				case MotionEvent.ACTION_MOVE:
					// A drag that began lower in the list starts tracking once it reaches the top,
					// measuring from that point.
					if (downY < 0 && isAtTop()) {
						downY = ev.getY();
					}
					if (downY >= 0) {
						// The header grows at half the finger distance: 200px of movement gives a
						// 100px header, so 120px of refresh height needs 240px.
						int pull = (int) ((ev.getY() - downY) / 2);
						if (pull > 0) {
							// A cancel goes to ListView so it drops its own scrolling and pressed
							// state for this gesture. Returning true then keeps the move from
							// ListView.
							MotionEvent cancel = MotionEvent.obtain(ev);
							cancel.setAction(MotionEvent.ACTION_CANCEL);
							super.onTouchEvent(cancel);
							cancel.recycle();
							setHeaderHeight(pull);
							// Keeps the growing header pinned at the top.
							setSelection(0);
							return true;
						}
						// Moving back up past the start point collapses the header.
						setHeaderHeight(0);
					}
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					// This reads the height last set through setHeaderHeight.
					boolean pulled = downY >= 0 && headerView.getLayoutParams().height >= refreshHeight;
					downY = -1;
					// A cancel never starts a refresh, however far the pull went.
					if (pulled && ev.getAction() == MotionEvent.ACTION_UP) {
						// The flag is set first so setHeaderHeight shows the refreshing text.
						topRefreshing = true;
						setHeaderHeight(refreshHeight);
						refreshListener.onTopRefresh();
					} else {
						setHeaderHeight(0);
					}
					break;
			}
		}
		// Every event except a consumed pull move still reaches ListView.
		return super.onTouchEvent(ev);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Once an adapter is set, the count includes the header and footer rows, so the last
		// position is the footer row.
		if (scrollState == SCROLL_STATE_IDLE && getCount() > 0 && getLastVisiblePosition() >= getCount() - 1) {
			loadMore();
		}
		if (scrollListeners != null) {
			for (ViewGroupScrollListener l : scrollListeners) {
				l.onScrollStateChanged(view, scrollState);
			}
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (scrollListeners != null) {
			for (ViewGroupScrollListener l : scrollListeners) {
				l.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			}
		}
	}

	private void loadMore() {
		if (refreshListener == null || bottomRefreshing || topRefreshing) {
			return;
		}
		// The footer shows only if the listener reports a load started. Until
		// setBottomRefreshComplete clears the flag, no further load starts.
		if (refreshListener.onBottomRefresh()) {
			bottomRefreshing = true;
			footerContent.setVisibility(VISIBLE);
		}
	}
}
