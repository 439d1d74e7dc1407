/*
 * One gift-award record: the nickname, the gift's name and icon, and awardTime, which is kept as
 * an unparsed String. It has getters only.
 */
package com.pelverix.model;

import java.io.Serializable;

public class AwardGift implements Serializable {

    private static final long serialVersionUID = 1L;

    private String awardTime;
    private String giftIcon;
    private String giftName;
    private String nickName;

    public String getAwardTime() {
        return awardTime;
    }

    public String getGiftIcon() {
        return giftIcon;
    }

    public String getGiftName() {
        return giftName;
    }

    public String getNickName() {
        return nickName;
    }
}
