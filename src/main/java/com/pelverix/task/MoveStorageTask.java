/*
 * Moves the app's data folder from one storage root to another. moveStorage clears the temp folder
 * and builds the source and target paths as root plus app folder name. It creates the target, then
 * switches the stored root and re-initialises PathUtil before copying, so later paths point at the
 * target. A failed copy restores the old root and rethrows with the stack trace. This code does
 * not delete the source tree.
 */
package com.pelverix.task;

import android.content.Context;

import com.core.sdk.core.BaseApplication;
import app.exception.ApiErrorCode;
import com.pelverix.base.BaseRoboAsyncTask;
import com.pelverix.base.SupperApplication;
import commonutil.ErrorUtils;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import commonutil.FileUtil2;

import java.io.File;

import org.zeroturnaround.zip.commons.FileUtils;

public class MoveStorageTask extends BaseRoboAsyncTask {

    private final String sourceDir;
    private final String targetDir;

    public MoveStorageTask(Context context, String sourceDir, String targetDir) {
        super(context);
        this.sourceDir = sourceDir;
        this.targetDir = targetDir;
    }

    @Override
    public Object run() throws Exception {
        return moveStorage();
    }

    public Boolean moveStorage() throws Exception {
        ApiErrorCode code = ApiErrorCode.ERR_BY_CHANGE_APP_ROOT_DIR;
        SupperApplication application = SupperApplication.getInstance();
        BaseApplication.collectDeviceInfo(application);

        try {
            String tmpDir = PathUtil.tempPath;
            FileUtils.deleteDirectory(new File(tmpDir));
        } catch (Exception e) {
        }

        String sourceDirTmp = sourceDir;
        String targetDirTmp = targetDir;
        // Roots may come with or without a trailing slash; /sdcard and /ext/ both end in a slash
        // here, /sdcard/ and /ext/, before the app folder name is appended.
        if (!sourceDirTmp.endsWith("/")) {
            sourceDirTmp += "/";
        }
        if (!targetDirTmp.endsWith("/")) {
            targetDirTmp += "/";
        }

        String bookSubDir = PathUtil.getAppDirName();
        String sSourceDir = sourceDirTmp + bookSubDir;
        String sTargetDir = targetDirTmp + bookSubDir;
        File targetDirFile = new File(sTargetDir);
        if (!targetDirFile.exists()) {
            if (!targetDirFile.mkdirs()) {
                throw new Exception("目录创建失败");
            }
        }
        // The stored root is the raw targetDir, not the slash-normalised one.
        AppPreferences.setAppRootDir(targetDir);
        PathUtil.init(SupperApplication.getInstance());
        FileUtil2.deleteDir(PathUtil.tempPath);
        //执行移动动作
        try {
            // true keeps the copied files' timestamps.
            FileUtils.copyDirectory(new File(sSourceDir), new File(sTargetDir), true);
        } catch (Exception e) {
            AppPreferences.setAppRootDir(sourceDir);
            PathUtil.init(SupperApplication.getInstance());
            String errMsg = "转移目录时出错,"
                    + "errMsg=[" + ErrorUtils.getStackTrace(e) + "]";
            throw new Exception(errMsg);
        }
        return true;
    }
}
