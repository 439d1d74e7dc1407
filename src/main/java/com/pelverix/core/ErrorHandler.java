package com.pelverix.core;

/**
 * Handles an exception thrown while a page is built or drawn; tag names where it was thrown.
 * Returns whether it was handled.
 */
public interface ErrorHandler {

    boolean handleException(Throwable e, String tag);
}
