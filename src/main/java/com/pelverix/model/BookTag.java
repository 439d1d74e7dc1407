/*
 * A named tag with a checked flag; name is a public field, and toggle flips the flag, so two calls
 * restore the first state.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BookTag implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean checked;
    public String name;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public void toggle() {
        checked = !checked;
    }
}
