/*
 * Initialises the image loader through ImageLoaderUtil with a Context captured at construction,
 * when the task runs.
 */
package com.pelverix.task.conf;

import android.content.Context;

import com.pelverix.util.ImageLoaderUtil;

public class InitImageLoaderTask implements Runnable {
    private final Context context;
    public InitImageLoaderTask(Context context){
        this.context=context;
    }
    @Override
    public void run() {
        ImageLoaderUtil.initImageLoader(context);

    }
}
