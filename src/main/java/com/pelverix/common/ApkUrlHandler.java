/*
 * Claims any link whose URL path contains .apk, case-insensitively, and passes it to
 * MainActivity.downloadApk. Links that fail to parse or lack .apk return false so another handler
 * can try them.
 */
package com.pelverix.common;

import commonutil.StringUtil;

import android.app.Activity;
import android.webkit.WebView;

import com.pelverix.activity.MainActivity;
import com.pelverix.util.old.FileNameUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

public class ApkUrlHandler
  implements UrlHandler
{
  public boolean handUrl(WebView view, String urlToParse, Activity act, Map<String,String> params)
  {
    URL parsedUrl = null;
    try
    {
      parsedUrl = new URL(urlToParse);
    } catch (MalformedURLException e) {
      e.printStackTrace();
    }
    if (parsedUrl == null) {
      return false;
    }
    // Only the path is tested, so a query such as ?f=a.apk does not match, while the file name
    // below is built from the whole URL, query included.
    String path = StringUtil.toLowerCase(parsedUrl.getPath());
    if (!path.contains(".apk")) {
      return false;
    }
    MainActivity.downloadApk(urlToParse, FileNameUtil.toLowerMd5(urlToParse) + ".apk");
    return true;
  }
}
