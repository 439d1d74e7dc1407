// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
package com.cq.lanniser.imui.chatinput.listener;

import com.cq.lanniser.imui.chatinput.model.FileItem;

import java.util.List;

public interface OnMenuClickListener {
    /** Returns whether the text was sent (the input is then cleared). */
    boolean onSendTextMessage(CharSequence input);

    void onSendFiles(List<FileItem> list);

    /** Each switch returns whether its panel may open. */
    boolean switchToGalleryMode();

    boolean switchToCameraMode();

    boolean switchToMicrophoneMode();

    boolean switchToEmojiMode();
}
