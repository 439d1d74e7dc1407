/*
 * Carries one fixed Chinese hint string, desc, exposed by a getter only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class LoadAllHint implements Serializable {
    private static final long serialVersionUID = 1L;

	private String desc = "已全部加载";


    public String getDesc() {
        return desc;
    }
}
