package com.pelverix.widget;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView whose highlighted spans (book titles, topics, "@user" reply headers) report their
 * clicks to an OnHighlightTextListener.
 */
public class ExpandableSpanTextView extends TextView {

    public interface OnHighlightTextListener {

        /** A highlighted word or title was clicked. */
        default void onTextClick(String text) {
        }

        /** The "@name" header of a reply was clicked. */
        default void onUserClick(String name, String replyId) {
        }
    }

    /** Lets ClickableSpans in the text take clicks. */
    public static class ClickableMovementMethod extends LinkMovementMethod {

        private static ClickableMovementMethod instance;

        public static ClickableMovementMethod getInstance() {
            if (instance == null) {
                instance = new ClickableMovementMethod();
            }
            return instance;
        }
    }

    private OnHighlightTextListener onHighlightTextListener;

    private boolean trim = true;

    public ExpandableSpanTextView(Context context) {
        super(context);
    }

    public ExpandableSpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public OnHighlightTextListener getOnHighlightTextListener() {
        return onHighlightTextListener;
    }

    public void setOnHighlightTextListener(OnHighlightTextListener listener) {
        this.onHighlightTextListener = listener;
    }

    /** Extra space between lines, in pixels. */
    public void setLineSpace(int px) {
        setLineSpacing(px, 1f);
    }

    /** Whether setText drops the blanks around the text, spans kept; on unless turned off. */
    public void setTrim(boolean trim) {
        this.trim = trim;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        if (trim && text != null) {
            int start = 0, end = text.length();
            while (start < end && Character.isWhitespace(text.charAt(start))) start++;
            while (end > start && Character.isWhitespace(text.charAt(end - 1))) end--;
            text = text.subSequence(start, end);
        }
        super.setText(text, type);
    }
}
