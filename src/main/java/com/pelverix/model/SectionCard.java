package com.pelverix.model;

import java.io.Serializable;

public class SectionCard implements Serializable {

    private static final long serialVersionUID = 1L;

    private BookBagGroup card;
    private String data;
    private String rightText;
    private String title;
    private String cardTypeId;
    private int expire;
    private boolean showRightText;
    private String textColor;

    public BookBagGroup getCard() {
        return card;
    }

    public void setCard(BookBagGroup card) {
        this.card = card;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getRightText() {
        return rightText;
    }

    public void setRightText(String rightText) {
        this.rightText = rightText;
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

    public int getExpire() {
        return expire;
    }

    public boolean isShowRightText() {
        return showRightText;
    }

    public String getTextColor() {
        return textColor;
    }


    public void setExpire(int expire) {
        this.expire = expire;
    }
}
