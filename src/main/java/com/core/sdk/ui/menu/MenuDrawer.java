/*
 * Side menu layout: a menu container added as the first child receives every child inflated from
 * XML. openMenu and closeMenu only toggle its visibility and the open or closed state. A rightward
 * drag past the touch slop that starts in the left bezel, or anywhere in fullscreen mode, opens
 * the menu. While it is open, a touch to the right of the menu is taken and its release closes it.
 * The listener hears each state change once and a slide ratio of only 1 or 0.
 */
package com.core.sdk.ui.menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * 侧滑菜单:布局中写在抽屉里的子视图放进菜单容器;openMenu/closeMenu显示和隐藏菜单,
 * 触摸模式不为TOUCH_MODE_NONE时,从左边缘bezel宽度内向右滑动打开菜单,打开时点菜单以外关闭。
 */
public abstract class MenuDrawer extends FrameLayout {

	public interface OnDrawerStateChangeListener {
		void onDrawerStateChange(int oldState, int newState);

		void onDrawerSlide(float openRatio, int offsetPixels);
	}

	public static final int STATE_CLOSED = 0;
	public static final int STATE_OPEN = 8;

	public static final int TOUCH_MODE_NONE = 0;
	public static final int TOUCH_MODE_BEZEL = 1;
	public static final int TOUCH_MODE_FULLSCREEN = 2;

	private final FrameLayout menuContainer;
	private final int touchSlop;
	private int state = STATE_CLOSED;
	/**
	 * By default the menu fills the drawer's width.
	 */
	private int menuSize = LayoutParams.MATCH_PARENT;
	private int touchMode = TOUCH_MODE_BEZEL;
	/**
	 * 24dp in pixels; at density 2 that is 48px.
	 */
	private int touchBezelSize;
	/**
	 * -1 means no opening drag is armed.
	 */
	private float downX = -1;
	private OnDrawerStateChangeListener listener;

	public MenuDrawer(Context context) {
		this(context, null);
	}

	public MenuDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		touchBezelSize = (int) (24 * getResources().getDisplayMetrics().density);
		menuContainer = new FrameLayout(context);
		menuContainer.setVisibility(GONE);
		// Added at index 0 so that children inflated later sit from index 1 on.
		addView(menuContainer, new LayoutParams(menuSize, LayoutParams.MATCH_PARENT));
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// Each XML child is moved in order into the menu container, leaving the container as the
		// only direct child.
		while (getChildCount() > 1) {
			View child = getChildAt(1);
			removeViewAt(1);
			menuContainer.addView(child);
		}
	}

	public FrameLayout getMenuContainer() {
		return menuContainer;
	}

	public void setOnDrawerStateChangeListener(OnDrawerStateChangeListener listener) {
		this.listener = listener;
	}

	public void setMenuSize(int size) {
		menuSize = size;
		// The container always has layout params, since the constructor added it with them.
		menuContainer.getLayoutParams().width = size;
		menuContainer.requestLayout();
	}

	public void setTouchMode(int mode) {
		touchMode = mode;
	}

	public void setTouchBezelSize(int size) {
		touchBezelSize = size;
	}

	public boolean isMenuVisible() {
		return state == STATE_OPEN;
	}

	public void openMenu() {
		menuContainer.setVisibility(VISIBLE);
		setState(STATE_OPEN);
		if (listener != null) {
			// A container just made visible waits for layout, so its width is read after the next
			// layout pass. The listener removes itself after firing once.
			if (!menuContainer.isLayoutRequested()) {
				listener.onDrawerSlide(1f, menuContainer.getWidth());
			} else {
				menuContainer.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View v, int left, int top, int right, int bottom,
							int oldLeft, int oldTop, int oldRight, int oldBottom) {
						v.removeOnLayoutChangeListener(this);
						// The menu may have closed again before that layout ran.
						if (state == STATE_OPEN && listener != null) {
							listener.onDrawerSlide(1f, v.getWidth());
						}
					}
				});
			}
		}
	}

	public void closeMenu() {
		menuContainer.setVisibility(GONE);
		setState(STATE_CLOSED);
		if (listener != null) {
			listener.onDrawerSlide(0f, 0);
		}
	}

	private void setState(int newState) {
		int old = state;
		state = newState;
		// Repeat calls don't notify: calling openMenu twice gives one state change but two slide
		// callbacks.
		if (old != newState && listener != null) {
			listener.onDrawerStateChange(old, newState);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (touchMode == TOUCH_MODE_NONE) {
			return false;
		}
		if (isMenuVisible()) {
			// While open, only a down to the right of the menu is intercepted; touches on the menu
			// reach its children.
			return ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() > menuContainer.getRight();
		}
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Outside fullscreen mode, a down past the bezel leaves the drag unarmed.
				downX = touchMode == TOUCH_MODE_FULLSCREEN || ev.getX() <= touchBezelSize ? ev.getX() : -1;
				break;
			case MotionEvent.ACTION_MOVE:
				// Only movement to the right past the slop counts; a leftward drag never opens the
				// menu.
				return downX >= 0 && ev.getX() - downX > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (isMenuVisible()) {
			// Every event is consumed while open, and only a release outside the menu closes it.
			if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() > menuContainer.getRight()) {
				closeMenu();
			}
			return true;
		}
		if (downX >= 0 && ev.getAction() == MotionEvent.ACTION_MOVE && ev.getX() - downX > touchSlop) {
			// Cleared first so one drag opens the menu only once.
			downX = -1;
			openMenu();
		}
		// Events keep coming here only while a drag is armed.
		return downX >= 0;
	}
}
