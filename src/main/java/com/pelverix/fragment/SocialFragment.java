/*
 * Loads a configurable web page in a tab fragment and links it to native actions. onViewCreated
 * builds the page URL from the read config plus user, device and channel query parameters, then
 * loads it. A custom WebViewClient routes links and main-frame errors, and HostChromeClient shows
 * progress and opens file pickers. Native results go back to the page through
 * H5JsBridge.onJsCallback, chosen by the shared static H5JsBridge.mType pending action, which is
 * reset to none once answered. Lifecycle methods call window.host_sdk hooks in the page, and
 * activity results are split between file chooser callbacks and the photo upload flow.
 */
package com.pelverix.fragment;

import commonutil.ErrorUtils;
import commonutil.BitmapUtils;
import commonutil.IntentUtil;
import commonutil.NetworkUtil;
import commonutil.HttpClient;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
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
import android.widget.TextView;

import app.api.ConfigManager;

import app.jsbridge.AlertChromeClient;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.MainActivity;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.common.H5JsBridge;
import com.pelverix.model.ReadConfig;
import com.pelverix.model.UserInfo;
import com.pelverix.service.SettingService;
import com.pelverix.task.ImageBase64Task;
import com.pelverix.util.ImageCropper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.SkinColors;
import com.pelverix.util.DroidUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import roboguice.inject.InjectView;

import network.NetworkStateEvent;

public class SocialFragment extends SuperFragment implements View.OnClickListener{

    @InjectView(R.id.fg_social_wv)
    WebView webView;

	@InjectView(R.id.fg_social__pro)
	ProgressBar progressBar;

	@InjectView(R.id.fg_social_layout)
    ViewGroup container;

    @InjectView(R.id.main_tab_bar_rlayout)
    View titleBar;

    @InjectView(R.id.main_tab_bar_layout_title)
    TextView titleView;

    /**
     * User id seen at the last onViewCreated or onPause; handleLoginResult compares the current
     * user against it to tell a finished login from a cancelled one.
     */
    private String userId = "";

    /**
     * Page URL recorded on a main-frame load error; stays null until an error happens, so onRetry
     * does nothing before then.
     */
    private String failedUrl=null;

	/**
	 * Kept in a field because onActivityResult must hand picked files to the pending callbacks it
	 * stores.
	 */
	private HostChromeClient chromeClient =null;

	/**
	 * Camera output location on external storage; onClick passes it to the capture intent and
	 * onActivityResult reads the same path back for request 1111.
	 */
	private String photoPath = Environment.getExternalStorageDirectory() + "/outputUri.jpg";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ReadConfig configBean=ConfigManager.getReadConfig();

        // With no config, or an open type other than 1, the method returns before the WebView is
        // configured or anything is loaded, so the view stays blank.
        if(null == configBean){
            return;
        }

        if(configBean.getOpenType()!=1){
            return;
        }

        titleBar.setBackgroundColor(SkinColors.getActionBarBackground());
        // The title bar is coloured and then hidden, so the page fills the area above the bottom
        // padding.
        titleBar.setVisibility(View.GONE);

        int bottomHeight=MainActivity.getTabWidgetHeight();

        // Bottom padding equal to the tab bar height keeps the page from sitting under the tabs.
        container.setPadding(0,0,0,bottomHeight);

        configureWebView(webView);

        titleView.setText(configBean.getItemText());

        UserInfo userInfo= AppPreferences.getUserInfo();

        if(userInfo!=null){
            userId  = userInfo.getUserID();
        }

        String url=configBean.getPageUrl();

        // A LinkedHashMap keeps the parameters in insertion order when they are appended to the
        // URL.
        HashMap<String,String> params=new LinkedHashMap<>();

        params.put("uid",userId);
        params.put("idfa",SettingService.getDeviceID());
        params.put("deviceType","Android");
        params.put("cid",SupperApplication.getChannelName());
        params.put("appId",getActivity().getPackageName());
        params.put("ver",""+SettingService.getVersionCode());
        // Whole ten-minute intervals since the epoch, so the value changes only every ten minutes;
        // for example 1,200,000 ms gives 2.
        params.put("t",""+System.currentTimeMillis()/(10*60*1000));
        params.put("notBack","1");

