/*
 * Bundles a DiscussComment with its replies, praises and an isEnd flag, and nests
 * DiscussDetailType, a reply record whose date string converts to milliseconds.
 */
package com.pelverix.model;

import commonutil.DateUtil2;

import java.io.Serializable;
import java.util.List;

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
	
	
	/**
	 * 讨论的一条回复: who replied to whom, what and when ("yyyy-MM-dd HH:mm:ss").
	 */
	public static class DiscussDetailType implements Serializable {

		private static final long serialVersionUID = 1L;
		private String id;
		/**
		 * replyUser and followUser are FriendIcon, unlike the UserInfo2 used by DiscussReply.
		 */
		private FriendIcon replyUser;
		private FriendIcon followUser;
		private String content;
		private String date;

		public String getId() {
			return id;
		}

		public FriendIcon getReplyUser() {
			return replyUser;
		}

		public FriendIcon getFollowUser() {
			return followUser;
		}

		public String getContent() {
			return content;
		}

		/**
		 * Hands the stored date and the pattern yyyy-MM-dd HH:mm:ss to DateUtil2, so the result
		 * depends on date matching that pattern.
		 */
		public long getDateMills() {
			return DateUtil2.getMillonsByDateStr(date, "yyyy-MM-dd HH:mm:ss");
		}
	}
}
