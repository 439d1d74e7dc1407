/*
 * Decodes a picture file off the main thread with roboguice's SafeAsyncTask and shows it in an
 * image view. The progress bar is shown first. call then decodes the file scaled to the given
 * width and height. On success onImageLoaded hides the bar and sets the bitmap, and on failure
 * only the bar is hidden. Subclasses can override onImageLoaded to use the bitmap.
 */
package task;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import commonutil.BitmapUtils;

import roboguice.util.SafeAsyncTask;

/**
 * Decodes a local picture for a big-image screen, scaled to fit width x height, while the
 * progress bar shows; onImageLoaded gets the bitmap on the main thread.
 */
public class ImageLoadTask extends SafeAsyncTask<Object> {

    private final ImageView imageView;
    private final ProgressBar progressBar;
    private final String path;
    private final int width;
    private final int height;

    public ImageLoadTask(Context context, ImageView imageView, ProgressBar progressBar, String path, int width, int height) {
        this.imageView = imageView;
        this.progressBar = progressBar;
        this.path = path;
        this.width = width;
        this.height = height;
    }

    @Override
    public Object call() throws Exception {
        Bitmap bitmap = BitmapUtils.getBitmap(path, width, height);
        if (bitmap == null) {
            // A failed decode becomes an exception so it reaches onException, which hides the bar,
            // instead of onSuccess with nothing to show.
            throw new Exception("can't load bitmap from file:" + path);
        }
        return bitmap;
    }

    @Override
    protected void onPreExecute() throws Exception {
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onSuccess(Object result) throws Exception {
        // The result is typed Object by SafeAsyncTask<Object>; the cast holds because call returns
        // only a Bitmap.
        onImageLoaded((Bitmap) result);
    }

    /**
     * An override that skips super leaves the progress bar visible and the image unset.
     */
    protected void onImageLoaded(Bitmap result) throws Exception {
        progressBar.setVisibility(View.GONE);
        imageView.setImageBitmap(result);
    }

    @Override
    protected void onException(Exception e) throws RuntimeException {
        // The image view keeps what it showed before; the error goes no further from here.
        progressBar.setVisibility(View.GONE);
    }
}
