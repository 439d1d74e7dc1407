/*
 * Hosts web pages in a WebView screen: it builds the starting URL from intent extras, adds user
 * and device query parameters (optionally after a login check), and loads it. Every later
 * navigation passes in turn through a list of URL handlers, a payment interceptor, payment and
 * messaging app-scheme launchers and a generic intent launcher before the WebView may load it
 * itself. Pages that open new windows get child WebViews pushed onto popupWebViews (at most five).
 * Back, share, login and payment callbacks act on the top of that stack, falling back to the main
 * webView. H5JsBridge.mType records which native action a page waits for; onResume and
 * executeEvent answer it through H5JsBridge.onJsCallback, and onResume then resets it. Camera,
 * gallery, file-chooser and image-save flows use startActivityForResult and permission callbacks,
 * whose request codes lead each result back to the matching JavaScript callback or action.
 */
package com.pelverix.activity;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.FileUtil2;
import commonutil.HttpClient;
import commonutil.IntentUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.account.AccountAuthenticatedTask;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.ApkUrlHandler;
import com.pelverix.common.DownloadBookUrlHandler;
import com.pelverix.common.ExitUrlHandler;
import com.pelverix.common.H5JsBridge;
import com.pelverix.common.LoginUrlHandler;
import com.pelverix.common.OpenBookUrlHandler;
import com.pelverix.common.PartnerBookUrlHandler;
import com.pelverix.common.RechargeUrlHandler;
import com.pelverix.common.SearchBookUrlHandler;
import com.pelverix.common.SeriesBookUrlHandler;
import com.pelverix.common.ShareUrlHandler;
import com.pelverix.common.UrlHandler;
import com.pelverix.common.VipUrlHandler;
import com.pelverix.common.WechatUrlHandler;
import com.pelverix.model.AppConfig3;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.ImageBase64Task;
import com.pelverix.util.CustomClickableSpan;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageCropper;
import com.pelverix.util.AppPreferences;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.pelverix.widget.RecordTouchWebView;
import com.umeng.socialize.UMShareAPI;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import dialog.DialogUtils;
import app.download.CoverLoadTask;
import network.NetworkStateEvent;
import app.jsbridge.AlertChromeClient;
import app.stats.TimedCode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * 内置WebView展示Html文件
 */

public class WebViewActivity extends SupperActivity implements View.OnClickListener,DownloadListener,EasyPermissions.PermissionCallbacks {
    /**
     * Static, so it is shared by every instance of this screen. It is compared case-insensitively
     * with "false": the "uncloseable" hostsdk flag sets it, which makes back, the close icon and
     * the back key do nothing. Each onCreate sets it back to "true".
     */
    public static String closeable = "true";
    /**
     * When non-empty, showShareDialog uses this in place of the page title as the share content
     * text. It is static and is not reset here, so a value set once stays for later instances.
     */
    public static String overrideTitle="";
    /**
     * Despite the name, this code guards the storage-permission request made before saving a
     * long-pressed image. onPermissionsGranted maps it back to saveLongClickImage.
     */
    protected static int cameraRequestCode = 998;
    /**
     * Request code for the storage permission asked by openImagePicker; once granted,
     * onPermissionsGranted calls openImagePicker again.
     */
    protected static int storageRequestCode = 997;
    /**
     * The main page view. Its getTouchX and getTouchY supply the position for the long-press save
     * popup.
     */
    @InjectView(R.id.act_webview_wv)
    protected RecordTouchWebView webView;
    @InjectView(R.id.act_webview_wv_pro)
    ProgressBar progressBar;
    @InjectView(R.id.act_webview_divider)
    View dividerView;
    /**
     * Close icon on the left of the action bar. It starts invisible and is shown once a navigation
     * is intercepted or a page finishes while popups exist.
     */
    protected View leftActionView;
    /**
     * Stays null unless a subclass calls addRightItem, so every use of it checks for null first.
     */
    protected View rightActionView;
    public TextView titleView;
    /**回退页面*/
    private String backActivityClassName;
    /** 当前打开的链接，保存了 push 包含的参数在里面 */
    protected String currentUrl = null;
    /** 检查登录 */
    protected boolean checkLogin = false;
    /**
     * url_handlers
     */
    List<UrlHandler> urlHandlers = null;
    /**holder params*/
    LinkedHashMap<String, String> urlParams = null;
    /**
     * Read from the IS_USER_AGREE_MENT extra; when true, onDestroy skips opening the back activity
     * or the main screen.
     */
    private boolean agreementMode = false;
    /** 加载失败的链接，重试时使用 */
    private volatile String errorUrl = null;
    /**
     * Created anew for each share dialog, and released in onDestroy if one was ever made.
     */
    private ShareHelper shareHelper = null;

    /**
     * @param check_login
     *            在跳转时，是否需要检查用户是否登录，本方法不会对当前登录状态进行确认，是指跳转时先检查用，如果没有登录转发到登录页面。
     */
    public static Intent createIntent(Context context, String title, String url, boolean check_login){
    	return WebViewActivity.createIntent(context, title, url, check_login, null);
    }

