/*
 * Uploads a batch of photos as one multipart form post and returns the server's upload result.
 * startUpload turns the photo list into JSON under the "picture" key and sends a task request.
 * When the task runs, uploadPictures reads that JSON back, compresses each photo into the cache
 * picture folder, adds each one as a "file" part, and posts it with device headers and JWT claims.
 * The first photo is required and also feeds the progress reports; later photos that fail to
 * compress are left out. Progress is forwarded only when the whole percent changes.
 */
package com.pelverix.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.core.sdk.core.MessageSender;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskRequest;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.google.gson.reflect.TypeToken;
import com.pelverix.model.ApiResponse;
import com.pelverix.model.CPostRequest;
import com.pelverix.model.PhotoItem;
import com.pelverix.model.UploadResult;
import com.pelverix.util.PathUtil;

import app.api.ApiClient;
import app.data.ResponseParser;
import util.ProgressListener;
import util.ProgressRequestBody;
import commonutil.FileUtil2;
import commonutil.HttpClient;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 上传图片任务
 * 
 */
public class UploadPictureTask extends Task
{

    /**
     * Starts at 0, so a 0% callback is never forwarded.
     */
    private int lastPercent = 0;

    @Override
    protected Object doInBackground() throws Exception
    {
        return uploadPictures();
    }

    @Override
    public TaskType getTaskType()
    {
        return TaskType.upload;
    }

