// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
package com.cq.lanniser.imui.commons.models;

import java.util.HashMap;

public interface IMessage {

    /** getType() returns one of these as its ordinal. */
    enum MessageType {SEND_TEXT, RECEIVE_TEXT, SEND_IMAGE, RECEIVE_IMAGE, SEND_BOOK, RECEIVE_BOOK}

    enum MessageStatus {CREATED, SEND_GOING, SEND_SUCCEED, SEND_FAILED, RECEIVE_GOING, RECEIVE_SUCCEED, RECEIVE_FAILED}

    String getMsgId();

    IUser getFromUser();

    int getType();

    String getTimeString();

    long getTime();

    MessageStatus getMessageStatus();

    String getText();

    long getDuration();

    String getMediaFilePath();

    String getProgress();

    HashMap<String, String> getExtras();
}
