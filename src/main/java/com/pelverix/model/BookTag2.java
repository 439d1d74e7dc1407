package com.pelverix.model;

/**
 * 书籍标签卡片: the tag card of the home and channel pages, read by Gson like CardSnapshot.
 */
public class BookTag2 extends CardSnapshot {

    private static final long serialVersionUID = 1L;

    /** A VIP zone section's kind (1 a ranking), handed on to its ExpiringBookGroup. */
    private int tagType;
}
