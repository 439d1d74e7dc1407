// Stand-in for the native PDF library (com.solnevik.natize.PDF): opens a PDF file and renders its
// pages through the platform's android.graphics.pdf.PdfRenderer. Zoom 1000 is 100%.
package com.solnevik.natize;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PDF {

    public static class Size {
        public int width;
        public int height;

        public Size() {
        }

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    public final String mFileName;
    private PdfRenderer renderer;

    /** box names the page box to use; the platform renderer always uses the crop box. */
    public PDF(File file, int box) throws FileNotFoundException {
        mFileName = file.getPath();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        try {
            renderer = new PdfRenderer(fd);
        } catch (IOException e) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        } catch (RuntimeException e) {
            try {
                fd.close();
            } catch (IOException ignored) {
            }
        }
    }

    public boolean isValid() {
        return renderer != null && renderer.getPageCount() > 0;
    }

    /** The page's size in points (1/72 inch), at zoom 1000. */
    public synchronized void getPageSize(int page, Size size) {
        PdfRenderer.Page p = renderer.openPage(page);
        size.width = p.getWidth();
        size.height = p.getHeight();
        p.close();
    }

    /**
     * Renders the page scaled by zoom/1000 and rotated by rotation degrees, its (left, top) point at
     * the corner, into size.width x size.height pixels (ARGB), on white. gray turns the pixels to
     * grey levels; skipImages is not offered by the platform renderer.
     */
    public synchronized int[] renderPage(int page, int zoom, int left, int top, int rotation, boolean gray, boolean skipImages, Size size) {
        Bitmap bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        PdfRenderer.Page p = renderer.openPage(page);
        Matrix matrix = new Matrix();
        float scale = zoom / 1000f;
        matrix.postScale(scale, scale);
        matrix.postRotate(rotation);
        matrix.postTranslate(-left, -top);
        p.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        p.close();
        int[] pixels = new int[size.width * size.height];
        bitmap.getPixels(pixels, 0, size.width, 0, 0, size.width, size.height);
        bitmap.recycle();
        if (gray) {
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                int l = (Color.red(c) * 30 + Color.green(c) * 59 + Color.blue(c) * 11) / 100;
                pixels[i] = Color.argb(Color.alpha(c), l, l, l);
            }
        }
        return pixels;
    }

    /** Closes the document. */
    @Override
    public synchronized void finalize() {
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
    }
}
