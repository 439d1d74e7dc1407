/*
 * Serializable promotion entry with image, name, weight, jump target, and expire and fire strings.
 * tmpAllTotal and tmpTotal are the only fields with setters, and both start at 0.
 */
package com.pelverix.model;

import java.io.Serializable;

public class PromoItem implements  Serializable {
	private static final long serialVersionUID = 1L;
	private String img;

    private String name;

    private int weight;

    private JumpTarget land;

    /**
     * Kept as raw text, and nothing here parses expire or fire.
     */
    private String expire;

    private String fire;

    private  int  tmpAllTotal;

    private int   tmpTotal;

    public String getFire() {
        return fire;
    }

    public String getExpire() {
        return expire;
    }

    
    
	public JumpTarget getLand() {
		return land;
	}

	
	
	public int getTmpAllTotal() {
		return tmpAllTotal;
	}

	
	
	public void setTmpAllTotal(int tmpAllTotal) {
		this.tmpAllTotal = tmpAllTotal;
	}

	
	
	public int getTmpTotal() {
		return tmpTotal;
	}

	
	
	public void setTmpTotal(int tmpTotal) {
		this.tmpTotal = tmpTotal;
	}

	
	
	public int getWeight() {
		return weight;
	}

	
	
	public String getName() {
		return name;
	}

	public String getImg() {
		return img;
	}
}
