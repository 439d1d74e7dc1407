/*
 * Draws 27 labels in equal-height cells down the view and maps a touch's y to a cell. The touched
 * index is the only state. onTouchEvent sets it and calls invalidate, onDraw reads it to colour
 * that label, and lifting the finger clears it. The listener fires only when the index changes, so
 * a drag that stays inside one cell reports nothing more.
 */
package com.pelverix.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * The letter index beside the country list: "#" and A to Z from top to bottom. Touching or
 * dragging over a letter reports it once, and the touched letter is drawn highlighted.
 */
public class ListViewGuidePop extends View {

    public interface OnLetterTouchListener {
        void onLetterSelected(String letter);
    }

    private static final String[] LETTERS = {"#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
            "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnLetterTouchListener listener;

    /**
     * -1 while nothing is touched; otherwise an index into LETTERS.
     */
    private int touchedIndex = -1;

    public ListViewGuidePop(Context context) {
        this(context, null);
    }

    public ListViewGuidePop(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    public void setOnTouchingLetterChangedListener(OnLetterTouchListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cellHeight = getHeight() / (float) LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == touchedIndex ? Color.parseColor("#FF6A00") : Color.parseColor("#666666"));
            // The baseline sits at the cell's top plus half of the cell height plus the text size,
            // which roughly centres the label. With a height of 1080 each cell is 40 px, so 36 px
            // text puts "A" (i = 1) at 40 + 38 = 78.
            canvas.drawText(LETTERS[i], getWidth() / 2f, cellHeight * i + (cellHeight + paint.getTextSize()) / 2, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Scales y to a cell: y 500 in a 1080 px view gives 500 / 1080 × 27 = 12.5, cut to
                // 12, which is "L". A drag above or below the view gives an index that the next
                // line clamps to "#" or "Z".
                int index = getHeight() > 0 ? (int) (event.getY() / getHeight() * LETTERS.length) : 0;
                index = Math.max(0, Math.min(LETTERS.length - 1, index));
                if (index != touchedIndex) {
                    touchedIndex = index;
                    if (listener != null) {
                        listener.onLetterSelected(LETTERS[index]);
                    }
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Cleared so that touching the same letter again reports it anew.
                touchedIndex = -1;
                invalidate();
                return true;
        }
        return super.onTouchEvent(event);
    }
}
