// Stand-in for the ad SDK's (com.yq.adt) handle of one ad slot. The SDK is a service that is not
// rebuilt; its runnables (impl.NoFillRunnable) never hold an ad.
package com.yq.adt;

import android.os.Bundle;
import android.view.View;

public interface ADRunnable {

    void load();

    void reload();

    /** Shows the ad, in view with the native entity nar where the ad is rendered by the app. */
    void show(View view, NativeAdResponse nar);

    void resume(Object obj);

    /** Drops the loaded ads and the views shown for them. */
    void removeAll();

    void destroy();

    void setCallback(ADCallback callback);

    void setExtra(Bundle extra);

    Adv_Type getAdvType();

    /** A loaded native ad, or null when there is none. */
    NativeAdResponse getAdvertEntity(String tag, Object obj);

    /** The view that shows nar inside parent, or null when there is none. */
    View getAdvertEntityView(View parent, NativeAdResponse nar);

    /** The number of loaded ads. */
    int getDataSize();
}
