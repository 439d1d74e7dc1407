/*
 * Has no fields; an instance is identified only by its class.
 */
package com.pelverix.model;

import java.io.Serializable;

public class Divider implements Serializable {

    private static final long serialVersionUID = 1L;

}
