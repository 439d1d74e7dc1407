package com.pelverix.model;

import app.bookmodel.BookSummary;

import java.io.Serializable;
import java.util.List;

/**
 * 书友圈讨论: one page of a discussion's replies, with the discussion itself (the header) and
 * whether the page is the last.
 */
public class BookClubDiscuss implements Serializable {

    private static final long serialVersionUID = 1L;

    private DiscussHeader header;
    private List<DiscussDetailType> list;
    private boolean isEnd;

    public DiscussHeader getHeader() {
        return header;
    }

    public List<DiscussDetailType> getList() {
        return list;
    }

    public boolean isEnd() {
        return isEnd;
    }

    /**
     * 讨论: the post, its author, the book it is about, the rating (0 to 10) and counts.
     */
    public static class DiscussHeader implements Serializable {

        private static final long serialVersionUID = 1L;

        private String userId;
        private String nick;
        private String icon;
        private String content;
        private String intro;
        private String date;
        private int stars;
        private int praiseCount;
        private int commentCount;
        private BookSummary book;
        private List<FriendIcon> users;

        public String getUserId() {
            return userId;
        }

        public String getNick() {
            return nick;
        }

        public String getIcon() {
            return icon;
        }

        public String getContent() {
            return content;
        }

        public String getIntro() {
            return intro;
        }

        public String getDate() {
            return date;
        }

        public int getStars() {
            return stars;
        }

        public int getPraiseCount() {
            return praiseCount;
        }

        public int getCommentCount() {
            return commentCount;
        }

        public BookSummary getBook() {
            return book;
        }

        public List<FriendIcon> getUsers() {
            return users;
        }
    }

    /**
     * A reply of the discussion (see DiscussDetail.DiscussDetailType).
     */
    public static class DiscussDetailType extends DiscussDetail.DiscussDetailType {

        private static final long serialVersionUID = 1L;
    }
}
