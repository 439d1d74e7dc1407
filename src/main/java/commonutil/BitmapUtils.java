/*
 * Turns image files, byte arrays and content URIs into bitmaps of a wanted size. The size-bounded
 * getBitmap calls decode at full size and then scale with fit. getBitmapFromFile reads the bounds
 * first, decodes subsampled, and then scales with scaleToWidth. compressImage trades JPEG quality
 * for size, and two helpers map a URI to a path and set a view's pixel size.
 */
package commonutil;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;

/**
 * Decoding, scaling and compressing of images.
 */
public class BitmapUtils {

    public static Bitmap getBitmap(String path) {
        // A missing, null or empty path returns null without trying to decode.
        if (!FileUtil2.fileExist(path)) {
            return null;
        }
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Decodes the image at path scaled to fit inside width x height, keeping its shape.
     */
    public static Bitmap getBitmap(String path, int width, int height) {
        return fit(getBitmap(path), width, height);
    }

    private static Bitmap fit(Bitmap src, int width, int height) {
        if (src == null || width <= 0 || height <= 0) {
            return src;
        }
        // The smaller ratio keeps both sides inside the box: 1000x500 into 200x200 gives 0.2 and
        // 200x100. A small image is scaled up the same way, and each side stays at least 1 px
        // after rounding.
        float scale = Math.min(width / (float) src.getWidth(), height / (float) src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * scale));
        int h = Math.max(1, Math.round(src.getHeight() * scale));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * Decodes the image data scaled to fit inside width x height.
     */
    public static Bitmap getBitmap(byte[] data, int width, int height) {
        if (data == null) {
            return null;
        }
        return fit(BitmapFactory.decodeByteArray(data, 0, data.length), width, height);
    }

    public static Bitmap getBitmapFromFile(String path, int inSampleSize, int showWidth) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Values below 1 become 1, which is a full-size decode.
        opts.inSampleSize = Math.max(1, inSampleSize);
        return scaleToWidth(BitmapFactory.decodeFile(path, opts), showWidth);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the width at least showWidth,
     * then scales to showWidth.
     */
    public static Bitmap getBitmapFromFile(String path, int showWidth) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        // A 1600-wide image for showWidth 300 doubles the sample to 4 (1600/8 = 200 fails),
        // decodes 400 wide and then scales to 300. A showWidth of 0 or less keeps the sample at 1.
        while (showWidth > 0 && bounds.outWidth / (sample * 2) >= showWidth) {
            sample *= 2;
        }
        return getBitmapFromFile(path, sample, showWidth);
    }

    private static Bitmap scaleToWidth(Bitmap bm, int width) {
        if (bm == null || width <= 0 || bm.getWidth() == width) {
            return bm;
        }
        // The height follows the width ratio and is at least 1.
        int height = Math.max(1, Math.round(bm.getHeight() * (width / (float) bm.getWidth())));
        return Bitmap.createScaledBitmap(bm, width, height, true);
    }

    /**
     * Re-encodes as JPEG, lowering the quality until the data is at most maxKb kilobytes, and
     * decodes the result.
     */
    public static Bitmap compressImage(Bitmap image, int maxKb) {
        if (image == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // Quality drops in steps of 10 from 100 down to 10, and 10 is kept even if the data is
        // still too big. Size counts in whole kilobytes rounded down, so with maxKb 100 anything
        // under 101*1024 bytes stops the loop.
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset();
            quality -= 10;
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] data = out.toByteArray();
        return BitmapFactory.decodeByteArray(data, 0, data.length);
    }

    /**
     * The file path behind a content or file uri, or null.
     */
    public static String getLocalPathFromUri(Uri uri, Context context) {
        if (uri == null) {
            return null;
        }
        // File URIs need no query; any other URI is looked up through the media DATA column.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            // An empty cursor, a failed query or a missing column all end in null, and the cursor
            // is closed in every case.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    public static void setLayoutParamsByPX(View view, int width, int height) {
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // A view not yet in a layout gets plain LayoutParams. Otherwise the existing object keeps
        // its subclass and is only resized.
        if (lp == null) {
            lp = new ViewGroup.LayoutParams(width, height);
        } else {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }
}
