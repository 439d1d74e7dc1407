/*
 * Serializable content unit with an ID, a text body, an optional list of cartoon pages, and fields
 * for coins used and a user id.
 */
package com.pelverix.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class ContentBlock implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Carries no annotation, so Gson matches it to a JSON key spelled exactly ID.
     */
    private String ID;

    /**
     * The field name is capitalised, so this annotation is what lets the lower-case key content
     * fill it.
     */
    @SerializedName(value = "content")
    private String Content;


    private List<CartoonPage> cartoonList;

    /**
     * Both start empty, at 0 and null, and change only through their setters.
     */
    private float selfUsedCoin = 0;
    private String selfUserId = null;

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    public String getContent() {
        return Content;
    }

    public void setContent(String content) {
        Content = content;
    }

    public float getSelfUsedCoin() {
        return selfUsedCoin;
    }

    public void setSelfUsedCoin(float selfUsedCoin) {
        this.selfUsedCoin = selfUsedCoin;
    }

    public void setSelfUserId(String selfUserId) {
        this.selfUserId = selfUserId;
    }
    public List<CartoonPage> getCartoonList() {
        return this.cartoonList;
    }

    public void setCartoonList(List<CartoonPage> arrayList) {
        cartoonList = arrayList;
    }
}
