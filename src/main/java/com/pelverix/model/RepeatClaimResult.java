/*
 * Pairs a bean count with a BeanResultData. getRepeatResult returns a canned repeat-claim result
 * with bean 0, status 1001 and an already-claimed message.
 */
package com.pelverix.model;

import java.io.Serializable;

public class RepeatClaimResult implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int      bean;
	
	private BeanResultData data;

	public void setBean(int bean) {
		this.bean = bean;
	}

	public BeanResultData getData() {
		return data;
	}

	public void setData(BeanResultData data) {
		this.data = data;
	}
	
	public static RepeatClaimResult getRepeatResult(){
		RepeatClaimResult r=new RepeatClaimResult();
		r.setBean(0);
		BeanResultData brd=new BeanResultData();
		brd.setStatus(1001);
		brd.setMessage("该用户已经领过了");
		r.setData(brd);
		return r;
	}
}
