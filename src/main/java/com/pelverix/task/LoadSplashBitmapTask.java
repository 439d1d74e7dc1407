/*
 * Picks a splash screen entry by weight, chooses one of its images at random, and decodes it from
 * its local splash path if the file exists. The chosen ScreenInfo is stored only when a bitmap was
 * produced, so getScreenInfo matches the returned image. A missing entry, image list or file
 * yields null.
 */
package com.pelverix.task;

import android.graphics.Bitmap;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.pelverix.model.ScreenInfo;
import com.pelverix.util.PathUtil;

import commonutil.BitmapUtils;

import java.io.File;
import java.util.List;
import java.util.Random;

public class LoadSplashBitmapTask extends BackgroundTask {

    private final String TAG="LoadSplashBitmapTaskV2";

    ScreenInfo screenInfo=null;

    @Override
    protected Object doInBackground() throws Exception {
        return loadSplashBitmap();
    }

    protected Bitmap loadSplashBitmap() throws Exception{
        // This local variable shadows the field. The field is set only through setScreenInfo
        // below.
        ScreenInfo screenInfo= LoadScreenInfoListTask.pickWeightedScreenInfo();
        if(screenInfo==null)
            return null;
        List<String> imageList=screenInfo.getImages();
        if(imageList==null||imageList.size()==0)
            return null;

        // nextInt(size) gives 0 to size-1, so with 3 images index 0, 1 or 2 is picked.
        String imgURL=imageList.get(new Random().nextInt(imageList.size()));
        String splashLocalPath=PathUtil.getSplashImagePath(imgURL);
        Bitmap bitmap=null;
        File file=new File(splashLocalPath);
        // A zero-length file is treated the same as a missing one.
        if(file.exists()&&file.length()>0){
            try{
                bitmap= BitmapUtils.getBitmap(splashLocalPath);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            Logger.e(TAG,"文件未下载，imgURL="+imgURL);
        }
        if(bitmap!=null){
            setScreenInfo(screenInfo);
        }
        return bitmap;
    }

    public ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public void setScreenInfo(ScreenInfo screenInfo) {
        this.screenInfo = screenInfo;
    }
}
