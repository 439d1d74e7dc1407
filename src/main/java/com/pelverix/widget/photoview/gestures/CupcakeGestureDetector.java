/*
 * Turns a stream of touch events into drag deltas and, on lift, a fling with its velocity. A down
 * starts a VelocityTracker and the reference point; moves are ignored until they pass the system
 * touch slop, then each move reports its delta from the last reported point. Up computes velocity
 * and reports a fling if fast enough, and both up and cancel release the tracker. getActiveX and
 * getActiveY are the only coordinate sources, so overriding them changes which pointer is
 * followed.
 */
package com.pelverix.widget.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;

/**
 * Turns the touches of a zoomable image into drags, once a finger has moved past the touch slop,
 * and flings, when it lifts fast enough. Subclasses choose the pointer that is followed.
 */
public class CupcakeGestureDetector {

    public interface OnGestureListener {
        void onDrag(float dx, float dy);

        void onFling(float startX, float startY, float velocityX, float velocityY);
    }

    protected OnGestureListener mListener;
    float mLastTouchX;
    float mLastTouchY;
    private final float mTouchSlop;
    private final float mMinimumVelocity;
    private VelocityTracker mVelocityTracker;
    private boolean mDragging;

    public CupcakeGestureDetector(Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
    }

    public void setOnGestureListener(OnGestureListener listener) {
        mListener = listener;
    }

    /**
     * Package-private hook; this default reads the event's first pointer.
     */
    float getActiveX(MotionEvent ev) {
        return ev.getX();
    }

    float getActiveY(MotionEvent ev) {
        return ev.getY();
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mVelocityTracker = VelocityTracker.obtain();
                mVelocityTracker.addMovement(ev);
                mLastTouchX = getActiveX(ev);
                mLastTouchY = getActiveY(ev);
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float x = getActiveX(ev);
                float y = getActiveY(ev);
                float dx = x - mLastTouchX;
                float dy = y - mLastTouchY;
                if (!mDragging) {
                    // Once passed, dragging stays on until the next down; the first delta includes
                    // the slop distance, so with slop 16 a 20 px move reports 20.
                    mDragging = Math.hypot(dx, dy) >= mTouchSlop;
                }
                if (mDragging) {
                    if (mListener != null) {
                        mListener.onDrag(dx, dy);
                    }
                    // The reference point only advances while dragging, so small moves before the
                    // slop add up instead of being lost.
                    mLastTouchX = x;
                    mLastTouchY = y;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.addMovement(ev);
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP:
                if (mDragging && mVelocityTracker != null) {
                    mVelocityTracker.addMovement(ev);
                    // 1000 yields pixels per second, the unit of the scaled minimum fling
                    // velocity.
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float vx = mVelocityTracker.getXVelocity();
                    float vy = mVelocityTracker.getYVelocity();
                    // Either axis fast enough triggers the fling; the start point passed is the
                    // last dragged point, not the lift point.
                    if (Math.max(Math.abs(vx), Math.abs(vy)) >= mMinimumVelocity && mListener != null) {
                        mListener.onFling(mLastTouchX, mLastTouchY, vx, vy);
                    }
                }
                recycle();
                break;
            case MotionEvent.ACTION_CANCEL:
                recycle();
                break;
        }
        return true;
    }

    /**
     * Nulled after recycling so an up without a preceding down skips the velocity step.
     */
    private void recycle() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }
}