        Uri uri= Uri.parse(url);

        List<String> needRemoveKeys=new ArrayList<>();

        // Any parameter the config URL already carries with a non-empty value is dropped, so the
        // URL's own value wins; for example "page?cid=x" keeps cid=x and does not get a second
        // cid.
        for(String k:params.keySet()){
            String v=uri.getQueryParameter(k);
            if(StringUtil.isNotEmpty(v)){
                needRemoveKeys.add(k);
            }
        }

        // Removal is done after the loop, because removing from params while iterating its keySet
        // would throw ConcurrentModificationException.
        if(needRemoveKeys.size()>0){
            for(String k:needRemoveKeys){
                params.remove(k);
            }
        }

        url= HttpClient.appendParams(url,params);

        // 加载数据
        webView.loadUrl(url);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView(WebView webView){
        //设置加载模式
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Compatibility mode lets a secure page load some insecure content, such as images,
            // while blocking the rest.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE); //注意安卓5.0以上的权限
        }

        webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

        // A failure to enable JavaScript is only printed; the page still loads, just without
        // scripts.
        try{
            //支持js 
            webView.getSettings().setJavaScriptEnabled(true);
        }catch(Exception e){
            e.printStackTrace();
        }

        //添加音频不需要手势
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setDomStorageEnabled(true);// 设置适应Html5的一些方法
        // Application cache files go under the app's private cache directory.
        webView.getSettings().setAppCachePath(getActivity().getCacheDir().getAbsolutePath());//设置缓存路径
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);

        webView.setWebViewClient(new SocialWebViewClient());

		chromeClient = new HostChromeClient("android_hostsdk",H5JsBridge.class,getActivity());
        webView.setWebChromeClient(chromeClient);
    }
    
    /**
     * Routes every navigation itself and reports main-frame load errors through the base
     * fragment's error view.
     */
    private class SocialWebViewClient extends WebViewClient {
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            super.shouldOverrideUrlLoading(view, request);
            // Newer WebViews call this overload; it delegates to the string version so both paths
            // share the same routing.
            return this.shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            super.shouldOverrideUrlLoading(view, url);
            // Any navigation first clears a shown error view, because a new load replaces the
            // failed page.
            removeErrorView();
            if (url == null || url.trim().length() == 0) {
                // Blank URLs are consumed with no action.
                return true;
            }
            //这里打开资源连接
            url = url.trim();

            // This prefix is a page request for a photo; it opens the photo source popup and the
            // result comes back later through filecodecallback.
            if(url.startsWith("protocol://getfilecode#")){
                showUserIconPopup();
                return  true;
            }

            // Web links load in this same view; the method still returns true so WebView does not
            // load the URL a second time.
            if (url.startsWith("http://") || url.startsWith("https://")) {
                //一样是打开url, 但不要再走一次shouldOverrideUrlLoading了
                view.loadUrl(url);
            } else {
                // Any other scheme is handed to the system as a browsable VIEW intent; if no app
                // handles it, the exception is printed and the page stays where it is.
                try {
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // Subresource failures such as images are ignored; only a failed main document
            // replaces the page with the error view.
            if (!request.isForMainFrame()) {
                return;
            }
            failedUrl=view.getUrl();
            showErrorView(container,new Exception(error.toString()));
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            super.onReceivedSslError(view, handler, error);
            // Cancelling aborts the load on any SSL error, so the page is never shown over a
            // failing certificate.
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


    @Override
    protected void onRetry() {
        super.onRetry();
        // Reloads the URL recorded in onReceivedError; a null or empty value means no error has
        // happened and nothing is reloaded.
        if(StringUtil.isNotEmpty(failedUrl)) {
            webView.loadUrl(failedUrl);
        }
    }

    @Override
    public void executeEvent(AppEvent e) {
        super.executeEvent(e);

        // A network event always ends handling here; when it reports loss, the state is checked
        // again on the UI thread so the toast only shows if the network is still down.
        if(e instanceof NetworkStateEvent){
            if(!((NetworkStateEvent)e).isAvailable()) {
                this.postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        boolean isNetworkAvailable = NetworkUtil.isAvailable(getActivity());
                        if (!isNetworkAvailable) {
                            ToastUtil.show(getActivity(), "网络已断开请设置网络");
                        }
                    }
                });
            }
                return;
        }

        // Payment and category results need the view to call back into the page; without it the
        // pending action is left unchanged.
        if(this.webView == null){
            return;
        }

        // Events that arrive while no page request is pending are ignored.
        if(H5JsBridge.mType == H5JsBridge.PendingAction.none){
            return;
        }

        if(H5JsBridge.mType == H5JsBridge.PendingAction.recharge){
            // For recharge, failure answers -1 with empty data and success answers 1 with the
            // order_num extra as data.
            if(e.getWhat()==SettingService.WHAT_PAY_FAILED){

                this.postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        H5JsBridge.onJsCallback(webView, -1, "");
                    }
                });

            }else if(e.getWhat()==SettingService.WHAT_RECHARGE_SUCCESS){

                final String orderNoStr=(String)e.getExtra().get("order_num");

                // The order number is passed into UITask and read back with getData inside run.
                this.postRunOnUi(new UITask(this.getActivity(),orderNoStr) {
                    @Override
                    public void run() {
                        String data=(String)this.getData();
                        H5JsBridge.onJsCallback(webView, 1, data);
                    }
                });

            }
        }else if(H5JsBridge.mType == H5JsBridge.PendingAction.vip){

            // For vip, success answers 1 with the pay_type extra and failure answers 0, unlike
            // recharge, which answers -1.
            if(e.getWhat()==SettingService.WHAT_VIP_PAY_SUCCESS){

                final String tp=(String)e.getExtra().get("pay_type");

                this.postRunOnUi(new UITask(getActivity(),tp) {
                    @Override
                    public void run() {
                        String data=(String)this.getData();
                        H5JsBridge.onJsCallback(webView, 1, data);
                    }
                });

            }else if(e.getWhat()==SettingService.WHAT_PAY_FAILED){
                this.postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        H5JsBridge.onJsCallback(webView, 0, "");
                    }
                });
            }

        }else if(H5JsBridge.mType == H5JsBridge.PendingAction.custom_category){
            if(e.getWhat() == SettingService.WHAT_CUSTOM_CATEGORY_SAVED){
                this.postRunOnUi(new UITask() {
                    @Override
                    public void run() {
                        H5JsBridge.onJsCallback(webView, 1, "");
                    }
                });
            }
        }

        // Any non-network event that gets past the checks above resets the action, even one whose
        // what matched no branch or whose action is login.
        H5JsBridge.mType = H5JsBridge.PendingAction.none;//联网完成后，恢复None值。


    }

    @Override
    public void onResume() {
        super.onResume();

        try {
			// The page is told it is visible again; the try keeps a failing call from breaking
			// resume, and the error is reported with its stack trace.
			webView.loadUrl("javascript:window.host_sdk.onResume()");

			// A login requested by the page is settled here, when the fragment comes back into
			// view.
			if(H5JsBridge.mType == H5JsBridge.PendingAction.login){
				this.handleLoginResult();
			}
        } catch (Exception e) {
            e.printStackTrace();
            DroidUtil.reportEventWithKeyValue("web_view_act_error","onResume error:\n"+ ErrorUtils.getStackTrace(e));
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        try{
            webView.loadUrl("javascript:window.host_sdk.onPause()");
            // Refreshing userId on pause records who was logged in before any login screen opens,
            // which handleLoginResult relies on.
            UserInfo userInfo= AppPreferences.getUserInfo();

            if(userInfo!=null){
                userId  = userInfo.getUserID();
            }
        }catch (Exception e){
            e.printStackTrace();
            DroidUtil.reportEventWithKeyValue("web_view_act_error","onPause error:\n"+ErrorUtils.getStackTrace(e));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The page's onStop hook is called before the view is destroyed; after destroy the
            // WebView must not be used again.
            webView.loadUrl("javascript:window.host_sdk.onStop()");
            webView.removeAllViews();
            webView.destroy();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

	/**
	 * Settles a login the page asked for by comparing the stored user id with the one saved on the
	 * last pause.
	 */
	private void handleLoginResult(){
		if(this.webView==null){
			return;
		}

		UserInfo userInfo= AppPreferences.getUserInfo();

		// A missing user counts as the empty id, so staying logged out with an empty stored id
		// counts as a cancel.
		String uid="";

		if(userInfo!=null){
			uid=userInfo.getUserID();
		}

		// An unchanged id, compared ignoring case, means no login happened and answers -1; for
		// example stored "" and now "42" answers 1 with "42" and stores "42".
		if(uid.equalsIgnoreCase(userId)){
			//登录取消
			H5JsBridge.onJsCallback(webView, -1, "");
		}else{
			userId=uid;
			//登录成功
			H5JsBridge.onJsCallback(webView, 1, uid);
		}

		H5JsBridge.mType = H5JsBridge.PendingAction.none;
	}

	/**
	 * Shows a full-screen popup with camera and gallery choices; onClick handles the two buttons.
	 */
	private void showUserIconPopup(){
		View popupView = LayoutInflater.from(getActivity()).inflate(R.layout.popup_edit_user_icon, null);

		popupView.findViewById(R.id.popup_user_icon_photo).setOnClickListener(this);
		popupView.findViewById(R.id.popup_user_icon_local).setOnClickListener(this);

		// A popup that is already open is dismissed first, so only one is ever shown.
		if (popupWindow != null) {
			popupWindow.dismiss();
			popupWindow=null;
		}

		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);

		// A background drawable lets the focusable popup close on outside touches and the back
		// key.
		popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
		popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

		// A tap anywhere on the popup's root view, outside the two buttons, dismisses it.
		popupView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissPopupWindow();
			}
		});

		popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
	}


	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.popup_user_icon_photo) {

			dismissPopupWindow();



			// Request code 1111 marks a camera capture written to photoPath; 1112 marks a gallery
			// pick.
			Intent cameraIntent = ImageCropper.createCaptureIntent(getActivity(),photoPath);
			startActivityForResult(cameraIntent,1111);

		} else if (v.getId() == R.id.popup_user_icon_local) {

			dismissPopupWindow();

			Intent localIntent = IntentUtil.createPhotoPickerIntent();
			startActivityForResult(localIntent,1112);

		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		try {
			// File chooser results are handled before the result code check, so a pending page
			// callback also gets its value when the user cancels.
			handleFileChooserResult(requestCode,resultCode,data);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A cancelled camera or gallery request uploads nothing.
		if(resultCode != Activity.RESULT_OK){
			return;
		}

		if(requestCode == 1112){
			handleChosenImage(data);
		}else if(requestCode == 1111){
			String path = photoPath;

			this.uploadImageFile(path);

		}
	}

	/**
	 * Only REQUEST_FILE_PICKER results are handled here; each of the two stored callbacks gets the
	 * picked file as a file URI, or null when nothing was picked.
	 */
	private void handleFileChooserResult(int requestCode,int resultCode,Intent intent){
		if (requestCode == HostChromeClient.REQUEST_FILE_PICKER) {
			// openFileChooser 的单选回调
			if (chromeClient.mFilePathCallback != null) {
				Uri result = null;
				if (intent != null && resultCode == Activity.RESULT_OK) {
					result = intent.getData();
				}

				if (result != null) {
					String path = BitmapUtils.getLocalPathFromUri(result, getActivity().getApplicationContext());
					// The content URI is turned into a local path and then a file URI before it
					// reaches the page.
					result = Uri.fromFile(new File(path));
					chromeClient.mFilePathCallback.onReceiveValue(result);
				} else {
					chromeClient.mFilePathCallback.onReceiveValue(null);
				}
			}

			// onShowFileChooser 的回调
			if (chromeClient.mFilePathCallbacks != null) {
				Uri result = null;
				if (intent != null && resultCode == Activity.RESULT_OK) {
					result = intent.getData();
				}
				if (result != null) {
					String path = BitmapUtils.getLocalPathFromUri(result, getActivity().getApplicationContext());
					result = Uri.fromFile(new File(path));
					chromeClient.mFilePathCallbacks.onReceiveValue(new Uri[]{result});
				} else {
					chromeClient.mFilePathCallbacks.onReceiveValue(null);
				}
			}
			// Both callbacks are cleared after answering, so one result never reaches a later
			// chooser request.
			chromeClient.mFilePathCallback = null;
			chromeClient.mFilePathCallbacks = null;
		}
	}

	private void handleChosenImage(Intent data){
		// A gallery result without a data URI shows an error toast and uploads nothing.
		if (data.getData() == null) {
			ToastUtil.show(getActivity(),"获取资源图片失败!");
			return;
		}
		String path = BitmapUtils.getLocalPathFromUri(data.getData(), getActivity());

		this.uploadImageFile(path);

	}

	/**
	 * Encodes the image at path in the background with ImageBase64Task and passes the resulting
	 * file code to the page's filecodecallback function.
	 */
	private void uploadImageFile(String path){
		ImageBase64Task task = new ImageBase64Task(getActivity(), path) {
			@Override
			protected void onSuccess(Object o) throws Exception {
				String fileCode = (String) o;
				this.onResult(fileCode);
			}

			protected void onResult(String fileCode) throws Exception{
				super.onSuccess(fileCode);
				// An empty code shows an error toast; otherwise the code is quoted into a
				// JavaScript call on the page.
				if (StringUtil.isEmpty(fileCode)) {
					ToastUtil.show(getContext(),"未知错误");
				} else {
					webView.loadUrl(String.format("javascript:filecodecallback('%s')", fileCode));
				}
			}

		};
		task.execute();
	}

	/**
	 * Extends the JS bridge chrome client to drive the progress bar and to open a system file
	 * chooser for page file inputs.
	 */
	private class HostChromeClient extends AlertChromeClient{

		/**
		 * Request code for chooser results; it differs from 1111 and 1112, so
		 * handleFileChooserResult and the photo flow never take each other's results.
		 */
		public static final int REQUEST_FILE_PICKER=1;

		public ValueCallback<Uri> mFilePathCallback;

		public ValueCallback<Uri[]> mFilePathCallbacks;

		/**
		 * Activity that starts the chooser, so results arrive through that activity's
		 * onActivityResult.
		 */
		Activity mContext;

		public HostChromeClient(String jsBridgeName, Class jsClazz , Activity context) {
			super(jsBridgeName, jsClazz);
			this.mContext=context;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			super.onProgressChanged(view, newProgress);

			// Progress 100 hides the bar; any lower value shows it with the current value.
			if(newProgress==100) {
				progressBar.setProgress(newProgress);
				progressBar.setVisibility(View.GONE);
			}else{
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setProgress(newProgress);
			}
		}

		/**
		 * The openFileChooser overloads are called by older WebViews; each stores the single-URI
		 * callback and opens a chooser for any file type, ignoring acceptType and capture.
		 */
		public void openFileChooser(ValueCallback<Uri> valueCallback) {
			mFilePathCallback = valueCallback;
			Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
			photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
			photoPicker.setType("*/*");
			mContext.startActivityForResult(Intent.createChooser(photoPicker, "File Chooser"), REQUEST_FILE_PICKER);

		}

		public void openFileChooser(ValueCallback valueCallback, String acceptType) {
			mFilePathCallback = valueCallback;
			Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
			photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
			photoPicker.setType("*/*");
			mContext.startActivityForResult(Intent.createChooser(photoPicker, "File Chooser"), REQUEST_FILE_PICKER);
		}

		@Override
		public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
			mFilePathCallback = valueCallback;
			Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
			photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
			photoPicker.setType("*/*");
			mContext.startActivityForResult(Intent.createChooser(photoPicker, "File Chooser"), REQUEST_FILE_PICKER);
		}

		@Override
		public boolean onShowFileChooser(
				WebView webView, ValueCallback<Uri[]> filePathCallback,
				WebChromeClient.FileChooserParams fileChooserParams) {
			// Returning true tells WebView the chooser was handled, so mFilePathCallbacks must be
			// answered later, as handleFileChooserResult does.
			mFilePathCallbacks=filePathCallback;
			Intent photoPicker = new Intent(Intent.ACTION_GET_CONTENT);
			photoPicker.addCategory(Intent.CATEGORY_OPENABLE);
			photoPicker.setType("*/*");
			mContext.startActivityForResult(Intent.createChooser(photoPicker, "File Chooser"), REQUEST_FILE_PICKER);
			return true;
		}
	}

    @Override
    protected int getContentView() {
        return R.layout.fg_social;
    }
}
