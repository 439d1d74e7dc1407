/*
 * Shows a web page inside a tab of the main screen. The page URL is built from the fragment
 * arguments plus user and device query parameters, and the WebView is set up with JavaScript and a
 * bridge object. loadData3 then loads the page lazily. An inner WebViewClient decides navigation
 * and handles load and SSL errors; an inner chrome client drives the progress bar and opens file
 * pickers, and onActivityResult completes those pickers. App events in executeEvent are matched
 * against the static H5JsBridge.mType pending action, answered to the page through
 * H5JsBridge.onJsCallback, and the action is then reset to none.
 */
package com.pelverix.fragment;

import commonutil.ErrorUtils;
import commonutil.BitmapUtils;
import commonutil.IntentUtil;
import commonutil.NetworkUtil;
import commonutil.HttpClient;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import analytics.StatRecord;

import app.jsbridge.AlertChromeClient;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.H5JsBridge;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.ImageBase64Task;
import com.pelverix.util.ImageCropper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import network.NetworkStateEvent;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.inject.InjectView;

/**
 * App内浏览器界面
 */
public class WebViewFragment extends LazyFragment implements View.OnClickListener {


    private static final String TAG = WebViewFragment.class.getSimpleName();

    @InjectView(R.id.fg_social_wv)
    WebView webView;

    @InjectView(R.id.fg_social__pro)
    ProgressBar progressBar;

    @InjectView(R.id.fg_social_layout)
    ViewGroup socialLayout;

    @InjectView(R.id.fg_book_wv_child_err_layout)
    ViewGroup errorLayout;

    /**
     * Last known user ID. It starts empty, so a logged-out user sends an empty uid.
     * notifyLoginChanged compares against it to detect a login change.
     */
    private String userId = "";

    private final List<StatRecord> statRecords = new ArrayList<>();

    @Override
    protected void initView() {

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The bottom padding equals the main activity's tab bar height, so the end of the page is
        // not drawn under the tabs.
        int tabHeight = MainActivity.getTabWidgetHeight();
        socialLayout.setPadding(0, 0, 0, tabHeight);
        // The WebView is set up here, before loadData3 loads any URL into it.
        configureWebView(webView);
    }

    @Override
    protected void loadData3() {
        // The user ID is refreshed just before loading, so the uid parameter reflects the current
        // login.
        UserInfo2 ui = AppPreferences.getUserInfo();
        if (ui != null) {
            userId = ui.getUserID();
        }
        // The base address comes from the "_url_" argument, so getArguments() must be non-null
        // here.
        String url = getArguments().getString("_url_");

        // A LinkedHashMap keeps the parameters in the order they are put when handed to
        // appendParams.
        Map<String, String> params = new LinkedHashMap<>();
        params.put("uid", userId);
        params.put("idfa", SettingService.getDeviceID());
        params.put("deviceType", "Android");
        params.put("cid", SupperApplication.getChannelName());
        params.put("appId", getActivity().getPackageName());
        params.put("ver", "" + SettingService.getVersionCode());
        // This is the current time in 600 000 ms buckets, so it changes at most once every ten
        // minutes; for example, 1 250 000 ms gives "2".
        params.put("t", "" + System.currentTimeMillis() / (600 * 1000));
        params.put("notBack", "1");

        {
            //url里，没有，就加。
            Uri uri = Uri.parse(url);
            // Any key that already has a non-empty value in the URL is dropped, so the page's own
            // value wins. For example, a URL carrying uid=5 keeps 5 and the stored user ID is not
            // added.
            Set<String> set = params.keySet();
            // Keys are collected first and removed after the loop, because removing from the map
            // while iterating its key set would throw ConcurrentModificationException.
            List<String> removeList = new ArrayList<String>();
            for (String key : set) {
                String value = uri.getQueryParameter(key);
                if (StringUtil.isNotEmpty(value)) {
                    removeList.add(key);
                }
            }
            if (removeList.size() > 0) {
                for (String k : removeList) {
                    params.remove(k);
                }
            }
            url = HttpClient.appendParams(url, params);
        }

        webView.loadUrl(url);

    }

