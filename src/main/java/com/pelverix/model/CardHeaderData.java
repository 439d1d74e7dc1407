/*
 * Generic card header holding a title, a card type id, right-hand text (default "更多") with a show
 * flag (default true), a text color, an expiry (default 0), a typed payload T and an untyped card
 * object. Because the class is Serializable, any non-null data or card must itself be
 * serializable, or Java serialization fails.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 卡片头部数据类
 */
public class CardHeaderData<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private String title;

    private String cardTypeId;

    private String rightText = "更多";

    private boolean showRightText = true;
    private int textColor;
    private long expire=0;


    private T data;

    private Object card;

    /**
     * rightText keeps its default and expire stays 0; only the four given values are set.
     */
    public CardHeaderData(String title, String cardTypeId, int textColor, boolean showRightText) {
        this.title = title;
        this.cardTypeId = cardTypeId;
        this.textColor = textColor;
        this.showRightText = showRightText;
    }
    public CardHeaderData() {
    }
    public int getTextColor() {
        return textColor;
    }

    public String getTitle() {
        return title;
    }


    public void setTitle(String title) {
        this.title = title;
    }

    public String getCardTypeId() {
        return cardTypeId;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    public boolean isShowRightText() {
        return showRightText;
    }

    public long getExpire() {
        return expire;
    }

    public void setExpire(long expire) {
        this.expire = expire;
    }

    public Object getCard() {
        return card;
    }

    /**
     * A null argument is ignored, so once a card is set it cannot be cleared through this setter.
     */
    public void setCard(Object card) {
        if(card!=null) {
            this.card = card;
        }
    }
}
