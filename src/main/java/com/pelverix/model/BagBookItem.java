/*
 * Extends HotBook with a bundle's fields: a book count, cover URLs, current and original coin
 * prices, an id, a title, an intro, an index and an end time. Several fields have setters but no
 * getter here, so they are written for serialization or for the superclass's users and cannot be
 * read back through this class.
 */
package com.pelverix.model;

import java.util.List;
import java.io.Serializable;

public class BagBookItem extends HotBook {

    private static final long serialVersionUID = 1L;

    private int bagIndex;
    private int bookCount;
    /**
     * setCovers stores the caller's list itself, and getCovers returns that same list. A change
     * made through either one shows in the other.
     */
    private List<String> covers;
    /**
     * Nothing here ties currentCoin to originalCoin; a lower current price is not enforced.
     */
    private int currentCoin;
    private String id;
    private String intro;
    private String title;
    private int originalCoin;
    /**
     * A long with a setter only; it reads 0 until setEndTime is called.
     */
    private long endTime;

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public void setBagIndex(int bagIndex) {
        this.bagIndex = bagIndex;
    }

    public int getBookCount() {
        return bookCount;
    }

    public void setBookCount(int bookCount) {
        this.bookCount = bookCount;
    }

    public List<String> getCovers() {
        return covers;
    }

    public void setCovers(List<String> covers) {
        this.covers = covers;
    }

    public int getCurrentCoin() {
        return currentCoin;
    }

    public void setCurrentCoin(int currentCoin) {
        this.currentCoin = currentCoin;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getOriginalCoin() {
        return originalCoin;
    }


    public void setOriginalCoin(int originalCoin) {
        this.originalCoin = originalCoin;
    }
}