    /**
     * URL of the last failed main-frame load. The WebViewClient error callbacks set it, and
     * onRetry uses it once.
     */
    private String pendingUrl = null;

    private void configureWebView(WebView wv) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, HTTPS pages may load HTTP resources.
            wv.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        wv.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        try {
            // JavaScript must be enabled for the javascript: URLs this fragment sends, such as
            // window.host_sdk.onResume() and filecodecallback.
            wv.getSettings().setJavaScriptEnabled(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Lets page media start playing without a tap.
            wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        wv.getSettings().setDefaultTextEncodingName("UTF-8");
        wv.getSettings().setDomStorageEnabled(true);
        // The app cache lives in the activity's cache directory and is switched on two lines
        // below.
        wv.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setAppCacheEnabled(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true);
        }

        // Pages opened from file URLs may not read other files or origins. Below Jelly Bean the
        // setter is not in the public API, so it is called by reflection and any failure is only
        // printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
            wv.getSettings().setAllowFileAccessFromFileURLs(false);
        } else {
            try {
                Method m = wv.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", boolean.class);
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(wv.getSettings(), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        wv.setWebViewClient(new CustomWebViewClient());
        // The chrome client is also kept in the chromeClient field, so handleFilePickResult can
        // reach its pending file callbacks.
        wv.setWebChromeClient(chromeClient = new FileChooserChromeClient("android_hostsdk", H5JsBridge.class, getActivity()));
        Bundle bd = getArguments();
        if (bd != null && bd.size() > 0) {
            // If an "_s_fragment_cls_name_" argument is present, it is stored as a tag on the
            // WebView.
            String frClsName = bd.getString("_s_fragment_cls_name_");
            if (StringUtil.isNotEmpty(frClsName)) {
                wv.setTag(R.id.tag_id_by_fg_cls_name, frClsName);
            }
        }
    }

    @Override
    protected void onRetry() {
        super.onRetry();
        // The page is reloaded only if a failure was recorded. pendingUrl is then cleared, so a
        // second retry does nothing until another error occurs.
        if (StringUtil.isNotEmpty(pendingUrl)) {
            webView.loadUrl(pendingUrl);
            removeErrorView();
            this.pendingUrl = null;
        }
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // For network events, the availability is checked again when the UI task runs, so no toast
        // appears if the network came back meanwhile. The early return means network events never
        // touch the pending action.
        if (event instanceof NetworkStateEvent) {
            NetworkStateEvent networkStateEvent = (NetworkStateEvent) event;
            if (!networkStateEvent.isAvailable()) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        if (!NetworkUtil.isAvailable(getActivity())) {
                            ToastUtil.show(getActivity(), "网络已断开请设置网络");
                        }
                    }
                });
            }
            return;
        }

        if (this.webView == null) {
            return;
        }
        // Other events matter only while the page is waiting on a pending action.
        if (H5JsBridge.mType == H5JsBridge.PendingAction.none) {
            return;
        }
        if (H5JsBridge.mType == H5JsBridge.PendingAction.recharge) {
            // Recharge answers: WHAT_N reports -1 with no data, and WHAT_E reports 1 with the
            // "order_num" extra. The value is passed through UITask data to the UI thread.
            if (event.getWhat() == SettingService.WHAT_N) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        H5JsBridge.onJsCallback(webView, -1, "");
                    }
                });
            } else if (event.getWhat() == SettingService.WHAT_E) {
                Map<String, Object> dataMap = event.getExtra();
                final String orderNum = (String) dataMap.get("order_num");
                postRunOnUi(new UITask(getActivity(), orderNum) {
                    @Override
                    public void run() {
                        String orderNum = (String) getData();
                        H5JsBridge.onJsCallback(webView, 1, orderNum);
                    }
                });
            }
        } else if (H5JsBridge.mType == H5JsBridge.PendingAction.vip) {
            // VIP answers: WHAT_AA reports 1 with the "pay_type" extra (held in a variable named
            // orderNum), and WHAT_N reports 0.
            if (event.getWhat() == SettingService.WHAT_AA) {
                final Map<String, Object> dataMap = event.getExtra();
                final String payType = (String) dataMap.get("pay_type");
                postRunOnUi(new UITask(getActivity(), payType) {
                    @Override
                    public void run() {
                        String orderNum = (String) getData();
                        H5JsBridge.onJsCallback(webView, 1, orderNum);
                    }
                });
            } else if (event.getWhat() == SettingService.WHAT_N) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        H5JsBridge.onJsCallback(webView, 0, "");
                    }
                });
            }
        } else if (H5JsBridge.mType == H5JsBridge.PendingAction.custom_category) {
            //分类标签
            if (event.getWhat() == SettingService.WHAT_UPPER_X) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        H5JsBridge.onJsCallback(webView, 1, "");
                    }
                });
            }
        }
        // The same event and action pairs answered above are checked again. Only those pairs clear
        // the pending action, so for example a WHAT_E event during a vip action leaves vip pending
        // for a later event. The clear runs right away on this thread, while the callbacks run
        // later on the UI thread.
        boolean handled = (H5JsBridge.mType == H5JsBridge.PendingAction.recharge
                && (event.getWhat() == SettingService.WHAT_N || event.getWhat() == SettingService.WHAT_E))
                || (H5JsBridge.mType == H5JsBridge.PendingAction.vip
                && (event.getWhat() == SettingService.WHAT_AA || event.getWhat() == SettingService.WHAT_N))
                || (H5JsBridge.mType == H5JsBridge.PendingAction.custom_category
                && event.getWhat() == SettingService.WHAT_UPPER_X);
        if (handled) {
            H5JsBridge.mType = H5JsBridge.PendingAction.none;
        }
    }

    private class CustomWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // The request-based overload passes the URL string to the string overload, so both API
            // levels share one set of rules.
            super.shouldOverrideUrlLoading(view, request);
            String url = request.getUrl().toString();
            return shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);

            // A null or blank URL is consumed by returning true, so nothing is loaded.
            if (url == null || url.trim().length() == 0) {
                return true;
            }

            url = url.trim();

            // This custom scheme never loads; it opens the take-or-pick photo popup instead.
            if (url.startsWith("protocol://getfilecode#")) {
                showAvatarPopup();
                return true;
            }

            if ((url.startsWith("http://")) || (url.startsWith("https://"))) {
                // http and https URLs go to the base WebViewClient, which by default lets the
                // WebView load them itself.
                return super.shouldOverrideUrlLoading(view, url);
            }

            // Any other scheme is handed to the system as ACTION_VIEW. A failure, such as no app
            // handling the scheme, is only printed. Returning true keeps the WebView from trying
            // to load the scheme.
            try {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failed sub-resources such as images or scripts are ignored. Only a main-frame
            // failure records a retry URL and shows the error view.
            if (!request.isForMainFrame()) {
                return;
            }
            // The retry URL is the WebView's current URL, not the request URL.
            pendingUrl = view.getUrl();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                String errInfo = "url=" + request.getUrl().toString();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The error description and code are added to the log only from Marshmallow
                    // on.
                    errInfo = errInfo + ",err_msg=" + error.getDescription() + ",err_code=" + error.getErrorCode();
                }
                Logger.e(TAG, "onReceivedError(A)," + errInfo);
            }
            showErrorView(errorLayout, new Exception(error.toString()));
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The older callback has no main-frame flag, so every error it reports records
            // failingUrl for retry and shows the error view.
            pendingUrl = failingUrl;
            Logger.e(TAG, "onReceivedError(B),url=" + failingUrl + ",err_msg=" + description + ",err_code=" + errorCode);
            showErrorView(errorLayout, new Exception("errorCode=" + errorCode));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // Any SSL error cancels the load.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    /**
     * Tells a page waiting on login whether the user changed. The IDs are compared
     * case-insensitively: if they match, -1 is sent; otherwise userId is updated and 1 is sent
     * with the new ID. A logged-out user counts as "". The pending action is cleared in both
     * cases.
     */
    private void notifyLoginChanged() {
        UserInfo2 ui = AppPreferences.getUserInfo();
        final String newUserId = (ui != null) ? ui.getUserID() : "";
        if (newUserId.equalsIgnoreCase(userId)) {
            H5JsBridge.onJsCallback(webView, -1, "");
        } else {
            userId = newUserId;
            H5JsBridge.onJsCallback(webView, 1, newUserId);
        }
        H5JsBridge.mType = H5JsBridge.PendingAction.none;
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // The page is told about each resume. If a login action is pending, its result is
            // reported now; onPause stored the user ID that serves as the baseline. Failures are
            // caught and reported with their stack trace.
            this.webView.loadUrl("javascript:window.host_sdk.onResume()");
            if (H5JsBridge.mType == H5JsBridge.PendingAction.login) {
                notifyLoginChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DroidUtil.reportEventWithKeyValue("web_view_act_error", "onResume error:\n" + ErrorUtils.getStackTrace(e));
        }

    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            this.webView.loadUrl("javascript:window.host_sdk.onPause()");
            // The stored user ID is refreshed on pause, giving notifyLoginChanged a baseline for
            // the next resume.
            UserInfo2 ui = AppPreferences.getUserInfo();
            if (ui != null) {
                this.userId = ui.getUserID();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DroidUtil.reportEventWithKeyValue("web_view_act_error", "onPause error:\n" + ErrorUtils.getStackTrace(e));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The page is told to stop before the WebView is cleared and destroyed. After
            // destroy(), the WebView must not be used again.
            this.webView.loadUrl("javascript:window.host_sdk.onStop()");
            this.webView.removeAllViews();
            this.webView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected int getContentView() {
        return R.layout.fg_wv;
    }


    private class FileChooserChromeClient extends AlertChromeClient {
        public FileChooserChromeClient(String name, Class<?> injectedCls, Activity a) {
            super(name, injectedCls);
            this.mContext = a;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            // The bar is hidden once progress reaches 100. Any lower value shows it and updates
            // it.
            if (newProgress == 100) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        /**
         * Only one pick can be pending at a time. Each chooser call overwrites the matching
         * callback field, and handleFilePickResult answers and clears both fields.
         */
        public ValueCallback<Uri> mFilePathCallback;
        public ValueCallback<Uri[]> mFilePathCallbacks;

        Activity mContext;
        /**
         * All four chooser entry points share request code 1, and the activity launches the
         * picker.
         */
        public static final int REQUEST_FILE_PICKER = 1;

        public void openFileChooser(ValueCallback<Uri> uploadMsg) {
            this.mFilePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            // The accept type and capture hints are ignored; every chooser offers all file types.
            i.setType("*/*");
            mContext.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
        }

        public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
            this.mFilePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            mContext.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
        }

        @Override
        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
            this.mFilePathCallback = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            mContext.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            this.mFilePathCallbacks = filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            mContext.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
            return true;
        }
    }

    private FileChooserChromeClient chromeClient = null;

    /**
     * The camera always writes to this fixed file in the external storage root, so each capture
     * replaces the previous one.
     */
    private String photoOutputPath = Environment.getExternalStorageDirectory() + "/" + "outputUri.jpg";

    @Override
    public void onClick(View v) {
        // Popup buttons: the camera uses request code 1111, and the gallery uses 1112.
        // onActivityResult routes on these codes.
        if (v.getId() == R.id.popup_user_icon_photo) {
            dismissPopupWindow();
            Intent imageCaptureIntent = ImageCropper.createCaptureIntent(getActivity(), photoOutputPath);
            startActivityForResult(imageCaptureIntent, 1111);
        } else if (v.getId() == R.id.popup_user_icon_local) {
            dismissPopupWindow();
            Intent intent = IntentUtil.createPhotoPickerIntent();
            startActivityForResult(intent, 1112);
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // File-picker results are handled before the RESULT_OK check, so a cancelled pick
            // still answers the page's callback with null. Any exception is only printed.
            handleFilePickResult(requestCode, resultCode, data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        if (requestCode == 1112) {
            handlePickedImage(data);
        } else if (requestCode == 1111) {
            // The camera intent wrote its image to photoOutputPath, so that file is uploaded.
            uploadFile(photoOutputPath);
        }
    }

    /**
     * openFileChooser / onShowFileChooser 的选择结果回调
     */
    private void handleFilePickResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FileChooserChromeClient.REQUEST_FILE_PICKER) {
            if (chromeClient.mFilePathCallback != null) {
                Uri ret = null;
                // A cancelled result or missing data leaves ret null, and the callback then gets
                // null.
                if (data != null && resultCode == Activity.RESULT_OK) {
                    ret = data.getData();
                }
                if (ret != null) {
                    // A content URI is turned into a local file path and passed back as a file:
                    // URI.
                    String filePath = BitmapUtils.getLocalPathFromUri(ret, getActivity().getApplicationContext());
                    File file = new File(filePath);
                    Uri fileUri = Uri.fromFile(file);
                    chromeClient.mFilePathCallback.onReceiveValue(fileUri);
                } else {
                    chromeClient.mFilePathCallback.onReceiveValue(null);
                }
            }
            if (chromeClient.mFilePathCallbacks != null) {
                Uri ret = null;
                if (data != null && resultCode == Activity.RESULT_OK) {
                    ret = data.getData();
                }
                if (ret != null) {
                    String filePath = BitmapUtils.getLocalPathFromUri(ret, getActivity().getApplicationContext());
                    File file = new File(filePath);
                    Uri fileUri = Uri.fromFile(file);
                    chromeClient.mFilePathCallbacks.onReceiveValue(new Uri[]{fileUri});
                } else {
                    chromeClient.mFilePathCallbacks.onReceiveValue(null);
                }
            }
            // Both callbacks are cleared, so a later result with the same request code cannot
            // answer them twice.
            chromeClient.mFilePathCallback = null;
            chromeClient.mFilePathCallbacks = null;
        }
    }

    /**
     * 获取选中图片的本地路径并交给网页
     *
     * @param data 图片信息
     */
    private void handlePickedImage(Intent data) {
        // A gallery result without a data URI shows a toast and stops.
        if (data.getData() == null) {
            ToastUtil.show(getActivity(), "获取资源图片失败!");
            return;
        }
        String localPath = BitmapUtils.getLocalPathFromUri(data.getData(), getActivity());
        uploadFile(localPath);
    }

    private void uploadFile(String localPath) {
        // ImageBase64Task is given the image path. Its string result is inserted into a call to
        // the page's filecodecallback; an empty result shows a toast instead.
        new ImageBase64Task(getActivity(), localPath) {

            @Override
            protected void onSuccess(Object s) throws Exception {
                handleResult((String) s);
            }

            protected void handleResult(String s) throws Exception {
                super.onSuccess(s);
                if (StringUtil.isEmpty(s)) {
                    ToastUtil.show(getContext(), "未知错误");
                } else {
                    String js = "javascript:filecodecallback('%s')";
                    js = String.format(js, s);
                    webView.loadUrl(js);
                }
            }
        }.execute();
    }

    private void showAvatarPopup() {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.popup_edit_user_icon, null);
        v.findViewById(R.id.popup_user_icon_photo).setOnClickListener(this);
        v.findViewById(R.id.popup_user_icon_local).setOnClickListener(this);

        // An existing popup is dismissed first, so at most one photo popup is shown.
        if (this.popupWindow != null) {
            this.popupWindow.dismiss();
            this.popupWindow = null;
        }
        // The popup fills the screen and takes focus. Its root view is the touch area that
        // dismisses it.
        popupWindow = new PopupWindow(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        Drawable d = new BitmapDrawable(getResources(), (Bitmap) null);
        popupWindow.setBackgroundDrawable(d);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Tapping anywhere outside the two buttons closes the popup.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        popupWindow.showAtLocation(v, Gravity.CENTER, 0, 0);
    }

    /**
     * 报告的额外的数据
     *
     * @return 报告的额外的数据
     */
    @Override
    public Map<String, Object> getExtraParams() {
        HashMap<String, Object> map = new HashMap<>();
        map.put("channel", getChannelName());
        return map;
    }

    private String getChannelName() {
        // Returns null when the argument is absent, and getArguments() must be non-null.
        return getArguments().getString("_channel_name_");
    }

}
