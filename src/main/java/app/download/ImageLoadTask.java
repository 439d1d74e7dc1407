/*
 * Loads a bitmap for a URL and uses the file at savePath as its cache. An existing file over 1024
 * bytes is decoded directly, and a smaller one is deleted and fetched again. A download streams
 * into a temp file made under FileDownloader.RENAME_LOCK and is moved into place only if the
 * target is still absent; the cached file is then decoded. The decode options live in a Bundle.
 * Progress is posted as whole-percent changes to onProgressChanged. A decode failure deletes the
 * cached file and throws.
 */
package app.download;

import commonutil.BitmapUtils;
import commonutil.FileUtil2;
import commonutil.Http;
import commonutil.HttpClient;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zeroturnaround.zip.commons.FileUtils;

public class ImageLoadTask extends BackgroundTask<Bitmap> {

    String url = null;
    String savePath = null;
    Bundle param = null;
    /**
     * The last percentage posted, used to skip repeats.
     */
    int lastScale = 0;

    public ImageLoadTask(String url, String savePath) {
        this.url = url;
        this.savePath = savePath;
        this.param = new Bundle();
    }

    public void setImgWidth(int imgWidth) {
        this.param.putInt("img_width", imgWidth);
    }

    public int getImgWidth() {
        // Bundle.getInt returns 0 when the width was never set, which the decode logic reads as no
        // target width.
        return this.param.getInt("img_width");
    }

    public void setImgHeight(int imgHeight) {
        this.param.putInt("img_height", imgHeight);
    }

    public int getImgHeight() {
        return this.param.getInt("img_height");
    }

    public int getBitmapInSampleSize(){
        // Defaults to 1, which skips the subsampling decode branch.
        return  this.param.getInt("img_in_size",1);
    }

    public void setBitmapInSampleSize(int size){
        this.param.putInt("img_in_size",size);
    }

    public Bundle getParam() {
        return param;
    }

    @Override
    protected Bitmap doInBackground() throws Exception {
        int showWidth = getImgWidth();
        getImgHeight();
        int inSize = getBitmapInSampleSize();
        File fileSave = new File(this.savePath);
        if (fileSave.exists()) {
            // Files of 1024 bytes or less count as incomplete and are replaced.
            if (fileSave.length() > 1024) {
                Bitmap bitmap = null;
                // The sample size takes priority. For example, inSize 2 with width 300 uses the
                // sampled decode, inSize 1 with width 300 uses the width-only decode, and inSize 1
                // with width 0 decodes at full size.
                if (inSize > 1) {
                    bitmap = BitmapUtils.getBitmapFromFile(savePath, inSize, showWidth);
                } else if (showWidth > 0) {
                    bitmap = BitmapUtils.getBitmapFromFile(savePath, showWidth);
                } else {
                    bitmap = BitmapUtils.getBitmap(savePath);
                }
                if (bitmap == null) {
                    // Removing the unreadable file lets a later run download it again.
                    FileUtil2.delete(this.savePath);
                    throw new Exception("can't load bitmap from file:" + this.savePath + " url=" + this.url);
                }
                return bitmap;
            } else {
                FileUtils.forceDelete(fileSave);
            }
        }

        Response res = HttpClient.execute(HttpClient.buildRequest(this.url, Http.HttpMethod.GET, null, null), null);
        if (res == null) {
            throw new Exception("response is null");
        }
        if (!res.isSuccessful()) {
            // Closed before throwing so the connection is released.
            res.close();
            throw new Exception("err response code:" + res.code());
        }

        ResponseBody body = res.body();
        if (body == null) {
            throw new Exception("response.body() is null");
        }

        File bakFile = null;
        // The lock is shared with FileDownloader, so creating temp files and renaming do not
        // interleave with other downloads.
        synchronized (FileDownloader.RENAME_LOCK) {
            bakFile = FileUtils.getTempFileFor(fileSave);
            try {
                bakFile.createNewFile();
            } catch (IOException e) {
                // Closed here because the finally block below is never reached on this path.
                body.close();
                throw e;
            }
        }

        try {
            saveDataToFile(body, bakFile.getAbsolutePath());
        } catch (Exception ex) {
            throw ex;
        } finally {
            body.close();
        }
        if(!bakFile.exists()){
            throw new Exception("bakFile not exists");
        }
        // Another task may already have produced the target; in that case the existing file is
        // kept.
        if (!fileSave.exists()) {
            synchronized (FileDownloader.RENAME_LOCK) {
                try {
                    FileUtils.moveFile(bakFile, fileSave);
                } catch (IOException e) {
                    // After a failed move the temp file is removed, and the check below then
                    // throws.
                    FileUtils.forceDelete(bakFile);
                }
            }
        }
        if (!fileSave.exists()) {
            Logger.e("ImgLoadTask", "image url:" + this.url + " can't download");
            throw new Exception("can't load bitmap from url:" + this.url);
        }
        Bitmap bitmap = null;
        if (inSize > 1) {
            bitmap = BitmapUtils.getBitmapFromFile(this.savePath, inSize, showWidth);
        } else if (showWidth > 0) {
            bitmap = BitmapUtils.getBitmapFromFile(this.savePath, showWidth);
        } else {
            bitmap = BitmapUtils.getBitmap(this.savePath);
        }
        if (bitmap == null) {
            FileUtil2.delete(this.savePath);
            throw new Exception("can't load bitmap from file:" + this.savePath);
        }
        return bitmap;
    }

    private void saveDataToFile(ResponseBody body, String filePath) throws IOException {
        InputStream is = null;
        byte[] buf = new byte[1024];
        int len = 0;
        BufferedOutputStream bos = null;
        // OkHttp reports -1 when the length is unknown.
        long contentLen = body.contentLength();
        long progress = 0;
        try {
            is = body.byteStream();
            bos = new BufferedOutputStream(new FileOutputStream(filePath));
            while ((len = is.read(buf, 0, 1024)) != -1) {
                bos.write(buf, 0, len);
                bos.flush();
                progress += len;
                sendProgressChanged(progress, contentLen);
            }
        } finally {
            // Only the file stream is closed here; the caller closes the body.
            closeFileOutPutStream(bos);
        }
    }

    private void closeFileOutPutStream(OutputStream stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void sendProgressChanged(final long received, final long contentLen) {
        // For example, 1024 of 2000 bytes gives round(51.2) = 51.
        int scale = Math.round(received * 1f / contentLen * 100f);
        // Posting only when the rounded percent changes caps the posts at about 101 for a known
        // length.
        if (scale == lastScale) {
            return;
        }
        lastScale = scale;
        // Posted so that onProgressChanged runs on the task handler's thread rather than the
        // download thread.
        this.getTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                onProgressChanged(received, contentLen);
            }
        });
    }

    /**
     * An empty hook for subclasses that want download progress.
     */
    protected void onProgressChanged(long received, long total) {

    }
}
