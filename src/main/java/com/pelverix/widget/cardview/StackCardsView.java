/*
 * Shows up to three adapter items as a stack and lets the user drag the top one off; a drag that
 * goes far enough in an allowed direction animates the card away and reports the direction to
 * listeners. layoutCards rebuilds every child from the adapter whenever the adapter or its data
 * changes. onInterceptTouchEvent records the down point and decides when a move becomes a drag,
 * then onTouchEvent moves, rotates and releases the top card. The animating flag blocks touches
 * and removeCover while a card flies off.
 */
package com.pelverix.widget.cardview;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A stack of cards: the adapter's first item lies on top and can be dragged away; the next two
 * show smaller below it. A card that is dragged far enough in a dismiss direction flies off and
 * the listeners are told the direction.
 */
public class StackCardsView extends FrameLayout {

    /**
     * Directions are single bits so swipe and dismiss masks can be tested with &; SWIPE_UP (4) &
     * SWIPE_ALL (15) is nonzero.
     */
    public static final int SWIPE_LEFT = 1;
    public static final int SWIPE_RIGHT = 1 << 1;
    public static final int SWIPE_UP = 1 << 2;
    public static final int SWIPE_DOWN = 1 << 3;
    public static final int SWIPE_ALL = SWIPE_LEFT | SWIPE_RIGHT | SWIPE_UP | SWIPE_DOWN;

    private static final int VISIBLE_CARDS = 3;

    public interface OnCardSwipedListener {
        void onCardSwiped(int direction);

        /**
         * progress runs 0 to 1 as computed by progress(); it is also sent as 0 when a card springs
         * back and as 1 when it is dismissed.
         */
        void onCardSwiping(View view, float progress, int direction);
    }

    /**
     * The cards' data. notifyDataSetChanged and notifyItemRemoved lay the stack out again.
     */
    public static abstract class CardAdapter {
        /**
         * Written by setAdapter so notifyDataSetChanged can reach the view, and cleared when
         * another adapter replaces this one.
         */
        private StackCardsView host;

        public abstract int getCount();

        public abstract View getView2(int position, View convertView, android.view.ViewGroup parent);

        public abstract int getSwipeDir(int position);

        public abstract int getDismissDir(int position);

        public abstract boolean isFastDismissAllowed(int position);

        public abstract int getMaxRotation(int position);

        public void notifyDataSetChanged() {
            if (host != null) {
                host.layoutCards();
            }
        }

        /**
         * The position is not used; any removal rebuilds the whole stack.
         */
        public void notifyItemRemoved(int position) {
            notifyDataSetChanged();
        }
    }

    private CardAdapter adapter;
    private final List<OnCardSwipedListener> listeners = new ArrayList<OnCardSwipedListener>();
    private View topView;
    private float downX;
    private float downY;
    private boolean dragging;
    private boolean animating;

    public StackCardsView(Context context) {
        super(context);
    }

