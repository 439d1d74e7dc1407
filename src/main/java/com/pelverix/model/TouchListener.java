/*
 * Callback that receives a MotionEvent and returns a boolean from onMyTouch.
 */
package com.pelverix.model;

import android.view.MotionEvent;

public  interface TouchListener{
        boolean onMyTouch(MotionEvent ev);
    }