    /**
     * 根据任务参数上传多个图片
     * 
     * @return
     */
    protected UploadResult uploadPictures() throws Exception
    {
        Map<String, Object> deviceParams = ApiClient.buildDeviceParams();
        // The key has to match the one startUpload writes.
        String pictureInfo = (String) getParams().get("picture");
        if (StringUtil.isEmpty(pictureInfo)) throw new Exception("pictureInfo is null");
        List<PhotoItem> images = JsonUtil.getGson().fromJson(pictureInfo, new TypeToken<List<PhotoItem>>()
        {
        }.getType());
        if (images == null || images.size() == 0) throw new Exception("imageList is null");
        PhotoItem mainImg = images.get(0);
        // If the first photo fails to compress or gives an empty file, the whole upload is
        // aborted.
        String dst = this.compressImage(mainImg);
        if (StringUtil.isEmpty(dst)) throw new Exception("压缩失败");
        File compressFile = new File(dst);
        if (!compressFile.exists() || compressFile.length() == 0) throw new Exception("compress file not exists");
        RequestBody requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), compressFile);
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", mainImg.getName(), requestFile);
        // The remaining photos start at index 1, and each one that fails is quietly omitted.
        for (int i = 1; i < images.size(); i++)
        {
            PhotoItem image = images.get(i);
            String staticImgDesc = compressImage(image);
            if (StringUtil.isEmpty(staticImgDesc)) continue;
            File staticImgFile = new File(staticImgDesc);
            if (!staticImgFile.exists() || staticImgFile.length() == 0) continue;
            RequestBody staticRequestFile = RequestBody.create(MediaType.parse("application/octet-stream"), staticImgFile);
            builder.addFormDataPart("file", image.getName(), staticRequestFile);
        }
        MultipartBody body = builder.build();
        String url = new CPostRequest("api/User/UpLoadImages").getUrl();
        // The wrapper covers the whole multipart body; the listener ignores the file argument and
        // passes on only the byte counts.
        Request.Builder requestBuilder = new Request.Builder().url(url).post(new ProgressRequestBody(body, new ProgressListener()
        {
            @Override
            public void onProgress(long current, long total, File file)
            {
                onUploadProgress(current, total);
            }
        }, compressFile));
        Map<String, String> headMap = ApiClient.buildHeaders(null);
        Map<String, String> claims = ApiClient.buildJwtClaims(deviceParams);
        // putAll lets a claim with the same key as a default header replace that header.
        headMap.putAll(claims);
        for (String key : headMap.keySet())
        {
            requestBuilder.addHeader(key, headMap.get(key));
        }
        Response resp = HttpClient.execute(requestBuilder.build(), null);
        ApiResponse<UploadResult> result = (ApiResponse<UploadResult>) ResponseParser.getDefaultInstance().handResposne(resp, new TypeToken<ApiResponse<UploadResult>>()
        {
        }.getType());
        // A 200 status with no images still counts as failure, and every failure case throws the
        // same message-less Exception.
        if (result == null || result.getData() == null || result.getData().getImages() == null || result.getData().getImages().size() == 0 || result.getStatus() != 200) throw new Exception();
        return result.getData();
    }

    private void onUploadProgress(long current, long total)
    {
        Task.Progress progressInfo = new Task.Progress();
        progressInfo.setTaskId(this.getId());
        progressInfo.setTaskType(this.getTaskType());
        progressInfo.setCurrent(new Long(current).intValue());
        progressInfo.setTotal(new Long(total).intValue());
        // Example: 3,000 of 12,000 bytes gives 25. With a total of 0, a current of 0 gives NaN,
        // which casts to 0, and a positive current gives Integer.MAX_VALUE.
        int percent = (int) (progressInfo.getCurrent() * 100.0 / progressInfo.getTotal());
        progressInfo.setScale(percent);
        // Repeated values are dropped, so watchers get at most one update for each change in whole
        // percent.
        if (percent == this.lastPercent) return;
        this.lastPercent = percent;
        this.setProgress(progressInfo);
    }

    /**
     * batchPhoto needs at least one item, because the first photo's ID and name label the task.
     */
    public static <T> void startUpload(MessageSender sender, TaskBase<T> watcher, List<PhotoItem> batchPhoto)
    {
        HashMap<String, Serializable> params = new HashMap<String, Serializable>();
        try
        {
            // If serialisation fails, the request is still sent without "picture", and
            // uploadPictures then throws.
            params.put("picture", JsonUtil.getGson().toJson(batchPhoto));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        TaskRequest request = new TaskRequest(TaskService.LOCATION);
        request.setTaskId("" + batchPhoto.get(0).getImgId());
        request.setTaskName("上传-" + batchPhoto.get(0).getName());
        request.setClazz(UploadPictureTask.class);
        request.setOperatorFlags(22);
        request.setTaskFlags(TaskService.FLAG_POLL);
        request.setParams(params);
        // Zero retries are set, so no retry is requested after a failed upload.
        request.setMaxRetryCount(0);
        request.setWatcher(watcher);
        sender.sendEvent(request);
    }

    /**
     * 压缩图片
     * 
     * @param image
     * @return
     */
    private String compressImage(PhotoItem image) throws Exception
    {
        String name = image.getName();
        String path = image.getPath();
        // An empty return is how this method signals failure to uploadPictures.
        if (StringUtil.isEmpty(path)) return "";
        if (!new File(path).exists()) return "";
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This first decode reads only the dimensions, so the sample size can be chosen before any
        // pixels are loaded.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calcSampleSize(options);
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        Bitmap.CompressFormat format = Bitmap.CompressFormat.PNG;
        // Only a lowercase ".jpg" ending gives JPEG; ".jpeg", ".JPG" and every other name are
        // written as PNG, both at quality 100.
        format = name.endsWith(".jpg") ? Bitmap.CompressFormat.JPEG : format;
        String targetPath = getPictureFile(name);
        File targetFile = new File(targetPath);
        boolean success;
        FileOutputStream out = new FileOutputStream(targetFile);
        try
        {
            success = bitmap.compress(format, 100, out);
        }
        finally
        {
            // The stream is closed even if compress throws.
            out.close();
        }
        if (!bitmap.isRecycled()) bitmap.recycle();
        if (success) return targetPath;
        else return "";
    }

    private String getPictureFile(String name)
    {
        String picDir = PathUtil.getCachePath() + "picture/";
        // The folder is created on first use.
        if (!FileUtil2.fileExist(picDir)) FileUtil2.mkDir(picDir);
        return picDir + name;
    }

    /**
     * 计算压缩比例
     * 
     * @param options
     * @return
     */
    private int calcSampleSize(BitmapFactory.Options options)
    {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int sampleSize = 1;
        // Images no larger than 512 px on both sides are decoded at full size.
        if (width > 512 || height > 512)
        {
            final int longSide = Math.max(width, height);
            // Example: for 3000x2000, 3000 / 512 = 5.86, which rounds to 6, and the Android
            // decoder then uses the power of two below it, 4. For 700 px, 1.37 rounds to 1, so
            // there is no reduction.
            sampleSize = Math.round((float) longSide / 512);
        }
        return sampleSize;
    }

}
