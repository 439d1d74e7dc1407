/*
 * Lets one listener watch or swallow every touch on the shelf before the children see it.
 * dispatchTouchEvent hands each event to the listener, then reports the end of the gesture, and
 * passes the event down only when the listener declines it; with no listener it behaves as a plain
 * RelativeLayout.
 */
package com.pelverix.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * 书架的内容布局:每个触摸事件先交给TouchListener,它返回true时该事件不再分发给子视图;
 * 手指抬起时调用onTouchFinish,取消时调用onTouchCancel
 */
public class BookShelfRelLayout extends RelativeLayout {

    public interface TouchListener {
        /**
         * @return true表示消费该事件
         */
        boolean onTouchEventReceived(MotionEvent event);

        void onTouchCancel();

        void onTouchFinish();
    }

    private TouchListener touchListener;

    public BookShelfRelLayout(Context context) {
        super(context);
    }

    public BookShelfRelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTouchEventListener(TouchListener touchListener) {
        this.touchListener = touchListener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (touchListener == null) {
            return super.dispatchTouchEvent(ev);
        }
        boolean consumed = touchListener.onTouchEventReceived(ev);
        // The end callbacks run after the listener has already seen the same up or cancel event,
        // and they run even when the listener consumed it.
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            touchListener.onTouchFinish();
        } else if (ev.getAction() == MotionEvent.ACTION_CANCEL) {
            touchListener.onTouchCancel();
        }
        // The short-circuit means a consumed event never reaches the children, and true is
        // returned for it.
        return consumed || super.dispatchTouchEvent(ev);
    }
}
