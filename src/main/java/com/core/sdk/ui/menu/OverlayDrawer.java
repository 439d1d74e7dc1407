/*
 * Concrete MenuDrawer that adds no behaviour; it only passes the constructors through.
 */
package com.core.sdk.ui.menu;

import android.content.Context;
import android.util.AttributeSet;

/**
 * 覆盖在内容之上的侧滑菜单
 */
public class OverlayDrawer extends MenuDrawer {

	public OverlayDrawer(Context context) {
		super(context);
	}

	public OverlayDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
