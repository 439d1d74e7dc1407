/*
 * Routes a list click through a chain of names: onItemChildClick, onItemAction, onItemClick,
 * onItemViewClick, onClick and finally the empty onItemChanged. A subclass overrides whichever
 * name it prefers.
 */
package com.pelverix.base2;

import android.view.View;

/**
 * 列表项及其子视图的点击;各个名字依次转交,子类覆盖其中一个即可
 */
public abstract class ItemClickListener {

    public void onItemClick(AdapterItem item, View view, int... position) {
        onItemViewClick(item, view, position);
    }

    public void onItemViewClick(AdapterItem item, View view, int... position) {
        onClick(item, view, position);
    }

    public void onClick(AdapterItem item, View view, int... position) {
        onItemChanged(item, view, position);
    }

    /**
     * The end of the chain, so a click does nothing when no link is overridden.
     */
    public void onItemChanged(AdapterItem item, View view, int... position) {
    }

    public void onItemAction(AdapterItem item, View view, int... position) {
        onItemClick(item, view, position);
    }

    public void onItemChildClick(AdapterItem item, View view, int... position) {
        onItemAction(item, view, position);
    }
}
