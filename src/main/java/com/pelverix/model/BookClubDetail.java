/*
 * One page of a book club's forum posts with an end flag for paging; as with the comment page,
 * both fields are read-only and the list has no default.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class BookClubDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean end;
    private List<ForumPost> posts;

    public boolean isEnd() {
        return end;
    }

    public List<ForumPost> getPosts() {
        return posts;
    }
}
