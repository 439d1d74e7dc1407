package com.pelverix.widget.stickyVerticalViewPager;

/**
 * A page of a StickyVerticalViewPager, which hands the drag on to the pager at its ends.
 */
public interface StickyChildViewBase {

    /** scrolled to its end: pulling up goes to the next page */
    boolean isReadyForPullUp();

    /** scrolled to its start: pulling down goes to the previous page */
    boolean isReadyForPullDown();

    /** back to its start */
    void scrollToHead();
}
