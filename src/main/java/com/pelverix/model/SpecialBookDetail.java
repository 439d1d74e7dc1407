package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class SpecialBookDetail implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<BookSummary> items;
    private SpecialBookDetail.Summary summary;

    public List<BookSummary> getItems() {
        return items;
    }

    public SpecialBookDetail.Summary getSummary() {
        return summary;
    }
}
