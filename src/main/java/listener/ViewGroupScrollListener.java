package listener;

import android.view.ViewGroup;

/**
 * The scroll of a list as its screens follow it: the state changes and the visible range.
 */
public interface ViewGroupScrollListener {

    void onScrollStateChanged(ViewGroup view, int scrollState);

    void onScroll(ViewGroup view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
