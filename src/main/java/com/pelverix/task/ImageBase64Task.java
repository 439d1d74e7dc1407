/*
 * Turns an image file into a Base64 string of JPEG bytes. A bounds-only decode finds the size, a
 * sample factor shrinks images whose larger side exceeds 1024 pixels, then the bitmap is decoded,
 * compressed at quality 100 and encoded. A missing file or a failed decode gives an empty string.
 */
package com.pelverix.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.pelverix.base.BaseRoboAsyncTask;

import commonutil.FileUtil2;

import java.io.ByteArrayOutputStream;

public class ImageBase64Task extends BaseRoboAsyncTask {


    @Override
    protected Object run() throws Exception {
        return encodeImage();
    }

    private String imagePath;


    public ImageBase64Task(Context context, String imagePath){
        super(context);
        this.imagePath=imagePath;
    }

    protected String encodeImage() throws Exception
    {
        if(!FileUtil2.fileExist(imagePath))
        {
            return "";
        }


        BitmapFactory.Options options=new BitmapFactory.Options();

        // This pass only fills outWidth and outHeight and returns no bitmap, so the sample size
        // can be chosen before the full-size image is loaded into memory.
        options.inJustDecodeBounds=true;

        BitmapFactory.decodeFile(imagePath,options);

        options.inSampleSize=calculateSampleSize(options);

        options.inJustDecodeBounds=false;

        Bitmap bmpSource=BitmapFactory.decodeFile(imagePath,options);

        if(bmpSource==null)
        {
            return "";
        }
        byte[] arr=compressToBytes(bmpSource);

        // Base64.DEFAULT inserts line breaks into the output.
        return Base64.encodeToString(arr,Base64.DEFAULT);

    }


    private byte[] compressToBytes(Bitmap bmpSource){
        ByteArrayOutputStream b=new ByteArrayOutputStream();
        bmpSource.compress(Bitmap.CompressFormat.JPEG,100,b);
        // The bitmap is recycled right after compressing and must not be used again.
        bmpSource.recycle();
        return b.toByteArray();
    }

    private int calculateSampleSize(BitmapFactory.Options opt)
    {
        // h holds the width and w the height. Only their maximum and the check that both are
        // within 1024 are used, so the swap changes nothing.
        int h=opt.outWidth;
        int w=opt.outHeight;

        final int maxSize=1024;
        if(h<=maxSize&&w<=maxSize)
        {

            return 1;
        }
        // For example, 3000x2000 gives round(2.93) = 3, and 1500x800 gives round(1.46) = 1, a
        // full-size decode. The decoder may round the factor down to a power of two.
        return Math.round((float)Math.max(h,w)/(float)maxSize);
    }
}
