/*
 * Pairs an int status with a message string, both settable. The class gives status no meaning of
 * its own, and an unset status reads 0.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BeanResultData implements Serializable {

    private static final long serialVersionUID = 1L;

    private String message;
    private int status;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
