package com.pelverix.common;

import com.pelverix.activity.ShareHelper;
import com.umeng.socialize.bean.SHARE_MEDIA;

/**
 * Result of a share started through a ShareHelper: the platform shared to, or a failure.
 */
public interface ShareListener {

    void onSuccess(SHARE_MEDIA platform, ShareHelper helper);

    void onFailed(ShareHelper helper);
}
