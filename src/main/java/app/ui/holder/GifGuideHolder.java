/*
 * Shows a guide image whose URL is the wrapper's data. A URL that does not end in ".gif" goes
 * straight to the image loader. A GIF URL is downloaded into the cache directory, and once the
 * download reports success the file is decoded into an animated drawable on the image view.
 */
package app.ui.holder;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import com.core.sdk.core.Logger;
import com.pelverix.base.AppConfig;
import com.pelverix.task.DownloadFileTask;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.Md5Util;

import java.io.File;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifGuideHolder extends BaseRecyclerHolder {

    GifImageView gifImage;

    public GifGuideHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void bindViews(View rootView) {
        gifImage = (GifImageView) findView(R.id.fav_guide_imv);
    }

    @Override
    protected void refresh() {
        Object o = getWrapper().getData();
        // Data that is not a String is ignored, and the view stays as it was.
        if (o instanceof String) {
            final boolean isGif = ((String) o).endsWith(".gif");
            if (!isGif) {
                ImageLoaderUtil.displayImageWithDefault((String) o, gifImage);
                return;
            }
            String path = AppConfig.getInstance().getCacheDir();
            // The file name is the MD5 of the URL, joined to the directory with exactly one slash:
            // a cache dir of "/c" or "/c/" both give "/c/<md5>".
            if (path.endsWith("/")) {
                path = path + Md5Util.toMd5((String) o);
            } else {
                path = path + "/" + Md5Util.toMd5((String) o);
            }
            final String localPath = path;
            new DownloadFileTask(path, (String) o) {
                @Override
                protected void onSuccess(Object o) {
                    // The result is cast to Boolean, and only true leads to decoding the file.
                    handleResult((Boolean) o);
                }

                @Override
                protected void onException(Exception e) {
                    super.onException(e);
                }

                protected void handleResult(Boolean data) {
                    // The base success handling runs before the file is decoded.
                    super.onSuccess(data);
                    if (data != null && data) {
                        try {
                            if (isGif) {
                                GifDrawable gifDrawable = new GifDrawable(localPath);
                                gifImage.setImageDrawable(gifDrawable);
                            } else {
                                Uri uri = Uri.fromFile(new File(localPath));
                                gifImage.setImageURI(uri);
                            }
                        } catch (Exception e) {
                            Logger.e("HotHolder27", "onSuccess gif load fail:" + e.getMessage());
                        }
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onDetach() {

    }

    @Override
    protected void refreshTitles() {

    }

}
