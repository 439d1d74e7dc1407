package com.pelverix.util;

/**
 * Told when a view transition has run to its end.
 */
public interface AnimEndListener {
    void animEnd();
}
