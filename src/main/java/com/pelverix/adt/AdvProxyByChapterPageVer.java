/*
 * Behaves exactly like the chapter-page proxy it extends; only a constructor is given, and it
 * passes the style through unchanged.
 */
package com.pelverix.adt;

import android.app.Activity;

import analytics.PageName;

/**
 * 竖屏章节插屏广告代理
 */
public class AdvProxyByChapterPageVer extends AdvProxyByChapterPageV2 {

    public AdvProxyByChapterPageVer(Activity activity, String adName, PageName pageName, int acceptAdStyle) {
        super(activity, adName, pageName, acceptAdStyle);
    }
}
