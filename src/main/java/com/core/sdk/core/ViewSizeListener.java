/*
 * Callback receiving a view along with its width and height.
 */
package com.core.sdk.core;

import android.view.View;

public interface ViewSizeListener {
	void onViewSizeConfirmed(View v, int width, int height);
}
