package com.pelverix.model;

/**
 * 卡片头部: the header row of a card on the home, free and welfare pages (see CardHeaderData).
 */
public class SectionCard<T> extends CardHeaderData<T> {

    private static final long serialVersionUID = 1L;

    public SectionCard(String title, String cardTypeId, int textColor, boolean showRightText) {
        super(title, cardTypeId, textColor, showRightText);
    }

    public SectionCard() {
    }
}
