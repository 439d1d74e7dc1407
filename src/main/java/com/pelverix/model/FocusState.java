/*
 * Serializable holder of a single focus position, read-only through getFocusPosition.
 */
package com.pelverix.model;

import java.io.Serializable;

public class FocusState implements Serializable {

    private static final long serialVersionUID = 1L;

    private int focusPosition;

    public int getFocusPosition() {
        return focusPosition;
    }
}
