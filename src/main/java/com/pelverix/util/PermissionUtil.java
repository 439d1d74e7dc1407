/*
 * Asks the user for storage, notification, camera or photo access by first showing an in-app
 * explanation dialog. Only its confirm button calls the system prompt, or for notifications opens
 * the push settings screen. When the needed permissions are already held, the storage, camera and
 * photo methods run the given Runnable at once and show nothing. Storage and photo requests share
 * request code 996 and camera uses 997, so the activity tells results apart by code. Only the
 * storage and push dialogs pass their dismissal to a PermissionCallback.
 */
package com.pelverix.util;

import android.Manifest;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.GridLayoutManager;

import com.core.sdk.core.PermissionCallback;
import com.core.sdk.core.PermissionResultListener;
import com.pelverix.R;
import com.pelverix.fragment.PermissionDialogListener;
import com.pelverix.fragment.PermissionRequestDialog;

import app.permission.PermissionManager;
import pub.devrel.easypermissions.EasyPermissions;
import pub.devrel.easypermissions.PermissionRequest;

public class PermissionUtil {


    /**
     * 请求数据相关权限
     *
     * @param manager
     * @param runnable
     */
    public static void requestStoragePermission(final FragmentActivity manager, final Runnable runnable, PermissionCallback callback) {
        // Read and write storage must both be held for the Runnable to run right away.
        String[] neededPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(manager, neededPermission)) {
            // The Runnable runs only on this already-granted path. A grant later given through the
            // system prompt does not run it from this method.
            runnable.run();
        } else {
            // The dismiss listener forwards to callback through PermissionResultListener with the
            // value 2, where the push dialog uses 1.
            PermissionRequestDialog.show2(manager.getSupportFragmentManager()).setIconRes(R.drawable.icon_permission_request_storage).setTitle("打开存储权限").setItems(PermissionRequestDialog.storageTips).setListener(new PermissionDialogListener(){
                @Override
                public void onConfirm(DialogFragment fragment) {
                    // The dialog is closed before the system prompt appears; the null check allows
                    // the listener to be invoked without a fragment.
                    if(fragment != null){
                        fragment.dismiss();
                    }
                    // Uses the same code 996 as requestPhotoPermission.
                    EasyPermissions.requestPermissions(
                            new PermissionRequest.Builder(manager, 996, neededPermission)
                                    .build());
                }

                @Override
                public void onCancel(DialogFragment fragment) {
                    if(fragment != null){
                        fragment.dismiss();
                    }
                }
            }).setDismissListener(new PermissionResultListener(2, callback, null))
            .showDialog();
        }
    }

    /**
     * 请求推送权限
     *
     * @param manager
     * @param callback
     */
    public static void requestPushPermission(final FragmentActivity manager, PermissionCallback callback) {
        // Lays the notification tip items out in a two-column grid.
        GridLayoutManager lm = new GridLayoutManager(manager, 2);
        PermissionRequestDialog.show2(manager.getSupportFragmentManager()).setIconRes(R.drawable.icon_permission_request_push).setTitle("打开推送权限").setDesc("打开推送，您可以第一时间了解到：").setLayoutManager(lm).setItems(PermissionRequestDialog.notificationTips).setListener(new PermissionDialogListener(){
            @Override
            public void onConfirm(DialogFragment fragment) {
                if(fragment != null){
                    fragment.dismiss();
                }
                // No runtime permission is requested here. Confirming only opens the push settings
                // screen via BookGroup.
                BookGroup.openPushSettings(manager);
            }

            @Override
            public void onCancel(DialogFragment fragment) {
                if(fragment != null){
                    fragment.dismiss();
                }
            }
        }).setDismissListener(new PermissionResultListener(1, callback, null))
        .showDialog();
    }

    public static void requestCameraPermission(final FragmentActivity manager, Runnable runnable){
        String [] neededPermission = new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // This check goes through PermissionManager rather than EasyPermissions and needs the
        // camera permission plus both storage permissions.
        if (PermissionManager.getInstance().hasPermissions(manager, neededPermission)) {
            runnable.run();
        }else{
            PermissionRequestDialog.show2(manager.getSupportFragmentManager()).setIconRes(R.drawable.icon_permission_request_camera).setTitle("打开相机权限").setItems(PermissionRequestDialog.cameraPermissionTips).setListener(new PermissionDialogListener(){
                @Override
                public void onConfirm(DialogFragment fragment) {
                    if(fragment != null){
                        fragment.dismiss();
                    }
                    // Uses the overload that takes a rationale string, with code 997. Unlike the
                    // storage and push dialogs, no dismiss listener is attached.
                    EasyPermissions.requestPermissions(
                            manager,
                            "请允许授权相机使用能力",
                            997,
                            neededPermission);
                }

                @Override
                public void onCancel(DialogFragment fragment) {
                    if(fragment != null){
                        fragment.dismiss();
                    }
                }
            }).showDialog();
        }
    }

    public static void requestPhotoPermission(final FragmentActivity manager, Runnable runnable){
        String[] neededPermission = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Same permission set and code 996 as the storage request, but the dialog has no callback.
        if(EasyPermissions.hasPermissions(manager, neededPermission)){
            runnable.run();
        }else{
            PermissionRequestDialog.show2(manager.getSupportFragmentManager()).setIconRes(R.drawable.icon_permission_request_photo).setTitle("打开相册权限").setItems(PermissionRequestDialog.albumPermissionTips).setListener(new PermissionDialogListener(){
                @Override
                public void onConfirm(DialogFragment fragment) {
                    if(fragment != null){
                        fragment.dismiss();
                    }
                    EasyPermissions.requestPermissions(
                            new PermissionRequest.Builder(manager, 996, neededPermission)
                                    .build());
                }

                @Override
                public void onCancel(DialogFragment fragment) {
                    if(fragment != null){
                        fragment.dismiss();
                    }
                }
            }).showDialog();
        }
    }
}
