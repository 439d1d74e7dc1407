package com.pelverix.fragment;

/**
 * The second comment tab of the book club page. It is its own class so that events and opened
 * details name this tab rather than the first.
 */
public class BookClubCommentFragmentChild extends BookClubCommentFragment {
}
