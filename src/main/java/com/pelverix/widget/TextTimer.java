/*
 * Draws a countdown to an end time in wall-clock milliseconds. The tick runnable redraws and
 * reposts itself every second while time is left, then calls the listener. The tick is posted on
 * attach, or when a new end time is set while attached, and it is removed on detach. onMeasure and
 * onDraw both split the remaining time through getDuration into day, hour, minute and second
 * strings. The day box and its unit appear only when the day count is nonzero; hours, minutes and
 * seconds each get a fixed-size box, separated by colons.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * 倒计时: draws the time left as "[d]天 [hh]:[mm]:[ss]", each number on its own background, and
 * ticks once a second until it reaches zero.
 */
public class TextTimer extends View {

    public interface TimerOverListener {
        void onTimerOver();
    }

    /**
     * The time left, split into its parts.
     */
    public static class TimerDuration {
        public long days;
        public long hours;
        public long minutes;
        public long seconds;
    }

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private int textColor = Color.BLACK;
    private int colonColor = Color.BLACK;
    private int bgColor = Color.TRANSPARENT;
    private int gradientStart;
    private int gradientEnd;
    private boolean gradient;
    private Drawable bgDrawable;
    private boolean dayHasBackground;
    private int bgWidth;
    private int bgHeight;
    private int textSpace;
    /** End of the countdown, System.currentTimeMillis() based */
    private long endTime;
    private TimerOverListener timerOverListener;

    /**
     * Each run redraws first, so the zero frame is shown before the listener fires.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            invalidate();
            if (getLeftMillis() > 0) {
                postDelayed(this, 1000);
            } else if (timerOverListener != null && endTime > 0) {
                timerOverListener.onTimerOver();
            }
        }
    };

    public TextTimer(Context context) {
        this(context, null);
    }

    public TextTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // Default boxes are 18dp square, with 3dp spacing.
        bgWidth = (int) (18 * density);
        bgHeight = (int) (18 * density);
        textSpace = (int) (3 * density);
        textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /**
     * Counts down to endTime (milliseconds since the epoch).
     */
    public void setDuration(long endTime) {
        this.endTime = endTime;
        restart();
    }

    /**
     * Counts down the given milliseconds from now.
     */
    public void setRealDuration(long millisLeft) {
        setDuration(System.currentTimeMillis() + millisLeft);
    }

    public TimerDuration getDuration() {
        // Truncates to whole seconds; e.g. 90061000 ms is 90061 s, giving 1 day, 1 hour, 1 minute
        // and 1 second.
        long s = getLeftMillis() / 1000;
        TimerDuration d = new TimerDuration();
        d.days = s / 86400;
        d.hours = s % 86400 / 3600;
        d.minutes = s % 3600 / 60;
        d.seconds = s % 60;
        return d;
    }

    private long getLeftMillis() {
        // Clamped at zero, so an end time in the past shows all zeros.
        return Math.max(0, endTime - System.currentTimeMillis());
    }

    private void restart() {
        // Removing the tick first keeps a single tick chain running.
        removeCallbacks(tick);
        // The width depends on whether a day part is shown, so the view is measured again.
        requestLayout();
        // While detached, onAttachedToWindow posts the tick later, so here the view is only
        // invalidated.
        if (isAttachedToWindow()) {
            post(tick);
        } else {
            invalidate();
        }
    }

    public void setTimerOverListener(TimerOverListener listener) {
        this.timerOverListener = listener;
    }

    public void setTextColor(int color) {
        textColor = color;
        invalidate();
    }

    public void setColonColor(int color) {
        colonColor = color;
        invalidate();
    }

    public void setTextSize(float px) {
        textPaint.setTextSize(px);
        requestLayout();
    }

    public void setTextBackgroundColor(int color) {
        bgColor = color;
        gradient = false;
        bgDrawable = null;
        invalidate();
    }

    public void setTextBackgroundGradient(int startColor, int endColor) {
        gradientStart = startColor;
        gradientEnd = endColor;
        gradient = true;
        bgDrawable = null;
        invalidate();
    }

