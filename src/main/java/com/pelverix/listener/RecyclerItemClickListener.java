/*
 * Receives the clicked row's view together with its position.
 */
package com.pelverix.listener;

import android.view.View;

/**
 * RecyclerView中一项的点击;position是适配器中的位置,含头部
 */
public interface RecyclerItemClickListener {
    void onRecyclerItemClick(View view, int position);
}
