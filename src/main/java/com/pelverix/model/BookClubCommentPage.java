/*
 * One page of book club comments and an end flag that marks the last page; neither field has a
 * setter, and the list has no non-null default.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class BookClubCommentPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookClubComment> comments;
    private boolean end;

    public List<BookClubComment> getComments() {
        return comments;
    }

    public boolean isEnd() {
        return end;
    }
}
