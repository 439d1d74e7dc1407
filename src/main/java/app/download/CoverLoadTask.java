package app.download;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import roboguice.util.SafeAsyncTask;

/**
 * Loads a cover or an icon as the screens ask for it: the cached file at savePath, else the
 * download of url kept there (ImageLoadTask's work), with the result on the main thread. The uuid
 * and the view tell a callback which item it was started for; the caller's context is not kept.
 */
public class CoverLoadTask extends SafeAsyncTask<Bitmap> {

    private final ImageLoadTask loader;
    private String uuid;
    protected ImageView iv;
    private volatile Bitmap bmp;

    public CoverLoadTask(Context context, String url, String savePath) {
        this.loader = new ImageLoadTask(url, savePath);
    }

    @Override
    public Bitmap call() throws Exception {
        bmp = loader.doInBackground();
        return bmp;
    }

    /**
     * The bitmap the last run loaded, or null.
     */
    public Bitmap getBmp() {
        return bmp;
    }

    public String getUrl() {
        return loader.url;
    }

    public String getSavePath() {
        return loader.savePath;
    }

    /**
     * The width the bitmap is scaled down to.
     */
    public void setImageWidth(int width) {
        loader.setImgWidth(width);
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public CoverLoadTask setIv(ImageView iv) {
        this.iv = iv;
        return this;
    }
}
