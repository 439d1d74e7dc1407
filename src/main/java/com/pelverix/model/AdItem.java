/*
 * A serializable ad model with no fields of its own, only a version id.
 */
package com.pelverix.model;

import java.io.Serializable;

public class AdItem implements Serializable {

    private static final long serialVersionUID = 1L;

}
