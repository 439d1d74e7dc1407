package com.pelverix.base2;

import android.view.View;

/**
 * 列表项及其子视图的点击;onItemAction和onItemChildClick默认交给onItemClick
 */
public abstract class ItemClickListener {

    public void onItemClick(AdapterItem item, View view, int... position) {
    }

    public void onItemAction(AdapterItem item, View view, int... position) {
        onItemClick(item, view, position);
    }

    public void onItemChildClick(AdapterItem item, View view, int... position) {
        onItemAction(item, view, position);
    }
}
