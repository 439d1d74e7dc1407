package com.pelverix.task;

import android.content.Context;

import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.util.PathUtil;

import org.zeroturnaround.zip.ZipUtil;

import java.io.File;

/**
 * Backs up the app's folder (books, covers, settings and the database) into the zip file at
 * the storage root, replacing an older backup. Returns the zip file's path.
 */
public class BackUpTask extends BaseRoboAsyncTask<String> {

    public BackUpTask(Context context) {
        super(context);
    }

    @Override
    protected String run() throws Exception {
        File zipFile = new File(PathUtil.getBackupZipPath());
        if (zipFile.exists() && !zipFile.delete()) {
            throw new Exception("旧的备份文件无法删除");
        }
        ZipUtil.pack(new File(PathUtil.getAppRootPath()), zipFile);
        return zipFile.getPath();
    }
}
