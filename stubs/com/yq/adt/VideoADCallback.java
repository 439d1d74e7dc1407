// Stand-in for the ad SDK's (com.yq.adt) callback of reward and full-screen videos. The SDK is a
// service that is not rebuilt: no video ever plays, so none of these is called by the stand-in.
package com.yq.adt;

import com.yq.adt.impl.PresentModel;

public interface VideoADCallback extends ADCallback {

    void onVideoStartPlay(PresentModel pm);

    void onVideoPlayComplete(PresentModel pm);

    void onRewardVerify(boolean rewardVerify, PresentModel pm);

    /** A video is asked for before one has loaded; loading starts now. */
    void onPreLoad();
}