    public void setTextBackgroundResource(int resId) {
        // A drawable wins over the color and gradient in drawBox until setTextBackgroundColor or
        // setTextBackgroundGradient clears it.
        bgDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setDayHasBackground(boolean dayHasBackground) {
        this.dayHasBackground = dayHasBackground;
        invalidate();
    }

    public void setBackgroundWidth(int width) {
        bgWidth = width;
        requestLayout();
    }

    public void setBackgroundHeight(int height) {
        bgHeight = height;
        requestLayout();
    }

    public void setTextSpace(int space) {
        textSpace = space;
        requestLayout();
    }

    private String[] parts() {
        TimerDuration d = getDuration();
        return new String[]{String.valueOf(d.days), two(d.hours), two(d.minutes), two(d.seconds)};
    }

    private static String two(long v) {
        // Pads to two digits; e.g. 7 becomes "07". Days are not padded.
        return v < 10 ? "0" + v : String.valueOf(v);
    }

    private float colonWidth() {
        return textPaint.measureText(":") + 2 * textSpace;
    }

    private float dayWidth(String days) {
        // The day box is at least bgWidth wide and grows for long day counts; a space, the unit
        // glyph and another space follow it, matching the advances in onDraw.
        return Math.max(bgWidth, textPaint.measureText(days) + textSpace) + textSpace + textPaint.measureText("天") + textSpace;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String[] p = parts();
        // The day part adds width only when the day count is not "0"; the three time boxes and two
        // colons are always there.
        float w = (p[0].equals("0") ? 0 : dayWidth(p[0])) + 3 * bgWidth + 2 * colonWidth();
        // The height is the taller of the box and the font's line spacing.
        int h = (int) Math.max(bgHeight, textPaint.getFontSpacing());
        setMeasuredDimension(resolveSize((int) w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private void drawBox(Canvas canvas, float left, float width, String text, boolean withBg) {
        // Centres the box vertically inside the padded area.
        float top = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - bgHeight) / 2f;
        rect.set(left, top, left + width, top + bgHeight);
        if (withBg) {
            if (bgDrawable != null) {
                bgDrawable.setBounds((int) rect.left, (int) rect.top, (int) rect.right, (int) rect.bottom);
                bgDrawable.draw(canvas);
            } else {
                // The gradient runs top to bottom over this box only; the shader is set to null
                // when gradient is off, so an earlier one does not linger.
                bgPaint.setShader(gradient ? new LinearGradient(0, rect.top, 0, rect.bottom, gradientStart, gradientEnd, Shader.TileMode.CLAMP) : null);
                bgPaint.setColor(bgColor);
                canvas.drawRoundRect(rect, bgHeight / 6f, bgHeight / 6f, bgPaint);
            }
        }
        textPaint.setColor(textColor);
        // Subtracting half of descent plus ascent puts the middle of the glyphs on the box's
        // centre line.
        canvas.drawText(text, rect.centerX(), rect.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String[] p = parts();
        float x = getPaddingLeft();
        if (!p[0].equals("0")) {
            float w = Math.max(bgWidth, textPaint.measureText(p[0]) + textSpace);
            drawBox(canvas, x, w, p[0], dayHasBackground);
            x += w + textSpace;
            float unit = textPaint.measureText("天");
            drawBox(canvas, x, unit, "天", false);
            x += unit + textSpace;
        }
        // Indexes 1 to 3 are hours, minutes and seconds; colons follow only the first two.
        for (int i = 1; i < 4; i++) {
            drawBox(canvas, x, bgWidth, p[i], true);
            x += bgWidth;
            if (i < 3) {
                // drawBox always paints with textColor, so it is swapped to colonColor for the
                // colon and then restored.
                int c = textColor;
                textColor = colonColor;
                drawBox(canvas, x, colonWidth(), ":", false);
                textColor = c;
                x += colonWidth();
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Restarts ticking whenever the view is attached again.
        post(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the self-posting tick so it does not keep running after detach.
        removeCallbacks(tick);
        super.onDetachedFromWindow();
    }
}
