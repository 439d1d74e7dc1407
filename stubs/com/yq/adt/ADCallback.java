// Stand-in for the ad SDK's (com.yq.adt) ad callback. The SDK is a service that is not rebuilt:
// the stand-in never serves an ad, so only onAdFailed is ever called, with no fill.
package com.yq.adt;

import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;

public interface ADCallback {

    void onAdPresent(PresentModel pm);

    void onAdFailed(FailModel fm);

    void onAdClick(ClickModel cm);

    void onAdDismissed(DismissModel dm);
}
