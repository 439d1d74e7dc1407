/*
 * Draws a bold title and, 12dp below it, a body text, each wrapped to the view's inner width by
 * its own StaticLayout. The layouts are built lazily in onMeasure or onDraw. They are cached until
 * setText or reDrawCanvas drops them, or until the width changes. The measured height is the
 * padding plus both layout heights plus the gap, so the view grows with the text.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 章节预览: the chapter title and the preview of its text above the buy buttons.
 */
public class PreTextView extends View {

    private final TextPaint titlePaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    /**
     * setText swaps null for an empty string, so text and title are never null.
     */
    private String text = "";
    private String title = "";
    private StaticLayout titleLayout;
    private StaticLayout textLayout;
    private final int gap;

    public PreTextView(Context context) {
        this(context, null);
    }

    public PreTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float sd = getResources().getDisplayMetrics().scaledDensity;
        titlePaint.setTextSize(20 * sd);
        titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
        titlePaint.setColor(0xFF333333);
        textPaint.setTextSize(16 * sd);
        textPaint.setColor(0xFF555555);
        gap = (int) (12 * getResources().getDisplayMetrics().density);
    }

    public void setText(String text, String title) {
        this.text = text == null ? "" : text;
        this.title = title == null ? "" : title;
        reDrawCanvas();
    }

    public String getText() {
        return text;
    }

    /**
     * Lays the text out again and redraws it.
     */
    public void reDrawCanvas() {
        // Dropping both layouts makes buildLayouts rebuild them from the new strings.
        titleLayout = null;
        textLayout = null;
        requestLayout();
        invalidate();
    }

    private void buildLayouts(int width) {
        // The width is clamped to at least 1 before it goes to StaticLayout; e.g. a width of 300
        // with 16 padding on each side gives 268.
        int w = Math.max(1, width - getPaddingLeft() - getPaddingRight());
        // Only the title's width is checked, since both layouts are always built together.
        if (titleLayout == null || titleLayout.getWidth() != w) {
            titleLayout = new StaticLayout(title, titlePaint, w, Layout.Alignment.ALIGN_NORMAL, 1.2f, 0, false);
            textLayout = new StaticLayout(text, textPaint, w, Layout.Alignment.ALIGN_NORMAL, 1.5f, 0, false);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        buildLayouts(width);
        int h = getPaddingTop() + titleLayout.getHeight() + gap + textLayout.getHeight() + getPaddingBottom();
        // resolveSize lets an exact or at-most parent spec cap the content height.
        setMeasuredDimension(width, resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Built again here in case the final width differs from the width used in measuring.
        buildLayouts(getWidth());
        canvas.save();
        canvas.translate(getPaddingLeft(), getPaddingTop());
        titleLayout.draw(canvas);
        canvas.translate(0, titleLayout.getHeight() + gap);
        textLayout.draw(canvas);
        canvas.restore();
    }
}
