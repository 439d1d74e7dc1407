/*
 * Read-only comment record of nine fields: id, name and chapter name, content and its original
 * text, a type code, rank, reply and a date. The date is kept as a String and is not parsed here;
 * with no setters, the fields can be filled only by deserialization.
 */
package com.pelverix.model;

import java.io.Serializable;

public class CommentItem implements Serializable {

    private static final long serialVersionUID = 1L;

    private String chapterName;
    private int commentType;
    private String content;
    private String date;
    private String id;
    private String name;
    private String originalContent;
    private String rank;
    private String reply;

    public String getChapterName() {
        return chapterName;
    }

    public int getCommentType() {
        return commentType;
    }

    public String getContent() {
        return content;
    }

    public String getDate() {
        return date;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getOriginalContent() {
        return originalContent;
    }

    public String getRank() {
        return rank;
    }

    public String getReply() {
        return reply;
    }
}
