// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
package com.cq.lanniser.imui.chatinput.menu;

import com.cq.lanniser.imui.chatinput.ChatInputView;

public class MenuManager {

    private final ChatInputView inputView;

    public MenuManager(ChatInputView inputView) {
        this.inputView = inputView;
    }

    public void setMenu(Menu menu) {
        inputView.applyMenu(menu);
    }
}
