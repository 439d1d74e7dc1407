/*
 * Handles a file opened in the app from outside. It reads the path from the intent data, accepts
 * only a fixed set of book extensions, and asks for storage permission before importing.
 * ImportBookTask turns the file into a Book; on success the book is queued as JSON for
 * MainActivity, which is opened on tab 0. Every outcome ends with this activity finishing, either
 * at once, after a four-second delay that leaves the error text visible, or in the task's
 * onFinally.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.LandConfig;
import com.pelverix.task.ImportBookTask;

import java.io.File;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class OpenInActivity extends BaseActivity implements EasyPermissions.PermissionCallbacks {

    /**
     * Set in onCreate and cleared in onDestroy, so it is non-null only while this screen is alive.
     */
    public static OpenInActivity instance;

    @InjectView(R.id.act_open_in_error_tips)
    TextView errorTips;

    /**
     * Sent with the storage permission request; EasyPermissions passes results back through the
     * callbacks below.
     */
    private int permissionRequestCode = 1001;

    /**
     * Kept in a field so onPermissionsGranted can import the same file after the permission
     * dialog.
     */
    private String filePath;

    @Override
    protected int getContentView() {
        return R.layout.act_open_in;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        Uri data = getIntent().getData();
        // With no usable path, the error text is set but the screen finishes at once and
        // MainActivity is opened.
        if (data == null || StringUtil.isEmpty(data.getPath())) {
            errorTips.setText("未识别到文件路径！");
            finish();
            startActivity(MainActivity.createIntent(this));
            return;
        }

        filePath = data.getPath();
        Logger.e(tag, "openIn path:" + filePath);
        // The match is case-sensitive, so "book.TXT" is rejected as an unknown type.
        if (!filePath.endsWith(".txt") && !filePath.endsWith(".pdf") && !filePath.endsWith(".epub") && !filePath.endsWith(".ebk2") && !filePath.endsWith(".umd")&& !filePath.endsWith(".mobi")) {
            errorTips.setText("未知的书籍类型！");
            scheduleFinish();
            return;
        }
        // Without permission, the import waits for onPermissionsGranted, and a denial only
        // finishes the screen.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(this, "需要获取“存储权限”，才能导入书籍哦！",
                    permissionRequestCode, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Logger.e(tag,"权限申请!");
            return;
        }
        importBook(new File(filePath));

    }

    private void importBook(File file) {
        if (!file.exists()) {
            // The path is shown in the message so the user can find the file and open it from the
            // file manager.
            errorTips.setText(String.format(Locale.getDefault(), "发生错误\n请从文件目录打开【%s】", filePath));
            scheduleFinish();
            return;
        }
        new ImportBookTask(this, file) {

            @Override
            protected void onSuccess(Object book) throws Exception {
                onImported((Book) book);
            }

            protected void onImported(Book book) throws Exception {
                super.onSuccess(book);
                // onFinally still runs after this, so the screen finishes despite the error text.
                if (book == null) {
                    errorTips.setText("文件导入错误");
                    return;
                }
                // The bookshelf reload event is sent only when SupperApplication.isAgreed()
                // returns true.
                if (SupperApplication.isAgreed()) {
                    BookShelfFragment.sendReloadEvent();
                }
                // The land config carries a single parameter, the imported book serialized with
                // Gson.
                LandConfig landConfig = new LandConfig();
                landConfig.setLandType(100);
                landConfig.setParam1(JsonUtil.getGson().toJson(book));
                landConfig.setParamCount(1);
                MainActivity.enqueueLand(landConfig);
                Intent intent = MainActivity.createIntentForTab(OpenInActivity.this, 0);
                intent.putExtra("start_from_url", "notify");
                OpenInActivity.this.startActivity(intent);
            }

            // Finishes on success, null result or failure alike.
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                OpenInActivity.this.finish();
            }
        }.execute();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {
        importBook(new File(filePath));
    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Denial finishes without an error message.
        finish();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    private void scheduleFinish() {
        // The delay keeps errorTips on screen for four seconds before closing.
        mGlobalView.postDelayed(new Runnable() {
            @Override
            public void run() {
                OpenInActivity.this.finish();
            }
        }, 4000);
    }
}
