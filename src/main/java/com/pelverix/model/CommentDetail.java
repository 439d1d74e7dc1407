/*
 * Bundles one Comment with its DiscussReply list, a UserInfo2 praise list and an isEnd flag, read
 * through getters only since no setters exist.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

public class CommentDetail implements Serializable {

	private static final long serialVersionUID = 1L;
	private boolean isEnd;
	private Comment comment;
	private List<DiscussReply> replys;
	private List<UserInfo2> praises;
	public boolean isEnd() {
		return isEnd;
	}
	public Comment getComment() {
		return comment;
	}
	public List<DiscussReply> getReplys() {
		return replys;
	}
	public List<UserInfo2> getPraises() {
		return praises;
	}

}
