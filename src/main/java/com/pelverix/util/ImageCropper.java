package com.pelverix.util;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * The intents of taking a photo and cropping a picture, for the avatar and background screens.
 * Files go to the other app through the app's FileProvider ("<package>.fileprovider",
 * res/xml/file_paths.xml), with read and write granted.
 */
public class ImageCropper {

    /**
     * The camera, saving its photo at outputPath.
     */
    public static Intent createCaptureIntent(Context context, String outputPath) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, toUri(context, outputPath));
        return grant(intent);
    }

    /**
     * The system crop of the picture at srcPath to width x height, saved as JPEG at outputPath.
     */
    public static Intent createCropIntent(Context context, String srcPath, String outputPath, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(toUri(context, srcPath), "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        Uri output = toUri(context, outputPath);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.setClipData(ClipData.newRawUri(MediaStore.EXTRA_OUTPUT, output));
        return grant(intent);
    }

    private static Uri toUri(Context context, String path) {
        File file = new File(path);
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static Intent grant(Intent intent) {
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }
}
