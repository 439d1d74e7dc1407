/*
 * Fragment that cleans up a screenshot overlay. On pause it removes the overlay view from the
 * activity's decor view if it is still attached. On destroy it calls release2 on the share
 * callback and recycles the screenshot bitmap.
 */
package com.pelverix.util;

import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import com.pelverix.activity.ShareHelper;

/**
 * 截屏的辅助界面Fragment
 */
public class ScreenShotViewHelper extends Fragment{

    private Bitmap screenshot=null;
    private String screenshotPath=null;
    private View screenshotView=null;
    private ShareHelper activityCallback=null;


    private void removeScreenshotView(){
        if(null!=getActivity() && null!=screenshotView){
            ((ViewGroup)getActivity().getWindow().getDecorView()).removeView(screenshotView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Checking attachment first skips removal once the overlay is out of the window;
            // errors are only logged.
            if(screenshotView!=null&& ViewCompat.isAttachedToWindow(screenshotView)) {
                removeScreenshotView();
            }
        }catch (Exception v){
            v.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(activityCallback!=null){
            activityCallback.release2();
            activityCallback=null;
        }
        // Nulled after recycling so the recycled bitmap is not used again.
        if(screenshot!=null&&!screenshot.isRecycled()){
            screenshot.recycle();
            screenshot=null;
        }
    }
}
