/*
 * Serializable wrapper around one JumpTarget, read through getLand with no setter here.
 */
package com.pelverix.model;

import java.io.Serializable;

public class LandContainer implements Serializable {

	
	private static final long serialVersionUID = 1L;

	/**
     * land跳转
     */
    private JumpTarget land;

	public JumpTarget getLand() {
		return land;
	}
    
    
}
