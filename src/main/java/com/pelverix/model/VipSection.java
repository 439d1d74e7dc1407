package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class VipSection implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> books;
    private String id;
    private int layout;
    private String name;
    private long residualTime;
    private int tagType;

    public List<BookSummary> getBooks() {
        return books;
    }

    public String getId() {
        return id;
    }

    public int getLayout() {
        return layout;
    }

    public String getName() {
        return name;
    }

    public long getResidualTime() {
        return residualTime;
    }

    public int getTagType() {
        return tagType;
    }
}
