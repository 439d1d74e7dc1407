/*
 * Mutable series record: id, name, image path, favourite count, creator id, description and a list
 * of Book entries. getGenericImageURL turns the stored image path into a full address through
 * ApiClient.toGoodBooksUrl. bookInfos, createUserID and seriesDesc have getters only.
 */
package com.pelverix.model;

import app.api.ApiClient;

import java.util.List;
import java.io.Serializable;

public class SeriesInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private int favouritedNum;
    private String imageUrl;
    private String seriesID;
    private String seriesName;
    private List<Book> bookInfos;
    private String createUserID;
    private String seriesDesc;

    public SeriesInfo() {
    }

    public SeriesInfo(String seriesID, String seriesName) {
        this.seriesID = seriesID;
        this.seriesName = seriesName;
    }

    /**
     * The series image as a full address, null when it has none (as CategoryCard). The callers
     * all ask for type 1, the one image the server gives.
     */
    public String getGenericImageURL(int type) {
        // A null or whitespace-only path returns null and is never passed on. For example, a path
        // of two spaces trims to length 0 and yields null. The type argument is never read, so
        // every value gives the same result.
        if (imageUrl == null || imageUrl.trim().length() == 0) {
            return null;
        }
        // The untrimmed imageUrl is passed, so spaces around a non-blank path reach toGoodBooksUrl
        // as stored.
        return ApiClient.toGoodBooksUrl(imageUrl);
    }

    public int getFavouritedNum() {
        return favouritedNum;
    }

    public void setFavouritedNum(int favouritedNum) {
        this.favouritedNum = favouritedNum;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getSeriesID() {
        return seriesID;
    }

    public void setSeriesID(String seriesID) {
        this.seriesID = seriesID;
    }

    public String getSeriesName() {
        return seriesName;
    }

    public void setSeriesName(String seriesName) {
        this.seriesName = seriesName;
    }

    public List<Book> getBookInfos() {
        return bookInfos;
    }

    public String getCreateUserID() {
        return createUserID;
    }

    public String getSeriesDesc() {
        return seriesDesc;
    }
}
