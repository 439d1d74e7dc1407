// Stand-in for EasyPermissions (pub.devrel.easypermissions), written for the support library: a dialog
// that sends the user to this app's system settings to grant a permission denied for good.
package pub.devrel.easypermissions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.Fragment;

public class AppSettingsDialog {

    private final Context context;

    private AppSettingsDialog(Context context) {
        this.context = context;
    }

    public void show() {
        // Shows this fixed message with no title, unlike the library's builder, where the caller
        // can set both.
        new AlertDialog.Builder(context)
                .setMessage("此功能需要的权限已被拒绝，请在应用设置中打开。")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.getPackageName(), null));
                        // Starts settings without asking for a result, so no onActivityResult
                        // reaches the host, unlike the library, which returns to it afterwards.
                        context.startActivity(intent);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static class Builder {
        private final Context context;

        public Builder(Fragment fragment) {
            this.context = fragment.getActivity();
        }

        public Builder(Activity activity) {
            this.context = activity;
        }

        public AppSettingsDialog build() {
            return new AppSettingsDialog(context);
        }
    }
}
