/*
 * Builds ready-made intents for opening a url in a viewer, for the wireless settings screen and
 * for picking an image; callers start them.
 */
package commonutil;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public class IntentUtil {

    public static Intent createBrowserIntent(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    public static Intent createNetworkSettingIntent() {
        // Without NEW_TASK, a context that is not an activity could not start this screen.
        return new Intent(Settings.ACTION_WIRELESS_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    public static Intent createPhotoPickerIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }
}
