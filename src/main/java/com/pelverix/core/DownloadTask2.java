/*
 * Runnable that downloads one URL into a book's online folder. It counts down a shared latch when
 * it ends, so a thread waiting on that latch can tell when every task given the latch has
 * finished.
 */
package com.pelverix.core;

import app.download.FileDownloader;

import com.core.sdk.core.Logger;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;

import java.util.concurrent.CountDownLatch;

public class DownloadTask2 implements Runnable {

    private final String tag = "DownloadRunnable";

    String url;

    String dir;

    final CountDownLatch latch;


    public DownloadTask2(String url, String dir, CountDownLatch latch) {
        this.url = url;
        this.dir = dir;
        this.latch = latch;
    }

    @Override
    public void run() {

        try {

            // The saved name is the name taken from the URL with "_jpgx" appended.
            String fn = FileNameUtil.getFileName(url)+"_jpgx";

            Logger.e(tag, "start,fn=" + fn);
            String filePath = PathUtil.getBookOnlinePath(dir) +fn;

            // The result is only logged. A failed download still counts down the latch.
            boolean suc = FileDownloader.downloadFile(url, filePath);

            Logger.e(tag, "end,suc=" + suc + ",fn=" + fn);

        } finally {
            // In finally so the latch drops even when path building or the download throws;
            // otherwise the waiting thread would block forever.
            latch.countDown();
        }

    }
}
