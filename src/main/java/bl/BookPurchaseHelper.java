package bl;

import android.view.MotionEvent;

/**
 * Touch helpers of the zoomable image views.
 */
public class BookPurchaseHelper {

    /**
     * The index of the pointer that a pointer-down or pointer-up action is about.
     */
    public static int getPointerIndex(int action) {
        return (action & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    }
}
