/*
 * Streams one file to a target path in 8192-byte chunks, creating the target's parent folders
 * first. It reports success by comparing the two files' lengths.
 */
package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a font file into the app's font folder; true once the copy is complete.
 */
public class FontFileCopyTask extends BaseRoboAsyncTask {

    private final String srcPath;
    private final String desPath;

    public FontFileCopyTask(Context context, String srcPath, String desPath) {
        super(context);
        this.srcPath = srcPath;
        this.desPath = desPath;
    }

    @Override
    protected Object run() throws Exception {
        File src = new File(srcPath);
        // A missing path or a directory gives false without creating anything.
        if (!src.isFile()) {
            return false;
        }
        File des = new File(desPath);
        if (des.getParentFile() != null) {
            des.getParentFile().mkdirs();
        }
        InputStream in = new FileInputStream(src);
        OutputStream out = null;
        try {
            out = new FileOutputStream(des);
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        } finally {
            // Both streams are closed even when reading or writing throws; the exception still
            // propagates out of run.
            in.close();
            if (out != null) {
                out.close();
            }
        }
        // Only the lengths are compared, not the contents.
        return des.length() == src.length();
    }
}
