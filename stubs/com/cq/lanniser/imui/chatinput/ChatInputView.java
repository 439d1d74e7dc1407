// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
// The input: a text field with the menu's right-hand buttons ("send"), a row of panel buttons
// ("emoji", "gallery", "camera", "voice") and the panel that one of them opens.
package com.cq.lanniser.imui.chatinput;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cq.lanniser.imui.chatinput.emoji.EmoticonsKeyboardUtils;
import com.cq.lanniser.imui.chatinput.listener.OnMenuClickListener;
import com.cq.lanniser.imui.chatinput.menu.Menu;
import com.cq.lanniser.imui.chatinput.menu.MenuManager;
import com.cq.lanniser.imui.chatinput.photo.SelectPhotoView;

public class ChatInputView extends LinearLayout {

    private static final String[] EMOJI = {
            "\uD83D\uDE00", "\uD83D\uDE02", "\uD83D\uDE0A", "\uD83D\uDE0D", "\uD83D\uDE0E", "\uD83D\uDE22",
            "\uD83D\uDE21", "\uD83D\uDE2E", "\uD83D\uDC4D", "\uD83D\uDC4F", "\uD83D\uDE4F", "\u2764\uFE0F"};

    private final LinearLayout inputRow;
    private final EditText input;
    private final LinearLayout bottomRow;
    private final FrameLayout menuLayout;
    private final GridLayout emojiPanel;
    private final SelectPhotoView photoView;
    private final MenuManager menuManager = new MenuManager(this);
    private OnMenuClickListener listener;

    public ChatInputView(Context context) {
        this(context, null);
    }

    public ChatInputView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inputRow = new LinearLayout(context);
        input = new EditText(context);
        inputRow.addView(input, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(inputRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        bottomRow = new LinearLayout(context);
        addView(bottomRow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        menuLayout = new FrameLayout(context);
        menuLayout.setVisibility(GONE);
        addView(menuLayout, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (240 * getResources().getDisplayMetrics().density)));
        emojiPanel = new GridLayout(context);
        emojiPanel.setColumnCount(6);
        for (final String emoji : EMOJI) {
            TextView cell = new TextView(context);
            cell.setText(emoji);
            cell.setTextSize(24);
            cell.setPadding(16, 16, 16, 16);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    input.getText().insert(Math.max(0, input.getSelectionStart()), emoji);
                }
            });
            emojiPanel.addView(cell);
        }
        photoView = new SelectPhotoView(context);
        menuLayout.addView(emojiPanel);
        menuLayout.addView(photoView);
        applyMenu(Menu.newBuilder().build());
    }

    public void setMenuClickListener(OnMenuClickListener listener) {
        this.listener = listener;
        photoView.setListener(listener);
    }

    public MenuManager getMenuManager() {
        return menuManager;
    }

    public SelectPhotoView getSelectPhotoView() {
        return photoView;
    }

    /** The visibility of the panel below the input. */
    public int getMenuState() {
        return menuLayout.getVisibility();
    }

    /** The height of the panel below the input, in pixels. */
    public void setMenuContainerHeight(int height) {
        menuLayout.getLayoutParams().height = height;
        menuLayout.requestLayout();
    }

    public void dismissMenuLayout() {
        menuLayout.setVisibility(GONE);
    }

    /** Builds the buttons that the menu names. */
    public void applyMenu(Menu menu) {
        while (inputRow.getChildCount() > 1) inputRow.removeViewAt(1);
        bottomRow.removeAllViews();
        for (String item : menu.getRight()) inputRow.addView(button(item));
        for (String item : menu.getBottom()) bottomRow.addView(button(item), new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    private Button button(final String item) {
        Button button = new Button(getContext());
        String label = "send".equals(item) ? "发送" : "emoji".equals(item) ? "表情" : "gallery".equals(item) ? "相册"
                : "camera".equals(item) ? "拍照" : "voice".equals(item) ? "语音" : item;
        button.setText(label);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onMenuItem(item);
            }
        });
        return button;
    }

    private void onMenuItem(String item) {
        if (listener == null) return;
        if ("send".equals(item)) {
            if (listener.onSendTextMessage(input.getText())) input.setText("");
        } else if ("emoji".equals(item)) {
            if (listener.switchToEmojiMode()) showPanel(emojiPanel);
        } else if ("gallery".equals(item)) {
            if (listener.switchToGalleryMode()) showPanel(photoView);
        } else if ("camera".equals(item)) {
            // In this stub the result of switchToCameraMode is ignored and no camera panel opens,
            // while the chat UI library shows its camera panel when the listener returns true.
            listener.switchToCameraMode();
        } else if ("voice".equals(item)) {
            // In this stub the result of switchToMicrophoneMode is ignored and no recording panel
            // opens, while the chat UI library shows its voice recording panel when the listener
            // returns true.
            listener.switchToMicrophoneMode();
        }
    }

    private void showPanel(View panel) {
        EmoticonsKeyboardUtils.closeSoftKeyboard(input);
        emojiPanel.setVisibility(panel == emojiPanel ? VISIBLE : GONE);
        photoView.setVisibility(panel == photoView ? VISIBLE : GONE);
        menuLayout.setVisibility(VISIBLE);
    }
}
