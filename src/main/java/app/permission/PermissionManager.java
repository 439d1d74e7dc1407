package app.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * 管理手机Permission授权情况
 */
public final class PermissionManager {
    private static final String logTag = PermissionManager.class.getSimpleName();
    private static PermissionManager instance = null;

    /**
     * Permissions already sent in a system request. Requests skip them so the same permission is
     * not asked for twice; notifyPermissionsChange clears them when their results arrive.
     */
    private final Set<String> pendingPermissions = new HashSet<>(1);
    /**
     * Every constant in Manifest.permission. A permission outside this set counts as granted in
     * hasPermission and is reported NOT_FOUND to callbacks.
     */
    private final Set<String> systemPermissions = new HashSet<>(1);
    /**
     * Weak references, so a callback held nowhere else can be collected. removeCallback also drops
     * cleared entries.
     */
    private final List<WeakReference<PermissionCallback>> callbacks = new ArrayList<>(1);


    //region >>> Lifecycle.

    private PermissionManager() {
        loadSystemPermissions();
    }

    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private synchronized void loadSystemPermissions() {
        Field[] fields = Manifest.permission.class.getFields();

        for (Field f : fields) {
            String permission = null;
            try {
                // The constants are static, so the receiver argument is ignored. A field that cannot
                // be read, such as an instance field, adds null to the set.
                permission = (String) f.get("");
            } catch (IllegalAccessException | IllegalArgumentException e) {
                Log.e(logTag, "Could not access field", e);
            }
            systemPermissions.add(permission);
        }
    }

    //endregion Lifecycle.

    //region >>> Callbacks.

    private synchronized void addCallback(String[] permissions, PermissionCallback callback) {
        if (callback == null) {
            return;
        }

        // The callback's pending set is filled before any result is reported, so onAllGranted can
        // only fire once every listed permission has resolved.
        callback.addPending(permissions);
        callbacks.add(new WeakReference<PermissionCallback>(callback));
    }

    private synchronized void removeCallback(PermissionCallback callback) {
        Iterator<WeakReference<PermissionCallback>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            WeakReference<PermissionCallback> current = iterator.next();
            if (current.get() == callback || current.get() == null) {
                iterator.remove();
            }
        }
    }

    //endregion Callbacks.

    //region >>> Public methods.

    /**
     * Check if a specific permission is granted.
     *
     * @param context    A context the check is evaluated in.
     * @param permission The permission to be checked.
     * @return <code>true</code> if the permission is granted or is not a known system permission.
     */
    public synchronized boolean hasPermission(Context context, String permission) {
        // A null context gives false. A permission outside the system set gives true without a
        // check.
        return context != null
                && (ActivityCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
                || !systemPermissions.contains(permission));
    }

    /**
     * Check if a set of permissions is granted.
     *
     * @param context     A context the check is evaluated in.
     * @param permissions the permissions to be checked.
     * @return <code>true</code> if all permissions are granted.
     */
    public synchronized boolean hasPermissions(Context context, String[] permissions) {
        if (context == null) {
            return false;
        }

        boolean hasPermissions = true;

        for (String permission : permissions) {
            // &= checks every permission without stopping early. An empty array gives true.
            hasPermissions &= hasPermission(context, permission);
        }

        return hasPermissions;
    }

    /**
     * Request a set of runtime permissions.
     *
     * @param activity    The activity the permissions are requested from.
     * @param permissions The runtime permissions to be requested.
     * @param callback    the callback for the permission states.
     */
    public synchronized void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        // With no activity the callback is never registered and receives nothing.
        if (activity == null) {
            return;
        }

        //加入到 PermissionCallback 中
        addCallback(permissions, callback);

        // Below API 23 there is no runtime request, so current states are reported at once.
        if (Build.VERSION.SDK_INT < 23) { //版本比较低，直接报告当前授权状态.
            reportPermissionStates(activity, permissions, callback);
        } else { //发起授权申请.
            List<String> ungrantedPermissions = filterUngrantedPermissions(activity, permissions, callback);
            // Everything was resolved in the filter (granted or not found), and those results were
            // already delivered.
            if (ungrantedPermissions.isEmpty()) {
                removeCallback(callback);
            } else {
                String[] requestRange = new String[ungrantedPermissions.size()];
                ungrantedPermissions.toArray(requestRange);

                pendingPermissions.addAll(ungrantedPermissions);

                // Results arrive asynchronously in the activity's onRequestPermissionsResult, with
                // request code 1, which hands them to notifyPermissionsChange.
                ActivityCompat.requestPermissions(activity, requestRange, 1);
            }
        }
    }

    /**
     * Delivers the results of a system request to the waiting callbacks, dropping each callback
     * once it is resolved, and clears the permissions from the pending set.
     *
     * @param permissions The requested permissions, as given to onRequestPermissionsResult.
     * @param results     Their grant results, in the same order.
     */
    public synchronized void notifyPermissionsChange(String[] permissions, int[] results) {
        int size = Math.min(permissions.length, results.length);
        Iterator<WeakReference<PermissionCallback>> iterator = callbacks.iterator();
        while (iterator.hasNext()) {
            PermissionCallback callback = iterator.next().get();
            for (int n = 0; n < size; n++) {
                if (callback == null || callback.onPermissionResult(permissions[n], results[n] == PackageManager.PERMISSION_GRANTED
                        ? PermissionState.GRANTED : PermissionState.DENIED)) {
                    iterator.remove();
                    break;
                }
            }
        }
        for (int n = 0; n < size; n++) {
            pendingPermissions.remove(permissions[n]);
        }
    }

    /**
     * 查看授权情况
     */
    private void reportPermissionStates(Activity activity, String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            if (callback != null) {
                if (!systemPermissions.contains(permission)) {
                    callback.onPermissionResult(permission, PermissionState.NOT_FOUND);
                } else if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                    callback.onPermissionResult(permission, PermissionState.DENIED);
                } else {
                    callback.onPermissionResult(permission, PermissionState.GRANTED);
                }
            }
        }
    }

    /**
     * Reports GRANTED and NOT_FOUND now, and returns only ungranted permissions not already
     * pending. An ungranted permission pending from an earlier request gets no result here and
     * stays in the callback's pending set.
     */
    private List<String> filterUngrantedPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        List<String> ungranted = new ArrayList<>(permissions.length);

        for (String permission : permissions) {
            if (!systemPermissions.contains(permission)) {
                if (callback != null) {
                    callback.onPermissionResult(permission, PermissionState.NOT_FOUND);
                }
            } else if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (!pendingPermissions.contains(permission)) {
                    ungranted.add(permission);
                }
            } else {
                //证明已经授权了.
                if (callback != null) {
                    callback.onPermissionResult(permission, PermissionState.GRANTED);
                }
            }
        }

        return ungranted;
    }

    // endregion Public methods



}
