package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * One discussion with its replies and praising users. Either list may be null if never filled.
 */
public class DiscussDetail implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean isEnd;
	private DiscussComment discuss;
	private List<DiscussReply> replys;
	private List<UserInfo2> praises;
	public boolean isEnd() {
		return isEnd;
	}
	public DiscussComment getDiscuss() {
		return discuss;
	}
	public List<DiscussReply> getReplys() {
		return replys;
	}
	public List<UserInfo2> getPraises() {
		return praises;
	}
	
	
}
