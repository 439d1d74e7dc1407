/*
 * Serializable page of tag groups plus recommended book tags, with isEnd marking the last page.
 */
package com.pelverix.model;

import ads.BookTag;

import java.io.Serializable;
import java.util.List;

public class TagPage implements Serializable {

    private static final long serialVersionUID = 1L;
    private List<TagGroup> bookTags;
    private List<BookTag> bookRecommendTags;
    private boolean isEnd;

    public List<TagGroup> getBookTags() {
        return bookTags;
    }

    public List<BookTag> getBookRecommendTags() {
        return bookRecommendTags;
    }

    public boolean isEnd() {
        return isEnd;
    }

}
