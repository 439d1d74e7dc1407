package com.pelverix.fragment;

/**
 * The hot page on its own screen (HotActivity), apart from the one in the book city, so that
 * events for the one do not reach the other.
 */
public class BookHotFragmentCopy extends BookHotFragment {
}
