package com.pelverix.widget;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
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

        /** A link in the text was clicked. */
        default void onLinkClick(String protocol, String url) {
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

        /**
         * Only the spans take a tap: the rest, and the focus, stay with the list row that holds
         * the text, unless the text opens on a tap.
         */
        @Override
        public void initialize(TextView widget, Spannable text) {
            super.initialize(widget, text);
            widget.setFocusable(false);
            widget.setClickable(widget.hasOnClickListeners());
            widget.setLongClickable(false);
        }

        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical((int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY());
            int at = layout.getOffsetForHorizontal(line, event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX());
            return buffer.getSpans(at, at, ClickableSpan.class).length > 0 && super.onTouchEvent(widget, buffer, event);
        }
    }

    private OnHighlightTextListener onHighlightTextListener;

    private static final int TRIM_LINES = 5;

    private boolean trim = true;

    private boolean expanded;

    public ExpandableSpanTextView(Context context) {
        super(context);
        applyTrim();
    }

    public ExpandableSpanTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyTrim();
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

    /**
     * Whether long text is cut to TRIM_LINES lines ending in "…"; on unless turned off.
     */
    public void setTrim(boolean trim) {
        this.trim = trim;
        applyTrim();
    }

    /**
     * An expandable view opens its cut text in full on a tap, and cuts it again on the next.
     */
    public void setExpandable(boolean expandable) {
        if (!expandable) {
            setOnClickListener(null);
            return;
        }
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                expanded = !expanded;
                applyTrim();
            }
        });
    }

    private void applyTrim() {
        boolean cut = trim && !expanded;
        setMaxLines(cut ? TRIM_LINES : Integer.MAX_VALUE);
        setEllipsize(cut ? TextUtils.TruncateAt.END : null);
    }
}
