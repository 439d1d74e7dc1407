// Stand-in for the chat UI library (com.cq.lanniser.imui): the chat screen's message list and input views.
package com.cq.lanniser.imui.chatinput.emoji;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class EmoticonsKeyboardUtils {

    public static void closeSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
}
