/*
 * One page of CommentItem records held in trans, plus an end flag that is true on the last page.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class CommentPage implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean end;
    private List<CommentItem> trans;

    public boolean isEnd() {
        return end;
    }

    public List<CommentItem> getTrans() {
        return trans;
    }
}
