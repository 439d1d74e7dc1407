/*
 * Tells a listener which item and view changed, with state codes.
 */
package com.core.sdk.ui.adapter;

import android.view.View;

public interface OnItemStateChangeListener<T, S> {
	void onStateChanged(AdapterItem<T, S> item, View view, int... stateCodes);
}
