package com.pelverix.widget.tl;

/**
 * Tab events of a SlidingTabLayout.
 */
public interface SlidingTabListener {

    void onTabSelect(int position);

    void onTabReselect(int position);

    /**
     * While the pager scrolls: the page, the strip's scroll x, the offset in percent and in pixels.
     */
    void onTabScrolled(SlidingTabLayout layout, int position, int scrollX, int positionOffset, int positionOffsetPixels);
}
