/*
 * Wraps a BeanResultData; createRepeatRFB builds a ready-made result with status 1001 and an
 * already-claimed message for a repeated claim.
 */
package com.pelverix.model;

import java.io.Serializable;

public class ClaimResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private BeanResultData data;
	
	public BeanResultData getData() {
		return data;
	}
	public void setData(BeanResultData data) {
		this.data = data;
	}
	public static ClaimResult createRepeatRFB(){
		ClaimResult r=new ClaimResult();
		BeanResultData bd=new BeanResultData();
		bd.setStatus(1001);
		bd.setMessage("已经领取过了");
		r.setData(bd);
		return r;
	}
}
