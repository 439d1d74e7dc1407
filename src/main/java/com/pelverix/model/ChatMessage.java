/*
 * Chat message displayed through the Showable base. The constructor stores the text in the
 * inherited content field and records whether the message is a video. getContentType always
 * reports 3. from defaults to 0, and setFrom returns this so calls can be chained.
 */
package com.pelverix.model;

import app.reader.Showable;

public class ChatMessage extends Showable {

    private boolean video;


    private int from=0;

    public ChatMessage(String message,boolean isVideo) {
        this.content=message;
        this.video=isVideo;
    }

    public boolean isVideo() {
        return video;
    }

    public int getFrom() {
        return from;
    }

    public ChatMessage setFrom(int from) {
        this.from = from;
        return this;
    }

    @Override
    public int getContentType() {
        return 3;
    }
}
