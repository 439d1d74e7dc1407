/*
 * One voice entry made of three string fields, each readable only through its getter.
 */
package com.pelverix.model;

import java.io.Serializable;

/**
 * 一个朗读发音人：name 为发音人代码，nickname 为显示的名字，selected 为 "1" 时是默认发音人
 */
public class TtsVoice implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private String nickname;
    /**
     * A String, not a boolean, so testing for the default voice means comparing text. It may also
     * be null.
     */
    private String selected;

    public String getName() {
        return name;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSelected() {
        return selected;
    }
}
