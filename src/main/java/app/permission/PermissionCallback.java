package app.permission;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Handles the result of a permission request.
 */
public abstract class PermissionCallback {
    private static final String logTag = PermissionCallback.class.getSimpleName();


    /**
     * Permissions still awaiting a result, filled by addPending.
     */
    private final Set<String> pendingSet = new HashSet<>(1);
    /**
     * Every user callback is posted to the main thread, whatever thread reports the result.
     */
    private Looper mainLooper = Looper.getMainLooper();

    //region >>> Lifecycle.


    /**
     * 处理权限申请成功
     */
    public abstract void onAllGranted();


    /**
     * 处理权限申请失败
     */
    public abstract void onPermissionDenied(String permission);

    /**
     * 权限未找到
     */
    public synchronized boolean onPermissionNotFound(String permission) {
        // Returning true treats an unknown permission like a grant. An override returning false
        // turns it into onPermissionDenied.
        Log.d(logTag, "Permission not found: " + permission);
        return true;
    }

    //endregion Lifecycle.

    //region >>> Internal callbacks.

    /**
     * Called by the permission manager to resolve a pending permission result.
     *
     * @param permission The permission of the result.
     * @param state      indicates if the permission is granted or not.
     * @return <code>true</code> if a callback has been posted.
     */
    protected final synchronized boolean onPermissionResult(final String permission, PermissionState state) {
        // Removed first, so the emptiness checks below already count this result.
        pendingSet.remove(permission);

        // A grant posts onAllGranted only when nothing is left pending. A denial posts at once,
        // without waiting for the others.
        if (state == PermissionState.GRANTED) {
            if (pendingSet.isEmpty()) {
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllGranted();
                    }
                });
                return true;
            }
        } else if (state == PermissionState.DENIED) {
            new Handler(mainLooper).post(new Runnable() {
                @Override
                public void run() {
                    onPermissionDenied(permission);
                }
            });
            return true;
        } else if (state == PermissionState.NOT_FOUND) {
            if (!onPermissionNotFound(permission)) {
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onPermissionDenied(permission);
                    }
                });
                return true;
            } else if (pendingSet.isEmpty()) {
                new Handler(mainLooper).post(new Runnable() {
                    @Override
                    public void run() {
                        onAllGranted();
                    }
                });
                return true;
            }
        }
        // Nothing was posted: a grant while other permissions are still pending, or a not-found
        // result with others still pending.
        return false;
    }

    /**
     * 加入待授权的项.
     */
    protected final synchronized void addPending(String[] permissions) {
        // A set, so duplicate permissions collapse into one pending entry.
        Collections.addAll(pendingSet, permissions);
    }

    //endregion Internal callbacks.
}
