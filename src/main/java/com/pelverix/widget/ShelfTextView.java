/*
 * Shows text in at most two lines, each about as wide as seven Chinese characters, with the first
 * line optionally indented by paddingOfFirst. setText converts simplified to traditional
 * characters when LocaleUtil reports a Chinese region, wraps the text with Paint.breakText and
 * then invalidates. onDraw repaints a ColorDrawable background and draws the lines. It also sets
 * the layout height to line count times line height whenever that height changes. setText_old is a
 * fixed seven-character splitter that ends a cut-off second line with "...".
 */
package com.pelverix.widget;

import commonutil.DensityUtil;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.core.ReaderPaintUtil;
import com.pelverix.util.LocaleUtil;

import java.util.ArrayList;
import java.util.List;

import taobe.tec.jcc.JChineseConvertor;

public class ShelfTextView extends View {

    private Paint mTextPaint;
    private String text;
    List<String> strList = new ArrayList<String>();

    private int lastViewHeight = 0;//上次绘制的view高度，如果改变了执行requestLayout

    /**
     * Pixel indent for the first line. setText takes it from that line's wrap width and onDraw
     * adds it to the x position, so it must be set before setText.
     */
    int paddingOfFirst = 0;

    public ShelfTextView(Context context) {
        this(context, null);
    }

    public ShelfTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShelfTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        // The view and its paint both use the application context, not the context passed in.
        super(context.getApplicationContext(), attrs, defStyleAttr);
        init(context.getApplicationContext());
    }

    private void init(Context context) {

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        mTextPaint.setTextSize(DensityUtil.dip2px(context, 12));
        mTextPaint.setColor(0xff353c46);
    }

    public Paint getTextPaint() {
        return mTextPaint;
    }

    /**
     * Example with 20 characters: the first line is characters 0-6. The second chunk, 7-13, stops
     * before the end, so it becomes its first 6 characters plus "...". Then the loop stops at two
     * lines.
     */
    public void setText_old(String text) {
        this.text = text;
        try {
            strList.clear();

            final int charCount = 7;
            int length = text.length();
            for (int i = 0; i < text.length(); ) {
                int end = i + charCount;
                if (end >= length) {
                    end = length;
                }
                String line = text.substring(i, end);
                if (strList.size() >= 1 && end < length) {
                    line = line.substring(0, 6) + "...";
                }
                strList.add(line);

                if (end < length) {
                    i = end;
                } else {
                    break;
                }

                if (strList.size() >= 2) {
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    public void setText(String text) {
        try {
            // If conversion throws, the original text is kept.
            if (LocaleUtil.isChineseRegion()) {
                text = JChineseConvertor.getInstance().s2t(text);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.text = text;
        try {
            strList.clear();
            // The measured width of this seven-character string is the wrap width.
            String cStr = "七个字的中文字";
            float w = mTextPaint.measureText(cStr);
            int itemCount = (int) (w);
            int sum = 0;
            float[] widths = {1};
            for (int start = 0, n = 0; start < text.length(); n++, start += sum) {
                int pl = n == 0 ? paddingOfFirst : 0;
                sum = mTextPaint.breakText(text,
                        start, text.length(), true, itemCount - pl, widths);
                String ret = null;
                // A result of 0 means nothing fits, so wrapping ends here instead of looping
                // without progress.
                if (sum <= 0) {
                    break;
                }
                ret = text.substring(start, start + sum);
                strList.add(ret);
                // Wrapping stops after two lines. Any text that remains is not shown and gets no
                // ellipsis.
                if (strList.size() >= 2) {
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        invalidate();
    }

    public String getText() {
        return text;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A plain color background is painted onto the canvas explicitly before the text.
        if (getBackground() instanceof ColorDrawable) {
            ColorDrawable d = (ColorDrawable) getBackground();
            if (d != null) {
                canvas.drawColor(d.getColor());
            }
        }
        if (strList == null || strList.size() == 0) {
            return;
        }

        int canvasWidth = canvas.getWidth() - getPaddingLeft() - getPaddingRight();

        float x = getPaddingLeft();
        Paint.FontMetrics fontMetrics = ReaderPaintUtil.resolveFontMetrics(mTextPaint);
        // The first baseline sits one ascent below the top padding.
        float line_base = (int) ReaderPaintUtil.getAbsAscent(fontMetrics) + getPaddingTop();// 基线

        int itemHeight = (int) ReaderPaintUtil.getScaledFontHeight(fontMetrics, 1.0f);


        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        // The layout height is changed only when the line count changes it, so drawing does not
        // request layout again each frame. The view must have layout params.
        int viewHeight = itemHeight * (strList.size());
        if (viewHeight != lastViewHeight) {
            layoutParams.height = viewHeight;
            setLayoutParams(layoutParams);
            lastViewHeight = viewHeight;
        }

        int lineIdx = 0;
        for (String str : strList) {
            int indent = 0;
            if (lineIdx == 0) {
                indent = paddingOfFirst;
            }
            canvas.drawText(str, x + indent, line_base, mTextPaint);
            line_base += itemHeight;
            lineIdx++;
        }

    }

    public void setPaddingOfFirst(int paddingOfFirst) {
        this.paddingOfFirst = paddingOfFirst;
    }

    /**
     * Returns 0.5 for one set of full-width punctuation, 0.4 for quotation marks and the question
     * mark, and 0 for any other character.
     */
    private float isSymbal(char c) {
        String s = String.valueOf(c);
        if (s.equals("，") || s.equals("。") || s.equals("：") || s.equals("！")) {
            return 0.5f;
        } else if (s.equals("\u201c") || s.equals("\u201d") || s.equals("？")) {
            return 0.4f;
        } else {
            return 0.0f;
        }
    }
}
