/*
 * Serializable wrapper of one list of TagBook, returned as held, null when never assigned.
 */
package app.data;

import java.util.List;

import java.io.Serializable;

public class TagBookList implements Serializable {

    private static final long serialVersionUID = 1L;


    private List<TagBook> tagBooks;

    public List<TagBook> getTagBooks() {
        return tagBooks;
    }
}
