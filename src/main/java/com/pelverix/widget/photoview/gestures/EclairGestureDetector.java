/*
 * Adds multi-touch tracking on top of CupcakeGestureDetector. It remembers which pointer id is
 * active, switches to the other pointer when the active one lifts, and reports coordinates from
 * that pointer's index. onTouchEvent refreshes the id and index before handing the event to the
 * parent class.
 */
package com.pelverix.widget.photoview.gestures;

import android.content.Context;
import android.view.MotionEvent;

import bl.BookPurchaseHelper;

public class EclairGestureDetector extends CupcakeGestureDetector {

	/**
	 * -1 means no pointer is active; set on up or cancel.
	 */
	private int mActivePointerId = -1;
	private int mActivePointerIndex = 0;

	public EclairGestureDetector(Context context) {
		super(context);
	}

	@Override
	float getActiveX(MotionEvent ev) {
		try {
			// If the stored index makes the lookup throw, the coordinate of the event's first
			// pointer is used instead.
			return ev.getX(mActivePointerIndex);
		} catch (Exception e) {
			return ev.getX();
		}
	}

	@Override
	float getActiveY(MotionEvent ev) {
		try {
			return ev.getY(mActivePointerIndex);
		} catch (Exception e) {
			return ev.getY();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			mActivePointerId = ev.getPointerId(0);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP:
			mActivePointerId = -1;
			break;
		case MotionEvent.ACTION_POINTER_UP:

			final int pointerIndex = BookPurchaseHelper.getPointerIndex(ev
					.getAction());
			final int pointerId = ev.getPointerId(pointerIndex);
			if (pointerId == mActivePointerId) {
				// This was our active pointer going up. Choose a new
				// active pointer and adjust accordingly.
				final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
				// Two-finger case: if index 0 lifts, index 1 takes over, and the reverse. The
				// last-touch position is reset to the new pointer so the next move does not jump.
				mActivePointerId = ev.getPointerId(newPointerIndex);
				mLastTouchX = ev.getX(newPointerIndex);
				mLastTouchY = ev.getY(newPointerIndex);
			}
			break;
		}

		// Indices shift as pointers come and go, so the index is resolved again on every event.
		// When no pointer is active, pointer id 0 is looked up.
		mActivePointerIndex = ev.findPointerIndex(mActivePointerId != -1 ? mActivePointerId
				: 0);
		try {
			// An IllegalArgumentException from the parent is swallowed, and the event is reported
			// as consumed.
			return super.onTouchEvent(ev);
		} catch (IllegalArgumentException iae) {
			return true;
		}
	}

}
