package com.pelverix.im;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.cq.lanniser.imui.chatinput.ChatInputView;
import com.cq.lanniser.imui.messages.MessageList;
import com.pelverix.util.AppPreferences;

/**
 * The chat screen: the message list above the input. It reports its own size changes, which
 * ChatFragment reads as the soft keyboard opening, and sizes the input's panel to match.
 */
public class ChatView extends LinearLayout {

    public interface OnSizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private MessageList messageList;

    private ChatInputView chatInputView;

    private OnSizeChangedListener sizeChangedListener;

    public ChatView(Context context) {
        super(context);
    }

    public ChatView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the list and the input, the input's panel as tall as the keyboard last measured.
     */
    public void initModule() {
        setOrientation(VERTICAL);
        messageList = new MessageList(getContext());
        addView(messageList, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));
        chatInputView = new ChatInputView(getContext());
        addView(chatInputView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        int keyboardHeight = AppPreferences.getSoftKeyboardHeight();
        if (keyboardHeight > 0) {
            setMenuHeight(keyboardHeight);
        }
    }

    public ChatInputView getChatInputView() {
        return chatInputView;
    }

    public MessageList getMessageList() {
        return messageList;
    }

    public void setOnSizeChangedListener(OnSizeChangedListener listener) {
        this.sizeChangedListener = listener;
    }

    public void setMenuHeight(int height) {
        chatInputView.setMenuContainerHeight(height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
