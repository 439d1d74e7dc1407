/*
 * Callbacks for reader events: page end, chapter-end state changes and elapsed-time ticks.
 */
package com.pelverix.core;

public interface ReaderCallback {

    void onPageEnd();

    void onStateChanged(boolean isChapterEnd);

    void onTimeTick(long delta);

    void onStart2();

    void onPrePage();

}