    /**
     * @param check_login
     *            在跳转时，是否需要检查用户是否登录，本方法不会对当前登录状态进行确认，是指跳转时先检查用，如果没有登录转发到登录页面。
     * @param prefix
     *            url 加入前缀
     */
    public static Intent createIntent(Context context, String title, String url, boolean check_login, String prefix) {
        // Chooses the target class: HigherWebViewActivity only when the stored config exists, its
        // getA6() returns 1 and the device is at JELLY_BEAN_MR1 or newer; otherwise this class.
        // The extras set below are read back in onCreate.
        Intent intent;
        AppConfig3 config3 = AppPreferences.getUmengConfig();
        if(config3!=null&&config3.getA6() == 1){
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                intent =new Intent(context, WebViewActivity.class);
            }else{
                intent =new Intent(context, HigherWebViewActivity.class);
            }
        }else{
            intent =new Intent(context, WebViewActivity.class);
        }
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        intent.putExtra("check_login", check_login);
        // A null prefix is not stored; onCreate treats a missing and an empty prefix alike and
        // falls back to the "http" check.
        if(prefix != null) {
        	intent.putExtra("prefix", prefix);
        }
        return intent;
    }

    /**
     * Adds a share icon as a right-hand action bar item. It is not called here; a subclass can
     * call it from customizeActionBar. The view is kept in rightActionView so that
     * onActionBarClick can recognise the click by identity.
     */
    protected void addRightItem(ActionBarConfig config){
        rightActionView = createShareIcon();
        ActionBarConfig.ActionBarItem rightItem=new ActionBarConfig.ActionBarItem(rightActionView);
        rightItem.setClickable(true);
        config.getItems().add(rightItem);
    }


    @Override
    protected ActionBarConfig onActionBarCreate() {
        //隐藏掉actionbar的左上角按钮
        String title=getIntent().getStringExtra("title");
        // Both extras are read here, not in onCreate, and onDestroy depends on their values.
        backActivityClassName=getIntent().getStringExtra("BACK_ACT_CLASS_NAME");
        agreementMode =getIntent().getBooleanExtra("IS_USER_AGREE_MENT",false);
        ActionBarConfig config=new ActionBarConfig(title);
        // The close icon starts invisible so that the first page shows no close button until the
        // user navigates or a popup window opens.
        leftActionView=createCloseIcon();
        leftActionView.setVisibility(View.INVISIBLE);
        ActionBarConfig.ActionBarItem leftItem=new ActionBarConfig.ActionBarItem(leftActionView);
        leftItem.setClickable(true);
        leftItem.setLeft(true);
        ArrayList<ActionBarConfig.ActionBarItem> items=new ArrayList<>();
        items.add(leftItem);
        config.setItems(items);
        // The hook runs after the close item is in place, so a subclass can append items such as
        // the share icon.
        customizeActionBar(config);
        return config;
    }

    /**
     * Builds a square 40dp close button with a quarter of its width as padding on each side; if
     * dip2px returns 80 px, the padding is 20 px and the drawable fills the central 40 px.
     */
    private ImageView createCloseIcon(){
        ImageView image=new ImageView(this);
        int itemWidth= DensityUtil.dip2px(this,40);
        int p= (int) (((float) itemWidth)/4f);
        itemWidth++;
        itemWidth--;
        ViewGroup.LayoutParams layoutParams=new ViewGroup.LayoutParams(itemWidth,itemWidth);
        image.setPadding(p, p, p, p);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setImageResource(R.drawable.icon_close_web);
        image.setLayoutParams(layoutParams);
        image.setColorFilter(getResources().getColor(R.color.skin_action_bar_icon_col));
        image.setTag("skin:skin_action_bar_icon_col:tint");

        // A ripple background is used on Lollipop and newer; older versions get a selector
        // drawable.
        if( DroidUtil.isAtLeastLollipop()){
            setBackClickRipple(image);
        }else{
            image.setBackgroundResource(R.drawable.sl_back_bg);
        }
        return image;
    }

    @Override
    public void onActionBarClick(View v) {
        // Views are matched by identity against the two stored action views, so an item not built
        // by this class triggers neither branch.
        if(v == leftActionView){
            closeIfCloseable();
        }
        if(v == rightActionView){
            shareCurrentPage();
        }
    }

    @Override
    protected void onGoBack() {
        // The action bar back button uses the same closeable check and popup-aware back logic as
        // the hardware back key.
        goBackIfCloseable();
    }

    @Override
    protected void onRetryClick() {
        // Retries only when a load error recorded a non-blank URL. The error view is removed and
        // errorUrl cleared, so a second tap does nothing until the next error.
        if(errorUrl!=null&&errorUrl.trim().length()>0){
            webView.loadUrl(errorUrl);
            removeErrorView();
            errorUrl=null;
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_webview;
    }

    @InjectView(R.id.fg_book_wv_child_err_layout)
    ViewGroup errorLayout;
    @InjectView(R.id.act_webview_full_screen_back)
    ImageView fullScreenBackView;

    private Bundle savedInstanceState;

    @Override
    protected void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        // The restore bundle is kept in a field.
        savedInstanceState = arg0;
        MyAppWidgetProviderNew.handleIntent(getIntent());
        fullScreenBackView.setOnClickListener(this);
        titleView=getActionBarMenu().getTitleView();
        errorUrl=null;
        // Resets the shared flag so a new screen can close even if an earlier page marked it
        // uncloseable.
        closeable = "true";
        // 长按事件监听
        webView.setOnLongClickListener(longClickListener);

        //设置混合模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On Lollipop and newer, HTTP subresources may load inside HTTPS pages.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Third-party cookies are accepted for the main view only; popups created in
            // onCreateWindow do not get this call.
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //file 协议页面不允许跨域访问
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // On JELLY_BEAN and newer both file-URL access setters exist and are called directly.
            webView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            webView.getSettings().setAllowFileAccessFromFileURLs(false);
        } else {
            try {
                // Before JELLY_BEAN the setter is not public, so it is looked up by reflection; if
                // it is absent the exception is caught and logged, and loading continues.
                Method m = webView.getSettings().getClass().getMethod("setAllowUniversalAccessFromFileURLs", new Class[] { boolean.class });
                if (m != null) {
                    m.setAccessible(true);
                    m.invoke(webView.getSettings(), false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A caller may pass "cacheMode" in the intent; otherwise defaultCacheMode() is used.
        // onCreateWindow reads the same extra for popups.
        int cacheMode = getIntent().getIntExtra("cacheMode", defaultCacheMode());
        webView.getSettings().setCacheMode(cacheMode);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDomStorageEnabled(true);
        // Media may autoplay without a tap on JELLY_BEAN_MR1 and newer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        // true marks this as the main view's client; popups get a client built with false.
        webView.setWebViewClient(new CustomWebViewClient(true));
        webView.setDownloadListener(this);
        webView.getSettings().setSupportMultipleWindows(true);
        // Kept in a field because popups reuse the same client and handleFileChooserResult reads
        // its pending file callbacks.
        chromeClient = new CustomChromeClient("android_hostsdk", H5JsBridge.class, this);
        webView.setWebChromeClient(chromeClient);

        this.checkLogin = this.getIntent().getBooleanExtra("check_login", false);

        currentUrl = this.getIntent().getStringExtra("url");
        // With a blank "url" extra nothing is loaded, urlHandlers stays null and no hostsdk flags
        // apply.
        if (currentUrl!=null&&currentUrl.trim().length()!=0) {
            String suf=getResources().getString(R.string.about_h5_suffix);
            // Appends the app's H5 suffix from resources before the prefix step, so the suffix
            // ends up in the URL that gets prefixed.
            if(StringUtil.isNotEmpty(currentUrl)&&StringUtil.isNotEmpty(suf)){
                currentUrl= CustomClickableSpan.appendAppParams(currentUrl,suf);
            }
                String prefix = this.getIntent().getStringExtra("prefix");
                if(StringUtil.isNotEmpty(prefix)) {
                    String findPrefix = currentUrl.length() > prefix.length() ? currentUrl.substring(0, prefix.length()) : "";
                    if(!findPrefix.equalsIgnoreCase(prefix)) {
                        currentUrl = prefix + currentUrl;
                    } 
                } else if(!currentUrl.startsWith("http")) {

                    currentUrl = "http://" + currentUrl;
                }
                // With check_login set, the page loads only after CheckLoginTask succeeds at HIGH
                // level, using the user ID it returns.
                if (checkLogin) {
                    new CheckLoginTask(this) {

                        @Override
                        protected void onSuccess(Object obj) throws Exception {
                            onLoginResult((String) obj);
                        }

                        protected void onLoginResult(String userId) throws Exception {
                            loadWithUserParams(userId);
                        }

                        @Override
                        public AccountAuthenticatedTask.LoginCheckLevel getCheckLoginLevel() {
                            return AccountAuthenticatedTask.LoginCheckLevel.HIGH;
                        }

                        @Override
                        protected DialogUtils.DialogCloseListener getOnDialogCloseListener() {
                            // Dismissing the login dialog finishes this screen, so the page never
                            // loads without a login.
                            return new DialogUtils.DialogCloseListener() {

                                @Override
                                public void onDismiss(Context context, Bundle bundle) {
                                    WebViewActivity.this.finish();
                                }
                            };
                        }

                    }.execute();
                } else {
                    // No check: loadWithUserParams falls back to the stored user, if any.
                    loadWithUserParams(null);
                }

            // When getPageFromUrl gives a TimedCode, it is handed to H5JsBridge.setSF.
            TimedCode timedCode = getPageFromUrl();
            if (timedCode != null) {
                H5JsBridge.setSF(timedCode);
            }
        }
    }

	/**
	 * Builds the final URL and loads it, then applies hostsdk flags and builds the handler chain.
	 * An empty user ID falls back to the stored UserInfo2; if there is none, "uid" is put with a
	 * null value. urlParams is kept in a field because every UrlHandler receives it later.
	 */
	private void loadWithUserParams(String loginedUserId) {
		if (StringUtil.isEmpty(loginedUserId)) {
			UserInfo2 userInfo = AppPreferences.getUserInfo();
			if (userInfo!=null){
				loginedUserId = userInfo.getUserID();
			}
		}
        // LinkedHashMap keeps insertion order, so parameters are appended in the order put below.
        urlParams = new LinkedHashMap<String, String>();
        urlParams.put("uid", loginedUserId);
        urlParams.put("idfa", SettingService.getDeviceID());
        urlParams.put("deviceType", "Android");
        urlParams.put("cid", SupperApplication.getChannelName());
        urlParams.put("appId", getPackageName());
        urlParams.put("ver", SettingService.getVersionCode() + "");
        // The time is bucketed to ten minutes: 1,200,000 ms gives 1200000 / 600000 = 2, so "t"
        // changes once every ten minutes.
        urlParams.put("t", (Long.valueOf(System.currentTimeMillis() / (1000 * 60 * 10))) + "");
        Uri uri = Uri.parse(currentUrl);
        // Keys the URL already carries with a non-empty value are collected first and removed
        // afterwards, which avoids changing the map while iterating its keys. For a URL with
        // "?uid=42", "uid" is dropped and 42 is kept.
        List<String> exists = new ArrayList<String>();
        for (String key : urlParams.keySet()) {
            if (StringUtil.isNotEmpty(uri.getQueryParameter(key))) {
                exists.add(key);
            }
        }
        if (exists.size() > 0) {
            for (String key : exists)
                urlParams.remove(key);
        }
        // currentUrl now holds the appended parameters; getBehaviorExtras reports this full URL.
        currentUrl = HttpClient.appendParams(currentUrl, urlParams);

        Logger.d(WebViewActivity.class.getSimpleName(), "loadUril=" + currentUrl);
        webView.loadUrl(currentUrl);

        // hostsdk flags are read from the final URL, which still holds any "hostsdk" value from
        // the original.
        applyHostSdkParam(currentUrl);
        // Order matters: shouldOverrideUrlLoading asks each handler in this order and stops at the
        // first that returns true. The list is rebuilt on every call.
        urlHandlers = new ArrayList<UrlHandler>();
        urlHandlers.add(new ShareUrlHandler());
        urlHandlers.add(new WechatUrlHandler());
        urlHandlers.add(new ApkUrlHandler());
        urlHandlers.add(new LoginUrlHandler());
        urlHandlers.add(new ExitUrlHandler());
        urlHandlers.add(new DownloadBookUrlHandler());
        urlHandlers.add(new OpenBookUrlHandler());
        urlHandlers.add(new SeriesBookUrlHandler());
        urlHandlers.add(new PartnerBookUrlHandler());
        urlHandlers.add(new SearchBookUrlHandler());
        urlHandlers.add(new RechargeUrlHandler());
        urlHandlers.add(new VipUrlHandler());
	}

    /**
     * Reads the "hostsdk" query value and applies each comma-separated option; for
     * "fullscreen,uncloseable" both flags are applied. An empty or missing value does nothing.
     */
    private void applyHostSdkParam(String url) {
        Uri parseUri = Uri.parse(url);
        String query = parseUri.getQueryParameter("hostsdk");
        if (StringUtil.isEmpty(query))
            return;
        if (!query.contains(",")) {
            applyUrlFlags(query);
        } else {
            String[] options = query.split(",");
            for (String option : options)
                applyUrlFlags(option);
        }
    }
    /**
     * The divider view may be absent from the layout, so it is checked for null before being
     * colored.
     */
    public void setDividerColor(int col){
        if(dividerView!=null){
            dividerView.setBackgroundColor(col);
        }
    }
    /**
     * Options are trimmed and matched case-insensitively, so " FullScreen" works; unknown options
     * are ignored. "fullscreen" hides the action bar and shows the floating back view instead;
     * handOnPageFinished hides that view again on each finished page.
     */
    protected void applyUrlFlags(String option) {
        option = option.trim();
        if (option.equalsIgnoreCase("fullscreen")) {
            getActionBarMenu().getViewGroup().setVisibility(View.GONE);
            fullScreenBackView.setVisibility(View.VISIBLE);
        } else if (option.equalsIgnoreCase(("uncloseable"))) {
            closeable = "false";
        } else if (option.equalsIgnoreCase("unshareable")) {
            if(rightActionView!=null){
                rightActionView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        // Downloads are not handled in the app; the URL is passed to an external browser intent.
        startActivity(IntentUtil.createBrowserIntent(url));
    }

    /**
     * Clears the popup stack and finishes the screen; nothing happens while the page is marked
     * uncloseable.
     */
    protected void closeIfCloseable() {
        if (closeable.equalsIgnoreCase("false")) {
            // 不关闭
            return;
        }
            popupWebViews.clear();
            finish();
    }

    /**
     * Hides a visible progress bar before going back, so it does not stay on screen after the load
     * it tracked is left.
     */
    protected void goBackIfCloseable() {
        if (closeable.equalsIgnoreCase("false")) {
            // 不关闭
            return;
        }
        if(progressBar.getVisibility()== View.VISIBLE){
            progressBar.setVisibility(View.GONE);
        }
            goBackInWebView();

    }

    protected void shareCurrentPage() {
       // Sharing is refused while the error view is attached, so only a loaded page is shared.
       if(!isErrorViewDetached()){//不支持错误页面分享
           return;
       }
        showShareDialog();
    }

    /**
     * Shares the top popup's URL and title, or the main view's when no popup is open. The share
     * text uses overrideTitle when it is set, and the page title otherwise; the share title is
     * always the page title.
     */
    private void showShareDialog(){
        WebView targetWebView = null;
        String newTitle="";
        String newUrl="";
        String onceTitle="";
        if (popupWebViews.size() > 0) {// 尝试与每个dialog做交互.
            targetWebView = popupWebViews.get(popupWebViews.size() - 1);
            newUrl=targetWebView.getUrl();
            newTitle=targetWebView.getTitle();
            if(!StringUtil.isEmpty(overrideTitle)){
                onceTitle=overrideTitle;
            }else {
                onceTitle=newTitle;
            }
        }else{
            newUrl=webView.getUrl();
            newTitle=webView.getTitle();
            if(!StringUtil.isEmpty(overrideTitle)){
                onceTitle=overrideTitle;
            }else {
                onceTitle=newTitle;
            }
        }
        // The app icon serves as the share thumbnail.
        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon_shuxiang);
        shareHelper = new ShareHelper(WebViewActivity.this);
        shareHelper.setShareTitle(newTitle);
        shareHelper.setShareContentWithBitmap(onceTitle,newUrl, bitmap);
        shareHelper.showShareDialog();
    }

    /**
     * With popups open, back first walks the top popup's history. When it has none, the popup is
     * removed from the main view, taken off the stack and destroyed, and the title is restored
     * once the stack is empty. Without popups, the main view goes back, or the screen finishes
     * when it has no history.
     */
    private void goBackInWebView(){
        if (this.popupWebViews.size() > 0) {// 尝试与每个dialog做交互.
            WebView tempWebView = this.popupWebViews.get(this.popupWebViews.size() - 1);
            if (tempWebView == null) {
                // A null entry at the top of the stack only shows a toast and leaves the stack
                // unchanged.
                ToastUtil.show(this, "tempWebView is null");
                return;
            }
            if (tempWebView.canGoBack()) {
                tempWebView.goBack();
            } else {
                webView.removeView(tempWebView);
                this.popupWebViews.remove(this.popupWebViews.size() - 1);
                tempWebView.destroy();
                if (this.popupWebViews.size() == 0) {
                    titleView.setText(initialTitle);
                }
            }
        } else {// 默认处理
            if(webView.canGoBack()){
                webView.goBack();
            }else{
                finish();
            }

        }
    }
    /**
     * 用户获取截图回调
     */
    private void runCaptureCallback() {
    	// Runs after each finished page: when the intent asks for "captureScreen" and carries an
    	// image path, the image is Base64-encoded and passed to the page's captureScreenCallback.
    	// It is repeated on every page finish.
    	String to = getIntent().getStringExtra("to");
    	if (StringUtil.isEmpty(to)) return;
    	if (to.equalsIgnoreCase("captureScreen")) {
    		String imagePathString = getIntent().getStringExtra("imagePath");
    		if (StringUtil.isEmpty(imagePathString)) return;
    		callJsCallback(imagePathString, "captureScreenCallback");
        }
    }

    /**
     * Opens a non-http URL as an intent: URI. The BROWSABLE category is added and the component
     * and selector are cleared, so the target is resolved from the intent's action, data and
     * category rather than named in the URL. Parse or launch failures are only logged.
     */
    private void openIntentUrl(String url) {
        Intent intent;
        try {
            intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The share icon may not exist, so it is checked for null.
     */
    private void setShareEnabled(boolean enabled) {
        if(rightActionView!=null){
            rightActionView.setEnabled(enabled);
        }
    }

    /**
     * Stack of child windows opened by pages, newest last. onCreateWindow caps it at five, and
     * back, share and JS callbacks use the last entry.
     */
    protected volatile List<WebView> popupWebViews = new ArrayList<WebView>();
    /**
     * Title shown before the first popup opened; captured in onCreateWindow and restored when the
     * stack empties.
     */
    private String initialTitle="";

    @Override
    public void finish() {
        // Every finish, including those from the back logic and logoutIfNeeded, reports result
        // code 1 to the caller.
        setResult(1);
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed; when the page is uncloseable it therefore does nothing
        // at all.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.goBackIfCloseable();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Tells the page it is visible again, then answers any pending bridge action: a login
            // result, or the custom_category check that may close the screen.
            webView.loadUrl("javascript:window.host_sdk.onResume()");
            if (H5JsBridge.mType == H5JsBridge.PendingAction.login) {
                notifyUserChanged();
            } else if (H5JsBridge.mType == H5JsBridge.PendingAction.custom_category) {
                logoutIfNeeded();
            }
        } catch (Exception e) {
            e.printStackTrace();
            DroidUtil.reportEventWithKeyValue("web_view_act_error", "onResume error:\n" + ErrorUtils.getStackTrace(e));
        }
        // The pending action is cleared after every resume, even if answering it threw, so a later
        // resume cannot answer it twice.
        H5JsBridge.mType = H5JsBridge.PendingAction.none;
    }

    /**
     * Reports a login result to the top view: -1 with an empty value when the user ID matches the
     * one saved in onPause, or 1 with the new ID when it changed, and the new ID is remembered.
     */
    private void notifyUserChanged() {
        WebView targetWebView = null;
        if (popupWebViews.size() > 0) {// 尝试与每个dialog做交互.
            targetWebView = popupWebViews.get(popupWebViews.size() - 1);
        } else {
            targetWebView = webView;
        }
        if (targetWebView == null){
            return;
        }
        String userID = "";
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo!=null) userID = userInfo.getUserID();
        if (userID.equalsIgnoreCase(lastUserId)) {
            H5JsBridge.onJsCallback(targetWebView, -1, "");
        } else {
            lastUserId = userID;
            H5JsBridge.onJsCallback(targetWebView, 1, userID);
        }
    }

    /**
     * Finishes the screen when a user is stored and that user's rc flag is empty or "false"; with
     * no stored user it does nothing.
     */
    private void logoutIfNeeded() {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo == null) return;
        String flag = AppPreferences.getRcFlag(userInfo.getUserID());
        if (StringUtil.isEmpty(flag) || flag.equalsIgnoreCase("false")) {
            finish();
        }
    }

    /**
     * Set in onPause and compared in notifyUserChanged to tell whether a login changed the user.
     */
    private String lastUserId = "";
    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // Network events never reach the payment dispatch below; a lost connection shows a dialog.
        if (event instanceof NetworkStateEvent) {
            NetworkStateEvent networkStateEvent = (NetworkStateEvent) event;
            if (!networkStateEvent.isAvailable()) {
                postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        // Connectivity is checked again on the UI thread, so the dialog is skipped
                        // if the network came back before the task ran.
                        if (!NetworkUtil
                                .isAvailable(WebViewActivity.this)) {
                            showNetWorkDialog("提示",
                                    "网络已断开请设置网络");
                        }
                    };
                });
            }
            return;
        }
        // The target is chosen now and stored in the field, so the posted tasks below use the view
        // that was on top when the event arrived.
        currentWebView = null;
        if (popupWebViews.size() > 0) {// 尝试与每个dialog做交互.
            currentWebView = popupWebViews.get(popupWebViews.size() - 1);
        } else {
            currentWebView = webView;
        }
        if (currentWebView == null){
            return;
        }

        // Payment results are mapped by pending action. Recharge: cancel gives -1, success gives 1
        // with "order_num". VIP: success gives 1 with "pay_type", cancel gives 0. custom_category
        // gives 1. Other event codes are ignored, and mType is not reset here.
        if(H5JsBridge.mType != H5JsBridge.PendingAction.none){
            if (H5JsBridge.mType == H5JsBridge.PendingAction.recharge) {
                if (event.getWhat() == SettingService.WHAT_PAY_CANCEL) {
                    postRunOnUi(new UITask() {

                        @Override
                        public void run() {
                            H5JsBridge.onJsCallback(currentWebView, -1, "");
                        }
                    });
                } else if (event.getWhat() == SettingService.WHAT_RECHARGE_SUCCESS) {
                    // The value is passed through UITask data, so the posted task reads it with
                    // getData().
                    final String orderNum = (String) event.getExtra().get("order_num");
                    postRunOnUi(new UITask(this, orderNum) {

                        @Override
                        public void run() {
                            String orderNum = (String) getData();
                            H5JsBridge.onJsCallback(currentWebView, 1, orderNum);
                        }
                    });
                }
            } else if (H5JsBridge.mType == H5JsBridge.PendingAction.vip) {
                if (event.getWhat() == SettingService.WHAT_VIP_SUCCESS) {
                    final String payType = (String) event.getExtra().get("pay_type");
                    postRunOnUi(new UITask(this, payType) {
                        @Override
                        public void run() {
                            String payType = (String) getData();
                            H5JsBridge.onJsCallback(currentWebView, 1, payType);
                        }
                    });
                } else if (event.getWhat() == SettingService.WHAT_PAY_CANCEL) {
                    postRunOnUi(new UITask() {

                        @Override
                        public void run() {
                            H5JsBridge.onJsCallback(currentWebView, 0, "");
                        }
                    });
                }
            } else if (H5JsBridge.mType == H5JsBridge.PendingAction.custom_category) {
                if (event.getWhat() == SettingService.WHAT_CUSTOM_CATEGORY) {
                    postRunOnUi(new UITask() {
                        @Override
                        public void run() {
                            H5JsBridge.onJsCallback(currentWebView, 1, "");
                        }
                    });
                }
            }
        }
    }

    // 全局webview: 以便在 activity 回调时使用
    volatile WebView currentWebView = null;

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Tells the page it is hidden and saves the current user ID, so onResume can tell
            // whether a login switched users.
            webView.loadUrl("javascript:window.host_sdk.onPause()");
            UserInfo2 userInfo = AppPreferences.getUserInfo();
            if (userInfo != null)
                lastUserId = userInfo.getUserID();
        } catch (Exception e) {
            e.printStackTrace();
            DroidUtil.reportEventWithKeyValue("web_view_act_error", "onPause error:\n" + ErrorUtils.getStackTrace(e));
        }
    }

	/**
	 * Fallback cache mode for the main view and popups when the intent carries no "cacheMode".
	 */
	public static int defaultCacheMode() {
	    return -1;
	}
    /**
     * Fixed file on external storage; the camera writes here and the same path is Base64-encoded
     * in onActivityResult for code 1111.
     */
    private String photoPath = Environment.getExternalStorageDirectory() + "/outputUri.jpg";

    @Override
    protected void onDestroy() {
        // The widget flag is read before super.onDestroy, and decides below whether the main
        // screen is reopened.
        boolean isFromWidget = AppPreferences.isWidgetFlagFromV1();
        super.onDestroy();
        try {
            webView.loadUrl("javascript:window.host_sdk.onStop()");
            webView.removeAllViews();
            webView.destroy();
            // The main view and the last callback target are destroyed, and the target only when
            // it is a different view.
            if(currentWebView != null && currentWebView != webView) {
                currentWebView.removeAllViews();
                currentWebView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Cleared so that handOnPageFinished, which checks webView for null, stops once the screen
        // is destroyed.
        webView = null;
        if(shareHelper!=null){
            shareHelper.release2();
        }
        // Outside agreement mode, leaving goes to the class named in BACK_ACT_CLASS_NAME when
        // given. Otherwise, unless opened from the widget, the main screen is opened on tab 1 when
        // it is not alive.
        if(!agreementMode){
            if(StringUtil.isNotEmpty(backActivityClassName)){
                try {
                    startActivity( new Intent(this, Class.forName(backActivityClassName)));
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    finish();
                }
            }else if(!isFromWidget&&!MainActivity.isAlive()){
                startActivity(MainActivity.createIntentForTab(WebViewActivity.this, 1));
            }
        }
    }

    /**
     * Reads a whole asset as text. Line breaks are dropped when lines are joined, so the script
     * must still be valid on one line, and a line comment in it would swallow everything after it.
     */
    private String readAssetText(String file) throws Exception {
        InputStream is = getResources().getAssets().open(file);
        BufferedReader bf = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = bf.readLine()) != null) {
                sb.append(line);
            }
        } finally {
            try {
                bf.close();
            } catch (Exception ce) {
                ce.printStackTrace();
            }
        }
        return sb.toString();
    }

    /**
     * Runs for every finished page in the main view or a popup. It hides the floating back view,
     * shows the page title, re-enables sharing, shows the close icon when popups exist, and
     * injects the asset script into that page. Errors, such as a missing asset, are only logged.
     */
    public void handOnPageFinished(WebView tempWebView, String url, boolean isSelfWebView) {
        fullScreenBackView.setVisibility(View.GONE);
        if (webView == null) return;
        try {
            titleView.setText(tempWebView.getTitle());
            setShareEnabled(true);
            if (popupWebViews.size() > 0) {
                leftActionView.setVisibility(View.VISIBLE);
            }
            
            String js = readAssetText("load_web_view_info.js");
            tempWebView.loadUrl("javascript:" + js);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 修改头像头像对话框
    private void showAvatarPopup() {
        // Opens the full-screen avatar picker. Any open popup is dismissed first so only one is
        // shown, and a tap outside the two buttons dismisses it.
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_edit_user_icon, null);
        contentView.findViewById(R.id.popup_user_icon_photo).setOnClickListener(this);
        contentView.findViewById(R.id.popup_user_icon_local).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The popup is focusable, so it takes back presses and touches while open.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        // 设置好参数之后再show
        popupWindow.showAtLocation(contentView, Gravity.CENTER, 0, 0);
    }

    @Override
    public void onClick(View v) {
        // Routes the avatar buttons, the floating back view and the long-press save button. Each
        // popup button dismisses its popup first. If a permission is missing, the request is made
        // and the action resumes in onPermissionsGranted.
        if (v.getId() == R.id.popup_user_icon_photo) {
            dismissPopupWindow();
            if (DroidUtil.isAtLeastMarshmallow()&&!EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                EasyPermissions.requestPermissions(this, "“拍照”需要获取“相机”权限,才能发起拍照！",
                        permissionRequestCode,
                        Manifest.permission.CAMERA);
                return;
            }
            // Code 1111 marks a camera capture into photoPath.
            startActivityForResult(ImageCropper.createCaptureIntent(WebViewActivity.this, photoPath),1111);
        } else if (v.getId() == R.id.popup_user_icon_local) {
            dismissPopupWindow();
            if (DroidUtil.isAtLeastMarshmallow()&&!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                EasyPermissions.requestPermissions(this, "需要“存储权限”权限,才能打开相册！",
                        permissionRequestCode,
                        Manifest.permission.READ_EXTERNAL_STORAGE);
                return;
            }
            // Code 1112 marks a gallery pick, handled by handlePickedImage.
            startActivityForResult(IntentUtil.createPhotoPickerIntent(), 1112);
        }else if (v == fullScreenBackView) {
            this.onGoBack();
        }else if (v.getId() == R.id.id_popup_web_long_click_save_iv) {
            dismissPopupWindow();
            // Before Marshmallow, runtime permissions do not apply and the image is saved at once.
            if (DroidUtil.isAtLeastMarshmallow()) {
                if (!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    EasyPermissions.requestPermissions(this, "需要“存储权限”权限,才能保存图片！",
                            cameraRequestCode, Manifest.permission.READ_EXTERNAL_STORAGE);
                    return;
                }
            }
            saveLongClickImage();
        }
    }

    /**
     * Every result goes to the share SDK and then to the file-chooser handler before the app's own
     * codes are checked; a failure in the chooser handling is logged and does not stop the rest.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        try{
            handleFileChooserResult(requestCode,resultCode,data);
        }catch (Exception e){
            e.printStackTrace();
        }
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1112) {
                handlePickedImage(data);
            }else if (requestCode == 1111) {
                callJsCallback(photoPath, "filecodecallback");
            }else if (requestCode == 1113) {
                // Code 1113 comes from PictureSelectorActivity: 1 with "imgUrl" on success, 0 when
                // the URL is empty, and -1 on cancel. All of these go to the main view, not to a
                // popup.
                String imgUrl =data.getStringExtra("imgUrl");
                if(StringUtil.isEmpty(imgUrl)){
                    H5JsBridge.onJsCallback(webView, 0, "未知错误");
                }else{
                    H5JsBridge.onJsCallback(webView, 1, imgUrl);
                }
            }
        }else{
            if (requestCode == 1113) {
                H5JsBridge.onJsCallback(webView, -1, "取消选择");
            }
        }
    }

    /**
     * Asks for storage permission first on Marshmallow and newer; once granted,
     * onPermissionsGranted calls this method again.
     */
    public void openImagePicker() {
        if (DroidUtil.isAtLeastMarshmallow()&&!EasyPermissions.hasPermissions(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            EasyPermissions.requestPermissions(this, "需要“存储权限”权限获取相册图片！",
                    storageRequestCode,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            return;
        }
        startActivityForResult(PictureSelectorActivity.createIntent(this),1113);
    }


    /**
     * Answers the WebView's pending file chooser for request code 1. A cancelled or unresolvable
     * pick sends null, so the page's file input is not left waiting. Both callbacks are cleared
     * afterwards, so the next chooser starts fresh.
     */
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 1) {
            if( null != chromeClient.mFilePathCallback ) {
                // A null intent or a result other than OK counts as no file.
                Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                if(result !=null){
                    // A content URI is turned into a local path and sent back as a file URI; when
                    // no path is found, the page gets null.
                    String path = BitmapUtils.getLocalPathFromUri(result, getApplicationContext());
                    if(StringUtil.isNotEmpty(path)) {
                        Uri uri = Uri.fromFile(new File(path));
                        chromeClient.mFilePathCallback.onReceiveValue(uri);
                    }else{
                        chromeClient.mFilePathCallback.onReceiveValue(null);
                    }
                }else{
                    chromeClient.mFilePathCallback.onReceiveValue(null);
                }
            }
            if( null != chromeClient.mFilePathCallbacks ) {
                Uri results = intent == null || resultCode != RESULT_OK ? null : intent.getData();
                if(results !=null){
                    String path = BitmapUtils.getLocalPathFromUri(results, getApplicationContext());
                    if(StringUtil.isNotEmpty(path)) {
                        Uri uri = Uri.fromFile(new File(path));
                        chromeClient.mFilePathCallbacks.onReceiveValue(new Uri[]{uri});
                    }else {
                        chromeClient.mFilePathCallbacks.onReceiveValue(null);
                    }
                }else {
                    chromeClient.mFilePathCallbacks.onReceiveValue(null);
                }
            }
            chromeClient.mFilePathCallback =null;
            chromeClient.mFilePathCallbacks =null;
        }
    }

    /**
     * A result without a data URI shows a toast and sends nothing to the page.
     */
    private void handlePickedImage(Intent data){
        if(data.getData()==null){
            ToastUtil.show(this,"获取资源图片失败!");
            return;
        }
        callJsCallback(BitmapUtils.getLocalPathFromUri(data.getData(),this), "filecodecallback");
    }

    /**
     * Encodes the image at the given path as Base64 in a task, then calls the named page function
     * with it on the main view. An empty result shows a toast instead.
     */
    private void callJsCallback(String imagePathString, final String callJsMethodName) {
        new ImageBase64Task(this, imagePathString) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                handleEncodedImage((String) t);
            }

            protected void handleEncodedImage(String base64Img) throws Exception {
                super.onSuccess(base64Img);
                if (StringUtil.isEmpty(base64Img)) {
                    ToastUtil.show(getContext(), "未知错误");
                    return;
                }
                // For method "filecodecallback" and data "QUJD" the loaded URL is
                // "javascript:filecodecallback('QUJD')".
                String formatString = String.format("javascript:" + callJsMethodName + "('%s')", base64Img);
                webView.loadUrl(formatString);
            }
        }.execute();
    }

    /**
     * Chrome client shared by the main view and every popup. It drives the progress bar, creates
     * popup windows and opens file choosers; the bridge name and class are passed to the
     * superclass.
     */
    private class CustomChromeClient extends AlertChromeClient {

        /**
         * Request code for file choosers; handleFileChooserResult reacts only to this value.
         */
        public static final int REQUEST_FILE_PICKER = 1;

        public ValueCallback<Uri> mFilePathCallback;
        public ValueCallback<Uri[]> mFilePathCallbacks;

        Activity mContext;

        public CustomChromeClient(String bridgeName, Class<?> cls, Activity context) {
            super(bridgeName, cls);
            this.mContext = context;
        }

        /**
         * At 100 the bar is hidden; any lower value shows it with that progress.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            super.onProgressChanged(view, newProgress);
            if (newProgress == 100) {
                progressBar.setProgress(100);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        }

        /**
         * Creates a child WebView for a page's new window. Past five open popups the request is
         * refused. The new view gets the same settings, long-press listener and chrome client as
         * the main view, is added on top of the requesting view, and is pushed onto popupWebViews.
         */
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            if (popupWebViews.size() >= 5) {
                return false;
            }
            // Only the first popup saves the title, so closing every popup brings back the title
            // of the main page.
            if (StringUtil.isEmpty(initialTitle)) {
                initialTitle = titleView.getText().toString();
            }
            WebView tempWebView = new WebView(view.getContext());
            tempWebView.setOnLongClickListener(longClickListener);
            // Fills the parent at its current scroll offset, so the popup covers the visible area
            // even when the parent is scrolled.
            tempWebView.setLayoutParams(new AbsoluteLayout.LayoutParams(-1, -1, view.getScrollX(), view.getScrollY()));
            int cacheMode = getIntent().getIntExtra("cacheMode", defaultCacheMode());
            tempWebView.getSettings().setCacheMode(cacheMode);
            tempWebView.getSettings().setJavaScriptEnabled(true);
            tempWebView.getSettings().setDefaultTextEncodingName("UTF-8");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                tempWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
            }
            tempWebView.getSettings().setDomStorageEnabled(true);
            tempWebView.getSettings().setAppCachePath(getApplicationContext().getCacheDir().getAbsolutePath());
            tempWebView.getSettings().setAllowFileAccess(true);
            tempWebView.getSettings().setAppCacheEnabled(true);
            // false marks a popup client.
            tempWebView.setWebViewClient(new CustomWebViewClient(false));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
                tempWebView.getSettings().setMediaPlaybackRequiresUserGesture(false);

            tempWebView.getSettings().setSupportMultipleWindows(true);
            tempWebView.setWebChromeClient(chromeClient);
            tempWebView.setDownloadListener(new DownloadListener() {

                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                    startActivity(IntentUtil.createBrowserIntent(url));
                }
            });
            view.addView(tempWebView);
            popupWebViews.add(tempWebView);

            // resultMsg 是创建 webview 的通道，把新建的 webview 交给它并发送
            WebView.WebViewTransport tempTransport = (WebView.WebViewTransport) resultMsg.obj;
            // The new view must be set on the transport and the message sent; otherwise the page's
            // new window never loads.
            tempTransport.setWebView(tempWebView);
            resultMsg.sendToTarget();

            return true;
        }

        /**
         * Older WebView versions call openFileChooser overloads rather than onShowFileChooser.
         * Each stores the single-URI callback and opens a chooser for any type with request code
         * 1.
         */
        public void openFileChooser(ValueCallback<Uri> uploadFile)  {
            this.mFilePathCallback = uploadFile;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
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


        /**
         * Used on Lollipop and newer. It stores the array callback and returns true, meaning the
         * app will call the callback later from handleFileChooserResult.
         */
        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            mFilePathCallbacks=filePathCallback;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            mContext.startActivityForResult(Intent.createChooser(i, "File Chooser"), REQUEST_FILE_PICKER);
            return true;
        }
    }

    private CustomChromeClient chromeClient = null;

    /**
     * Decides which navigations the app handles and reports load errors and page start and finish
     * to the screen.
     */
    private class CustomWebViewClient extends WebViewClient {
        /**
         * true only for the main view's client; passed on to handOnPageFinished.
         */
        private boolean isSelfWebView = false;

        public CustomWebViewClient(boolean isSelfWebView) {
            this.isSelfWebView = isSelfWebView;
        }

        /*
         * 通知应用程序 web 视图要处理新的请求。通过返回 false 这个参数，如果是被通知的 web
         * 视图则会发出url和加载它，否则如果返回true这个参数表示的应用程序将自行处理url。如果应用程序要继续加载url返回false。
         */
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            // Both overloads go through the String version, so every API level follows one path.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url ) {
            super.shouldOverrideUrlLoading(view, url);
            // Any intercepted navigation shows the close icon.
            leftActionView.setVisibility(View.VISIBLE);
            // An empty URL is blocked.
            if(StringUtil.isEmpty(url)) return true;
            url = url.trim();
            // This scheme prefix opens the avatar picker instead of loading.
            if (url.startsWith("protocol://getfilecode#")){
                showAvatarPopup();
                return true;
            }
            boolean isOverride = false;
            // The first handler that returns true consumes the URL; later handlers and the payment
            // checks are skipped.
            for (UrlHandler urlHandler : urlHandlers) {
                isOverride = urlHandler.handUrl(view, url, WebViewActivity.this, urlParams);
                if (isOverride)
                    break;
            }
            if (isOverride) return true;
            SXPay sxPay = null;
            try {
                // A failure to get the payment helper is logged, and the payment step is skipped.
                sxPay = PayUtil.getSXPayByZFB(WebViewActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sxPay!=null){
                sxPay.setListener(new PayListener() {
                    @Override
                    public void onPaySuc(Object o) {
                        final String payUrl = o.toString();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(payUrl);
                            }
                        });
                    }

                    @Override
                    public void onPayFail(Object o) {

                    }
                });
                // If the helper takes the URL, loading stops here. A success later loads the
                // returned URL in the main view on the UI thread; failures do nothing.
                boolean b = (Boolean)sxPay.payInterceptorWithUrl(url);
                if (b){
                    return true;
                }
            }
            // Payment and messaging app schemes are launched as apps; see handleAlipayUrl.
            boolean isAliAppLaunched = handleAlipayUrl(view, url);
            if (isAliAppLaunched) return true;

            // Any other non-web scheme is treated as an intent and not loaded.
            if (!(url.startsWith("http://") || url.startsWith("https://"))) {
                openIntentUrl(url);
                return true;
            }
            // http and https URLs reach here and are loaded by the WebView.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Failed subresources such as images are ignored; only a main-frame failure shows the
            // error view.
            if (!request.isForMainFrame()) {
                return;
            }
            // On this path the view's current URL is saved for retry.
            errorUrl = view.getUrl();
            showErrorView(errorLayout, new Exception(error.toString()));
        }
        
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // The older callback saves the failing URL for retry and shows the error view for any
            // error it reports.
            errorUrl = failingUrl;
            showErrorView(errorLayout, new Exception("errorCode=" + errorCode));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // The load is cancelled, so a page with a certificate error does not load.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Sharing stays disabled while a page loads, and is re-enabled in handOnPageFinished.
            setShareEnabled(false);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
           // The capture callback runs after each finished page, in the main view or a popup.
           handOnPageFinished(view, url, isSelfWebView);
            runCaptureCallback();
        }

    }
    /**
     * 支持ali支付 *
     */
    public static boolean handleAlipayUrl(final WebView view, String url) {
        // 参数拼接好之后尝试判断手机是否装了支付宝
        if (url.startsWith("https://ds.alipay.com")) {
            // URLs on this payment host are URL-decoded and rewritten to intent form by
            // appendAlipayFlags; a failure is logged and the original URL is used.
            try {
                url = URLDecoder.decode(url);
                url = appendAlipayFlags(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Payment app schemes open with ACTION_VIEW. If no app can take them, a dialog offers an
        // install page. Returns true either way, so the WebView never loads them.
        if (url.startsWith("alipays:") || url.startsWith("alipay")){
            try {
                Intent intent = new Intent("android.intent.action.VIEW", android.net.Uri.parse(url));
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                new AlertDialog.Builder(view.getContext()).setMessage("未检测到支付宝客户端，请安装后重试。")
                        .setPositiveButton("立即安装", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Uri alipayUrl = Uri.parse("https://d.alipay.com");
                        view.getContext().startActivity(new Intent("android.intent.action.VIEW", alipayUrl));
                    }
                }).setNegativeButton("取消", null).show();
            }
            return true;
        } else if (url.contains("intent://platformapi/startapp") && url.contains("scheme=alipays")) {
            try {
                Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                intent.addCategory("android.intent.category.BROWSABLE");
                intent.setComponent(null);
                intent.setSelector(null);
                view.getContext().startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else if(url.startsWith("weixin://wap/pay?")){
            try{
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
            }catch (ActivityNotFoundException ex){
                ToastUtil.show(view.getContext(), "请安装微信最新版！");
            }
            return true;
        }else if(url.startsWith("mqqapi://forward")){
            try{
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                view.getContext().startActivity(intent);
            }catch (ActivityNotFoundException ex){
                ToastUtil.show(view.getContext(), "请安装QQ最新版！");
            }
            return true;
        }
        // false lets the caller keep checking the URL.
        return false;
    }

    private static String appendAlipayFlags(String url) {
        if (!StringUtil.isNotEmpty(url))
            return url;
        if (url.contains("://platformapi/startapp?"))
            url = url.replace("://platformapi/startapp?", "&");
        if (url.contains("https://ds.alipay.com/?"))
            url = url.replace("https://ds.alipay.com/?",
                    "intent://platformapi/startapp?");
        // The fragment is appended even when neither replacement matched.
        url += "#Intent;scheme=alipays;package=com.eg.android.AlipayGphone;end";
        return url;

    }

    /**
     * Reports the final loaded URL, with the appended parameters, as the behavior extra "url".
     */
    @Override
    public Map<String, Object> getBehaviorExtras() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", currentUrl);
        return map;
    }

    /**
     * Empty hook, called last in onActionBarCreate, so subclasses can add or change action bar
     * items.
     */
    protected void customizeActionBar(ActionBarConfig config) {
    }

    /**
     * Shared by the main view and popups. Only a long press on an image with a non-empty URL is
     * consumed: the URL is saved and the save popup is shown. Other long presses return false.
     */
    private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            WebView.HitTestResult result = ((WebView)v).getHitTestResult();
            if(result==null){
                return false;
            }
            if(result.getType() == WebView.HitTestResult.IMAGE_TYPE){
                longClickImageUrl=result.getExtra();
                if(StringUtil.isNotEmpty(longClickImageUrl)) {
                    showLongClickPopup(v);
                    return true;
                }
            }
            return false;
        }
    };
    private String longClickImageUrl;


    /**
     * Any existing popup is dismissed first, so only one is open. The popup is placed at the last
     * touch point recorded by the main view.
     */
    private void showLongClickPopup(View v){
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_web_long_click_layout, null);
        contentView.findViewById(R.id.id_popup_web_long_click_save_iv).setOnClickListener(this);
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        contentView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        // 设置好参数之后再show
        popupWindow.showAtLocation(v,Gravity.NO_GRAVITY , webView.getTouchX(), webView.getTouchY());

    }

    /**
     * Saves the long-pressed image into the public Downloads folder, creating it when missing. The
     * file name is the MD5 of the URL plus the extension of the last path segment, so saving the
     * same URL twice writes the same file.
     */
    private void saveLongClickImage(){
        String path = Environment.getExternalStorageDirectory()+"/"+Environment.DIRECTORY_DOWNLOADS;
        if(!FileUtil2.fileExist(path)){
            FileUtil2.mkDir(path);
        }
        String lastSegment = Uri.parse(longClickImageUrl).getLastPathSegment();
        // For ".../img/cat.png" the suffix is ".png"; a last segment without a dot, or no segment
        // at all, gives no suffix.
        String suffix = (lastSegment != null && lastSegment.lastIndexOf(".") >= 0) ? lastSegment.substring(lastSegment.lastIndexOf(".")) : "";
        String saveName=Md5Util.toMd5(longClickImageUrl)+suffix;
        final String savePath=path+"/"+saveName;
        // A progress dialog is shown before the download and closed in onFinally whether it
        // succeeds or fails; a null bitmap reports failure.
        new CoverLoadTask(this,longClickImageUrl,savePath){
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("请稍后...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }

            @Override
            protected void onSuccess(Bitmap bitmap) throws Exception {
                super.onSuccess(bitmap);
                if(null==bitmap){
                    ToastUtil.show(WebViewActivity.this,"下载失败，请稍后再试!");
                }else{
                    ToastUtil.show(WebViewActivity.this,"图片已保存至【"+savePath+"】",Toast.LENGTH_LONG);
                }
            }
        }.execute();
    }

    /**
     * Forwards the result to EasyPermissions, which calls onPermissionsGranted or
     * onPermissionsDenied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Resumes the action that asked for permission. Camera is checked first and starts a capture.
     * For storage, the request code chooses: saving the long-pressed image, reopening the picker,
     * or otherwise the gallery pick with code 1112.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        if( perms==null||perms.size()==0){
            return;
        }
        if(perms.contains(Manifest.permission.CAMERA)){
            startActivityForResult(ImageCropper.createCaptureIntent(WebViewActivity.this, photoPath),1111);
        }else if (perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (requestCode==cameraRequestCode) {
                saveLongClickImage();
            }else if (requestCode==storageRequestCode) {
                openImagePicker();
            }else {
                startActivityForResult(IntentUtil.createPhotoPickerIntent(), 1112);
            }
        }
    }

    /**
     * Sends the user to the app's settings to grant the denied camera or storage permission.
     */
    private void showPermissionDeniedDialog() {
        new AppSettingsDialog.Builder(this).build().show();
    }

    /**
     * When a camera or storage permission is denied, the user is offered the app settings screen;
     * other permissions are ignored.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if(perms==null||perms.size()==0){
            return;
        }
        if(perms.contains(Manifest.permission.CAMERA)||perms.contains(Manifest.permission.READ_EXTERNAL_STORAGE)){
            showPermissionDeniedDialog();
        }
    }
}
