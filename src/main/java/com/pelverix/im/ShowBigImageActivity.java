/*
 * Shows one image full screen, opened through one of two intent factories: a local file Uri, or a
 * chat message ID plus the path its attachment should be saved to. onCreate picks a source in
 * order: an existing local file decoded by ImageLoadTask and scaled to the screen, then a message
 * attachment downloaded through the IM SDK behind a progress dialog, and otherwise a placeholder.
 * Tapping the image or pressing back closes the screen without an exit animation, and back reports
 * RESULT_OK once a downloaded image has been shown.
 */
package com.pelverix.im;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ProgressBar;

import com.core.sdk.core.ActionBarConfig;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.util.ImageUtils;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;

import java.io.File;

import task.ImageLoadTask;

public class ShowBigImageActivity extends SupperActivity {
    private ProgressDialog  pd;
    private PhotoView imageView;
    /**
     * Holds the bitmap decoded after a download; images from loadLocalImage are shown directly and
     * not stored here.
     */
    private Bitmap bitmap;
    // 本地存放的路径
    private String         localUrl;
    // 是否已经下载好图片
    private boolean         bitmapReady;
    /**
     * Shown whenever no image can be loaded or decoded.
     */
    private int placeholderRes = R.drawable.ic_advert_default;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("查看图片");
    }

    /**
     * Puts only the "uri" extra, so onCreate finds no messageId or localUrl.
     */
    public static Intent createIntentForUri(Context context,Uri uri){
        Intent intent = new Intent();
        intent.setClass(context,ShowBigImageActivity.class);
        intent.putExtra("uri",uri);
        return intent;
    }

    /**
     * localUrl is the final file the downloaded attachment is moved to.
     */
    public static Intent createIntentForMessage(Context context,String messageId,String localUrl){
        Intent intent = new Intent();
        intent.setClass(context,ShowBigImageActivity.class);
        intent.putExtra("messageId",messageId);
        intent.putExtra("localUrl",localUrl);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = (PhotoView) findViewById(R.id.image);
        // Gives the view a shared-element transition name, so an activity transition that uses the
        // same name can animate into it.
        ViewCompat.setTransitionName(imageView, "detail:full:image");

        final ProgressBar loadLocalPb = (ProgressBar) findViewById(R.id.pb_load_local);
        Uri uri = getIntent().getParcelableExtra("uri");
        localUrl = getIntent().getExtras().getString("localUrl");
        String messageId = getIntent().getExtras().getString("messageId");
        // The Uri wins only when its file exists on disk; a Uri to a missing file falls through to
        // the message download.
        if(uri != null && new File(uri.getPath()).exists()){
            //显示本地图片的缩略图
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Screen size in pixels is used as the decode bound, so the bitmap is no larger than
            // the display needs.
            int width = metrics.widthPixels;
            int height = metrics.heightPixels;
            if(bitmap == null){
                loadLocalImage(imageView,loadLocalPb,uri.getPath(),width,height);
            }else{
                imageView.setImageBitmap(bitmap);
            }
        }else if(messageId != null){
            //下载图片
            downloadImage(messageId);
        }else{
            imageView.setImageResource(placeholderRes);
        }

        // Any tap on the image closes the screen.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadLocalImage(PhotoView imageView,ProgressBar loadLocalPb,String filePath,int width,int height){
        // onSuccess hands the result to onImageLoaded, which calls the task's own handling before
        // setting the bitmap; failures show the placeholder.
        new ImageLoadTask(this,imageView, loadLocalPb, filePath, width, height) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                onImageLoaded((Bitmap) result);
            }

            @Override
            protected void onImageLoaded(Bitmap result) throws Exception {
                super.onImageLoaded(result);
                imageView.setImageBitmap(result);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                imageView.setImageResource(placeholderRes);
            }
        }.execute();
    }

    /**
     * Needs the localUrl extra as well as messageId, because the File built from it is required to
     * derive the temp path.
     */
    private void downloadImage(String messageId) {
        String loadingText = getResources().getString(R.string.Download_the_pictures);
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner stays up until the download ends, because a touch outside does not dismiss
        // it.
        pd.setCanceledOnTouchOutside(false);
        pd.setMessage(loadingText);
        pd.show();

        File file = new File(localUrl);
        // Example: a localUrl of /a/b/img.jpg gives /a/b/temp_img.jpg, which is renamed onto
        // localUrl on success and deleted on error.
        final String tmpFilePath = file.getParent() + "/temp_"+file.getName();

        final EMCallBack callback = new EMCallBack() {

            @Override
            public void onSuccess() {
                // runOnUiThread moves the view and dialog work onto the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The file is moved into place first, because the decode below reads from
                        // localUrl.
                        new File(tmpFilePath).renameTo(new File(localUrl));
                        //显示本地图片的缩略图
                        DisplayMetrics metrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(metrics);
                        int width = metrics.widthPixels;
                        int height = metrics.heightPixels;
                        // A null decode shows the placeholder and leaves bitmapReady false, so
                        // back will not report success.
                        bitmap = ImageUtils.decodeScaleImage(localUrl, width, height);
                        if (bitmap == null) {
                            imageView.setImageResource(placeholderRes);
                        } else {
                            imageView.setImageBitmap(bitmap);
                            bitmapReady = true;
                        }
                        // The dialog is dismissed only while the activity is still alive.
                        if (!ShowBigImageActivity.this.isFinishing() && !ShowBigImageActivity.this.isDestroyed()) {
                            if(pd != null)pd.dismiss();
                        }
                    }
                });

            }

            @Override
            public void onError(int error, String msg) {
                // Removes a partial temp file so it cannot be mistaken for a finished download.
                File tmpFile=new File(tmpFilePath);
                if(tmpFile.exists() && tmpFile.isFile()){
                    tmpFile.delete();
                }
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if(!ShowBigImageActivity.this.isFinishing() && !ShowBigImageActivity.this.isDestroyed()){
                            imageView.setImageResource(placeholderRes);
                            pd.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onProgress(final int progress, String status) {
                // The label is read here and the update is posted to the UI thread, where the
                // percentage is appended.
                final String progressText = getResources().getString(R.string.Download_the_pictures_new);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(!ShowBigImageActivity.this.isFinishing() && !ShowBigImageActivity.this.isDestroyed()){
                            // Example message: progressText followed by "45%" when progress is 45.
                            pd.setMessage(progressText + progress + "%");
                        }
                    }
                });
            }

        };
        // The status callback is set on the message before downloadAttachment, so progress and
        // completion for this message arrive in the callback above.
        final EMMessage message = EMClient.getInstance().chatManager().getMessage(messageId);
        message.setMessageStatusCallback(callback);
        EMClient.getInstance().chatManager().downloadAttachment(message);
    }

    @Override
    public void onBackPressed() {
        // Only the download path sets bitmapReady, so closing after viewing a local file never
        // returns RESULT_OK.
        if(bitmapReady){
            setResult(RESULT_OK);
        }
        finish();
    }

    @Override
    public void finish(){
        super.finish();
        // Passing zero for both animations removes the exit transition, for taps and for back
        // alike, since both call finish.
        overridePendingTransition(0,0);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_show_big_image;
    }

}
