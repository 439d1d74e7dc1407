/*
 * Renders a QR code for the given content and size, with an optional logo at the given logo size,
 * and saves it as a JPEG at a fixed temp path through QrCodeUtil. The result is both returned and
 * kept for isSaved. getSavePath tells callers where to read the file.
 */
package com.pelverix.task;

import android.content.Context;
import android.graphics.Bitmap;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.QrCodeUtil;

public class QrCodeSaveTask extends BaseRoboAsyncTask {
    @Override
    protected Object run() throws Exception {
        return generate();
    }

    private String content;
    private int width, height;
    private Bitmap logo;
    /**
     * The name is fixed, so every run writes to the same file, and tasks that overlap share it.
     */
    private String savePath = PathUtil.tempPath + "qr_code_temp.jpg";
    /**
     * Stays false until generate completes, so isSaved is meaningful only after the run.
     */
    private boolean saved;
    private int logoWidth,logoHeight;

    public QrCodeSaveTask(Context context, String content, int width,
                          int height, Bitmap logo, int logoWidth, int logoHeight) {
        super(context);
        this.content = content;
        this.width = width;
        this.height = height;
        this.logo = logo;
        this.logoWidth=logoWidth;
        this.logoHeight=logoHeight;
    }

    protected Boolean generate() throws Exception {
        saved = QrCodeUtil.saveQrCode(content, width, height, logo, savePath,logoWidth,logoHeight);
        return saved;
    }

    @Override
    protected boolean isOpened() {
        return false;
    }

    public String getSavePath() {
        return savePath;
    }

    public boolean isSaved() {
        return saved;
    }


}
