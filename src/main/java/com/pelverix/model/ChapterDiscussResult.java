/*
 * One page of chapter discussion comments: a normal list and a separate hot list of
 * DiscussComment, plus an end flag marking the last page.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class ChapterDiscussResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<DiscussComment> discusss;
    private boolean end;
    private List<DiscussComment> hotDiscusss;

    public List<DiscussComment> getDiscusss() {
        return discusss;
    }

    public boolean isEnd() {
        return end;
    }

    public List<DiscussComment> getHotDiscusss() {
        return hotDiscusss;
    }
}
