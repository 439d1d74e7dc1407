package com.pelverix.model;

import java.util.List;
import app.bookmodel.BookSummary;
import java.io.Serializable;

public class BookTag2 implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;
    private int layout;
    private String name;
    private int tagDataSource;
    private List<BookSummary> books;
    private boolean hideMore;
    private String residualTime;
    private String simpleClone;
    private CardModel tempCard;
    private boolean tempTotalCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getLayout() {
        return layout;
    }

    public void setLayout(int layout) {
        this.layout = layout;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTagDataSource() {
        return tagDataSource;
    }

    public void setTagDataSource(int tagDataSource) {
        this.tagDataSource = tagDataSource;
    }

    public List<BookSummary> getBooks() {
        return books;
    }

    public boolean getHideMore() {
        return hideMore;
    }

    public String getResidualTime() {
        return residualTime;
    }

    public String getSimpleClone() {
        return simpleClone;
    }

    public CardModel getTempCard() {
        return tempCard;
    }

    public boolean getTempTotalCount() {
        return tempTotalCount;
    }

    private long currentTime;

    public void setCurrentTime(long currentTime) {
        this.currentTime = currentTime;
    }
}