    public StackCardsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The old adapter is detached first so its later notify calls no longer lay this view out.
     * Expects a non-null adapter, whose host field is written directly.
     */
    public void setAdapter(CardAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.host = null;
        }
        this.adapter = adapter;
        adapter.host = this;
        layoutCards();
    }

    public void addOnCardSwipedListener(OnCardSwipedListener listener) {
        // Duplicates are ignored, so a listener hears each event once however often it is added.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnCardSwipedListener(OnCardSwipedListener listener) {
        listeners.remove(listener);
    }

    void layoutCards() {
        // Every child is discarded and recreated, so a drag offset on the old top card does not
        // survive.
        removeAllViews();
        topView = null;
        if (adapter == null) {
            return;
        }
        int count = Math.min(VISIBLE_CARDS, adapter.getCount());
        // Each deeper card sits 12 dp lower: at density 2 the second card is 24 px and the third
        // 48 px below the top.
        float step = 12 * getResources().getDisplayMetrics().density;
        // Cards are added from last to first so item 0 is added last and drawn on top in the
        // FrameLayout.
        for (int i = count - 1; i >= 0; i--) {
            View card = adapter.getView2(i, null, this);
            addView(card, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            // Card i is scaled by 1 - 0.05*i, giving 1.0, 0.95 and 0.9.
            float scale = 1f - 0.05f * i;
            card.setScaleX(scale);
            card.setScaleY(scale);
            card.setTranslationY(step * i);
            if (i == 0) {
                topView = card;
            }
        }
    }

    /**
     * Takes the top card off in the given direction, as a drag would.
     */
    public void removeCover(int direction) {
        // Ignored with an empty stack or while a dismiss animation runs; unlike a drag, the
        // direction is not checked against the dismiss mask.
        if (topView == null || animating) {
            return;
        }
        dismiss(direction);
    }

    private int directionOf(float dx, float dy) {
        // The larger axis wins and ties go horizontal, so dx=-10, dy=10 gives SWIPE_LEFT.
        if (Math.abs(dx) >= Math.abs(dy)) {
            return dx < 0 ? SWIPE_LEFT : SWIPE_RIGHT;
        }
        return dy < 0 ? SWIPE_UP : SWIPE_DOWN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (topView == null || animating) {
            return false;
        }
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getRawX();
            downY = ev.getRawY();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            float slop = 8 * getResources().getDisplayMetrics().density;
            float dx = ev.getRawX() - downX;
            float dy = ev.getRawY() - downY;
            // A move becomes a drag once it is more than 8 dp from the down point and its dominant
            // direction is in the top item's swipe mask; a vertical move on a card that only
            // allows left and right is never intercepted, so children keep the events.
            if (Math.hypot(dx, dy) > slop && (adapter.getSwipeDir(0) & directionOf(dx, dy)) != 0) {
                dragging = true;
            }
        }
        // Returning true takes the rest of the gesture from the card's children and sends it to
        // onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (topView == null || animating) {
            return false;
        }
        float dx = ev.getRawX() - downX;
        float dy = ev.getRawY() - downY;
        int direction = directionOf(dx, dy);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                topView.setTranslationX(dx);
                topView.setTranslationY(dy);
                // Rotation follows horizontal movement only, clamped to one view width: with max
                // rotation 8 and dx half the width, the card turns 4 degrees.
                topView.setRotation(adapter.getMaxRotation(0) * Math.max(-1f, Math.min(1f, dx / getWidth())));
                for (OnCardSwipedListener l : listeners) {
                    l.onCardSwiping(topView, progress(dx, dy), direction);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // Fast dismiss lowers the release threshold from 0.5 to 0.3 on the progress scale.
                float needed = adapter.isFastDismissAllowed(0) ? 0.3f : 0.5f;
                // Both distance and the dominant direction at release decide; a card dragged far
                // up whose dismiss mask lacks SWIPE_UP springs back.
                if (progress(dx, dy) >= needed && (adapter.getDismissDir(0) & direction) != 0) {
                    dismiss(direction);
                } else {
                    for (OnCardSwipedListener l : listeners) {
                        l.onCardSwiping(topView, 0, direction);
                    }
                    topView.animate().translationX(0).translationY(0).rotation(0).setDuration(200).start();
                }
                return true;
            default:
                return false;
        }
    }

    private float progress(float dx, float dy) {
        // Sizes are floored at 1 so the ratios below never divide by zero before layout.
        float w = Math.max(1, getWidth());
        float h = Math.max(1, getHeight());
        // Twice the larger fraction of width or height moved, capped at 1: on a 400 px wide view
        // dx=100 gives 0.5, dx=200 or more gives 1.
        return Math.min(1f, Math.max(Math.abs(dx) / w, Math.abs(dy) / h) * 2);
    }

    private void dismiss(final int direction) {
        animating = true;
        // A horizontal direction sends the card 1.5 widths off that side while keeping its current
        // vertical offset; vertical directions do the same on the other axis.
        float x = direction == SWIPE_LEFT ? -getWidth() * 1.5f : direction == SWIPE_RIGHT ? getWidth() * 1.5f : topView.getTranslationX();
        float y = direction == SWIPE_UP ? -getHeight() * 1.5f : direction == SWIPE_DOWN ? getHeight() * 1.5f : topView.getTranslationY();
        for (OnCardSwipedListener l : listeners) {
            l.onCardSwiping(topView, 1f, direction);
        }
        // The listener stays on the view's shared property animator, so it is cleared at the end
        // to keep a later spring-back animation from reporting onCardSwiped.
        topView.animate().translationX(x).translationY(y).setDuration(250).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                if (topView != null) {
                    topView.animate().setListener(null);
                }
                // A copy is iterated so a listener may add or remove listeners, or relayout the
                // stack, while being notified.
                for (OnCardSwipedListener l : new ArrayList<OnCardSwipedListener>(listeners)) {
                    l.onCardSwiped(direction);
                }
            }
        }).start();
    }
}
