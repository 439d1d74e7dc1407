/*
 * Serializable bean balance: current bean count, total bean count and a master flag. All three are
 * read-only from outside the class.
 */
package com.pelverix.model;

import java.io.Serializable;

public class BeanAccount implements Serializable {

    private static final long serialVersionUID = 1L;

    private int bean, totalBean;

    private boolean isMaster;

    public int getBean() {
        return bean;
    }

    public int getTotalBean() {
        return totalBean;
    }

    public boolean isMaster() {
        return isMaster;
    }
}
