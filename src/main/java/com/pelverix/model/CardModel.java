/*
 * Titled card that wraps an arbitrary object together with an integer origin code. A BookTag2 card
 * is stored as its simple clone instead of the instance passed in.
 */
package com.pelverix.model;

public class CardModel {
    /**
     * 卡片的标题
     */
    private String title;

    private int from;

    /**
     * 卡片的对象
     */
    private Object card;


    public String getTitle() {
        return title;
    }


    public CardModel() {
    }

    public CardModel(String title, int from, Object card) {
        this.title = title;
        this.from = from;
        // A null card leaves the field null, and no clone is attempted.
        if (card != null){
            if (card instanceof BookTag2){
                BookTag2 bookTag2=(BookTag2) card;
                this.card=bookTag2.getSimpleClone();
            }else {
                this.card = card;
            }
        }
    }

    public static CardModel getInstance(String title, int from, Object card) {
        return new CardModel(title, from, card);
    }


    /**
     * Origin 2 adds the prefix "dg_", so "Hot" becomes "dg_Hot"; any other origin returns the
     * title unchanged.
     */
    public String getSendFromTitle() {
        if (from==2){
            return "dg_"+title;
        }
        return title;
    }

    public Object getCard() {
        return card;
    }
}
