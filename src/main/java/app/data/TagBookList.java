package app.data;

import java.io.Serializable;

public class TagBookList implements Serializable {

    private static final long serialVersionUID = 1L;


    private String tagBooks;

    public String getTagBooks() {
        return tagBooks;
    }
}
