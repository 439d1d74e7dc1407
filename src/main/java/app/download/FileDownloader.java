package app.download;

import com.core.sdk.core.Logger;
import com.core.sdk.core.MessageSender;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskRequest;
import com.core.sdk.task.TaskService;

import commonutil.Http;
import commonutil.Md5Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.zeroturnaround.zip.commons.FileUtils;

/**
 * Downloads a url to a file: at once with downloadFile, or as a task of TaskService with
 * createTask, whose id is the MD5 of the url and whose result is the saved path. The data goes to
 * a temp file first and is moved to its path under RENAME_LOCK, so a path only ever shows whole.
 */
public class FileDownloader extends Task {

    private static final String TAG = "FileDownloader";

    /**
     * Held while a temp name is picked and while a finished file is moved to its path.
     */
    public static final Object RENAME_LOCK = new Object();

    public static void createTask(MessageSender sender, TaskBase<?> watcher, String url, String savePath) {
        createTask(sender, watcher, url, savePath, 0);
    }

    /**
     * size is the expected length in bytes, used for the progress while the server gives none.
     */
    public static void createTask(MessageSender sender, TaskBase<?> watcher, String url, String savePath, int size) {
        TaskRequest request = new TaskRequest(TaskService.LOCATION);
        request.setTaskId(Md5Util.toMd5(url));
        request.setTaskName(new File(savePath).getName());
        request.setClazz(FileDownloader.class);
        request.setOperatorFlags(TaskService.OP_CREATE | TaskService.OP_START | (watcher != null ? TaskService.OP_WATCH : 0));
        request.setTaskFlags(TaskService.FLAG_POLL);
        HashMap<String, Serializable> params = new HashMap<String, Serializable>();
        params.put("url", url);
        params.put("save_path", savePath);
        params.put("size", size);
        request.setParams(params);
        request.setWatcher(watcher);
        sender.sendEvent(request);
    }

    /**
     * Downloads at once; false when the download failed.
     */
    public static boolean downloadFile(String url, String savePath) {
        try {
            download(url, savePath, 0, null);
            return true;
        } catch (Exception e) {
            Logger.e(TAG, "download failed, url=" + url, e);
            return false;
        }
    }

    @Override
    protected Object doInBackground() throws Exception {
        String savePath = (String) getParams().get("save_path");
        Integer size = (Integer) getParams().get("size");
        download((String) getParams().get("url"), savePath, size == null ? 0 : size, this);
        return savePath;
    }

    private static void download(String url, String savePath, long size, FileDownloader task) throws Exception {
        Response res = Http.execute(new Request.Builder().url(url).get().build(), null);
        ResponseBody body = res.body();
        if (!res.isSuccessful() || body == null) {
            res.close();
            throw new IOException("err response code:" + res.code() + ", url=" + url);
        }
        File dest = new File(savePath);
        if (dest.getParentFile() != null) {
            dest.getParentFile().mkdirs();
        }
        File tmp;
        OutputStream out;
        synchronized (RENAME_LOCK) {
            tmp = FileUtils.getTempFileFor(dest);
            try {
                out = new FileOutputStream(tmp);
            } catch (IOException e) {
                body.close();
                throw e;
            }
        }
        long total = body.contentLength() > 0 ? body.contentLength() : size;
        InputStream in = body.byteStream();
        try {
            byte[] buf = new byte[8192];
            long received = 0;
            int len;
            int lastScale = -1;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                received += len;
                int scale = total > 0 ? (int) (received * 100 / total) : 0;
                if (task != null && scale != lastScale) {
                    lastScale = scale;
                    Progress p = new Progress();
                    p.setCurrent((int) received);
                    p.setTotal((int) total);
                    p.setScale(scale);
                    task.setProgress(p);
                }
            }
        } finally {
            Http.closeFileOutPutStream(out);
            body.close();
        }
        synchronized (RENAME_LOCK) {
            if (dest.exists()) {
                FileUtils.forceDelete(dest);
            }
            FileUtils.moveFile(tmp, dest);
        }
    }
}
