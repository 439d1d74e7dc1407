/*
 * Base activity that any screen can extend for shared window, theming, analytics, permission,
 * dialog and navigation-tagging behaviour. onCreate prepares the window and action bar, registers
 * the root view with ThemeManager and reads widget-launch extras. onResume and onPause report page
 * start and end to the analytics agents under matching names, and skin-change events repaint the
 * status bar. Static helpers build skinned confirm, input, message and image dialogs plus menu
 * icons, while lazily inflated error and empty views are attached to and detached from a caller's
 * container. Intents to the app's own classes are tagged in startActivityForResult with a source
 * address, URL params, a page-history list and a page-from code, which the receiving screen reads
 * back through getPageKey, getPageHistory and getBehaviorPath.
 */
package com.pelverix.base;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageMapper;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import app.dialog.ShieldBackDialog;
import app.stats.StatUploader;
import app.stats.TimedCode;

import dialog.ConfirmDialog;
import dialog.DialogUtils;

import network.NetworkStateEvent;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.PermissionCallback;
import com.core.sdk.core.UITask;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.pelverix.R;
import com.pelverix.activity.BindMobileActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.R1Activity;
import com.pelverix.core.ReaderStyle;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.CheckSelfValidTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.AppInitializer;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.SkinColors;
import com.pelverix.widget.MyAppWidgetProviderNew;
import com.pelverix.widget.jf.InflaterFactory;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses change the shared behaviour by overriding the protected hooks: isStatusBarPadded,
 * isPortraitLocked, isPageTrackingEnabled, getStatusBarColorOverride, getBehaviorExtras,
 * onRetryClick and the two permission callbacks. With the defaults the status bar is left
 * unpadded, the screen is locked to portrait and page tracking is on.
 */
public abstract class SupperActivity extends BaseActivity implements PermissionCallback {

    /**
     * The error view and its children are inflated once by ensureErrorView and reused on every
     * showErrorView call. They stay null until the first error is shown.
     */
    private volatile TextView errorMessageView;
    private volatile View errorView;

    private volatile View errorRetryButton;

    /**
     * Filled lazily by initInflater, so a subclass must call that before reading this field.
     */
    protected LayoutInflater inflater = null;

    /**
     * Kept so dismissPopupWindow can close it. It is set back to null after every dismiss.
     */
    protected PopupWindow popupWindow = null;

    AlertDialog writeSettingsDialog=null;

    /**
     * Inflated once by ensureEmptyView. showEmptyView refuses to attach it while it already has a
     * parent.
     */
    private View emptyView = null;

    /**
     * Static, so every subclass shares one request code. onRequestPermissionsResult skips its
     * sorting and the granted and denied callbacks for results with any other code.
     */
    protected static int permissionRequestCode = 999;
    /**
     * Holds the permissions denied in the most recent result for permissionRequestCode. It is
     * cleared at the start of each such result.
     */
    protected List<String> pendingPermissions = new ArrayList<>();
    /**
     * True while the write-settings dialog is open. It is set after that dialog is created and
     * reset by its buttons, by its dismiss listener and by onDismiss with index 1025.
     */
    protected final AtomicBoolean dialogShowing = new AtomicBoolean(false);

    /**
     * Set false in onCreate and true after super.onDestroy, so subclasses and async callbacks can
     * check it before touching views.
     */
    protected volatile boolean destroyed =false;

    /**
     * Sums the stored user's gold, narrowed with an int cast, and the coupon count. With no stored
     * user both parts stay 0, so the result is 0.
     */
    public static int getTotalGoldAndCoupon() {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        int goldNum = 0;
        int coupon = 0;
        if (userInfo != null) {
            goldNum = (int) userInfo.getAndroidGoldNum();
            coupon = userInfo.getCoupon();
        }
        return goldNum + coupon;
    }

    /**
     * 将序列化对象放入Intent，供目标Activity读取
     */
    public static void putSerializableData(Intent intent, Serializable data) {
        // A new Bundle is merged into the intent's extras, so other extras are kept and only the
        // SER_DATA entry is replaced. getSerializableData reads it back.
        Bundle bundle = new Bundle();
        bundle.putSerializable("SER_DATA", data);
        intent.putExtras(bundle);
    }


    /**
     * Returns null when the intent has no extras or an empty bundle. Because the cast is
     * unchecked, a type mismatch shows up as a ClassCastException where the caller assigns the
     * result.
     */
    protected <T> T getSerializableData() {
        Bundle extras = this.getIntent().getExtras();
        if (extras == null || extras.size() == 0) {
            return null;
        }
        return (T) extras.getSerializable("SER_DATA");
    }

    /**
     * Same null rules as getSerializableData, but for any key.
     */
    protected <T> T getSerializableExtraByKey(String key) {
        Bundle extras = this.getIntent().getExtras();
        if (extras == null || extras.size() == 0) {
            return null;
        }
        return (T) extras.getSerializable(key);
    }

    @Override
    protected View inflateActionBarView() {
        // When isStatusBarPadded is true on Lollipop or later, onCreate lets content lay out
        // behind the status bar. The bar is therefore pushed down here by the status bar height so
        // it stays below it; otherwise no padding is added.
        LinearLayout linearLayout= (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_actionbar_new, null);
        if (ActivityHelper.isAtLeastLollipop() && isStatusBarPadded()) {
            int top = getStatusBarHeight();
            linearLayout.setPadding(0, top, 0, 0);
        }
        return linearLayout;
    }

    /**
     * A screen that draws its own bar returns true. No action bar is configured by default either.
     */
    protected boolean hideActionBar() {
        return false;
    }

    /**
     * Default false. When true, both onCreate's window flags and the action bar's top padding are
     * applied, so the two always go together.
     */
    protected boolean isStatusBarPadded() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These window flags are set before super.onCreate. Translucent bars are cleared, the
        // layout extends under the status bar, and the window draws its own bar background so the
        // setStatusBarColor calls in applyStatusBarColor take effect.
        Window window = getWindow();
        if (ActivityHelper.isAtLeastLollipop() && isStatusBarPadded()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);
        // After super.onCreate, the app's init tasks run and the root view is registered for skin
        // changes; onDestroy unregisters it. In release builds only, the self-validity check then
        // starts.
        AppInitializer.getInstance().initTasks();
        ThemeManager.getInstance().register(getGlobalView());
        noopActivityHook(this);
        if (isReleaseBuild()) {
            checkSelfValid();
        }
        destroyed=false;
        // Styles the action bar returned by getActionBarMenu. applyActionBarStyle returns at once
        // when that is null.
        applyActionBarStyle(getActionBarMenu(), this);
        // Push-agent start is reported for every created screen. The status bar is then coloured,
        // and a widget launch, if any, is recorded from the launching intent.
        PushAgent.getInstance(this).onAppStart();
        applyStatusBarColor();
        handleWidgetIntent(getIntent());
    }

    public static void noopActivityHook(Activity obj) {
    }

    /**
     * Debug builds only. Shows the page history of the activity's intent as a toast in the form
     * str(n)=json; for example, history [A, B] gives str(2)=["A","B"]. Nothing is shown when the
     * intent carries no history.
     */
    public static void showBehaviorPathDebug(Activity activity) {
        if (AppConfig2.isDebugModel()) {
            Map<String, Object> behaviorPath = SupperActivity.buildBehaviorPath(activity.getIntent());
            if (behaviorPath != null && behaviorPath.size() > 0) {
                try {
                    // buildBehaviorPath stores an ArrayList under behaviorPath, which this raw
                    // cast relies on. Any failure is printed and the toast is skipped.
                    ArrayList<String> pathArr = (ArrayList) behaviorPath.get("behaviorPath");
                    String pathStr = JsonUtil.getGson().toJson(pathArr);
                    pathStr = "str(" + pathArr.size() + ")=" + pathStr;
                    ToastUtil.show(SupperApplication.getInstance(), pathStr, 1);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only results for permissionRequestCode are sorted. Each permission is matched with the
        // grantResults entry at the same index, so the two arrays are read in parallel.
        if (requestCode == permissionRequestCode) {
            pendingPermissions.clear();

            List<String> granted = new ArrayList<>();
            List<String> deny = new ArrayList<>();
            List<String> deniedAgain = new ArrayList<>();

            for(int i=0;i< permissions.length;i++){
                if(grantResults[i]==PackageManager.PERMISSION_GRANTED){
                    granted.add(permissions[i]);
                }else{
                    deny.add(permissions[i]);
                    // A denied permission for which shouldShowRequestPermissionRationale is true
                    // also goes into deniedAgain. One denied with the don't-ask-again choice
                    // returns false there and appears only in deny.
                    if(ActivityCompat.shouldShowRequestPermissionRationale(this,permissions[i])){
                        deniedAgain.add(permissions[i]);
                    }
                }
            }

            // The granted callback gets the full request array plus the granted subset and runs
            // before the denied callback; each runs only when its list is non-empty. Example:
            // CAMERA granted and STORAGE denied calls onPermissionsGranted2 with [CAMERA], then
            // onPermissionsDenied2 with [STORAGE].
            if(granted.size()>0){
                onPermissionsGranted2(permissions,granted.toArray(new String[granted.size()]));
            }

            if(deny.size()>0){
                // pendingPermissions now holds exactly the denied permissions, so a subclass can
                // ask for them again.
                pendingPermissions.addAll(deny);
                onPermissionsDenied2(permissions, deny,deniedAgain);
            }
        }
    }

    /**
     * Empty hooks for subclasses, called only from onRequestPermissionsResult.
     */
    protected void onPermissionsGranted2(String[] permissions, String[] granted) {
    }

    protected void onPermissionsDenied2(String[] permissions, List<String> deniedList, List<String> deniedAgain) {
    }

    @Override
    protected void onDestroy() {
        // Unregisters the same root view that onCreate registered and marks the screen destroyed.
        // Any screen's destruction also clears the widget-launch flag that handleWidgetIntent set.
        super.onDestroy();
        ThemeManager.getInstance().unregister(getGlobalView());
        destroyed=true;
        if (AppPreferences.isWidgetFlagFromV1()) {
            AppPreferences.setWidgetFlagFromV1(false);
        }
    }

    /**
     * Opens the system app-details page for this package with a fixed request code, so
     * onActivityResult can see when the user returns.
     */
    protected final void openAppSettings() {
        startActivityForResult(
                new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null)),
                8369);
    }

    protected void applyImmersiveStatusBar() {
        setImmersiveStatusBar(this);
    }

    protected void onRetryClick() {
    }


    /**
     * Acts only when a navigation bar is present and the API level is 19 or above. It replaces the
     * window's system UI visibility with the hide-navigation, layout-hide-navigation and sticky
     * immersive flags, so the navigation bar hides and a swipe shows it only briefly.
     */
    public static void setImmersiveStatusBar(Activity mActivity) {
        if (isTranslucentSupported(mActivity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = mActivity.getWindow();
            WindowManager.LayoutParams localLayoutParams = window.getAttributes();
            localLayoutParams.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            window.setAttributes(localLayoutParams);
        }
    }

    @Override
    public void executeEvent(AppEvent event) {
        // Only skin-change events are handled. The repaint goes through postRunOnUi as a UITask,
        // so the window and view calls run in a UI task.
        if (event.getWhat() == SettingService.WHAT_SKIN_CHANGED) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    if (ActivityHelper.isAtLeastLollipop()) {
                        // The reading screen gets fixed colours instead of the skin colour:
                        // 0xff101418 in night mode, otherwise opaque black. Every other screen
                        // recomputes its colour from the skin, and the back-button ripple is
                        // reapplied so it matches the new skin.
                        if (SupperActivity.this instanceof BookReadingActivityNew) {
                            getWindow().setStatusBarColor(ReaderStyle.isNightMode() ? 0xff101418 : 0xff000000);
                        } else {
                            applyStatusBarColor();
                        }

                        ActionBarConfig actionBarConfig = getActionBarMenu();
                        if (actionBarConfig != null) {
                            setBackClickRipple(actionBarConfig.getLeftLayout());
                        }
                    }
                }
            });
        }
    }

    /**
     * Lollipop or later only. A non-zero override wins; 0 means no override, so a subclass cannot
     * ask for a fully transparent bar this way. The night skin is first mapped to the day skin's
     * name, so night mode reuses the day skin's bar colour.
     */
    protected void applyStatusBarColor() {
        if (ActivityHelper.isAtLeastLollipop()) {
            int color = getStatusBarColorOverride();
            if (color == 0) {
                try {
                    String colorStr = ThemeManager.getInstance().getSkinName();
                    if ("night".equals(colorStr)) {
                        colorStr = ThemeManager.getInstance().getDaySkinName();
                    }
                    // The skins wb, grain and orange take their colours from ActivityHelper, the
                    // empty name takes a fixed resource colour, and any other name uses the skin's
                    // action bar background. An exception leaves the previous colour in place.
                    if ("wb".equals(colorStr)) {
                        getWindow().setStatusBarColor(ActivityHelper.getTextColorPrimary());
                    } else if ("grain".equals(colorStr)) {
                        getWindow().setStatusBarColor(ActivityHelper.getTextColorTertiary());
                    } else if ("orange".equals(colorStr)) {
                        getWindow().setStatusBarColor(ActivityHelper.getTextColorSecondary());
                    } else if ("".equals(colorStr)) {
                        getWindow().setStatusBarColor(getResources().getColor(R.color.col_529bff));
                    } else {
                        getWindow().setStatusBarColor(SkinColors.getActionBarBackground());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                getWindow().setStatusBarColor(color);
            }
        }
    }

    /**
     * A subclass returns a non-zero ARGB colour here to fix its status bar colour whatever the
     * skin.
     */
    protected int getStatusBarColorOverride() {
        return 0x00000000;
    }

    @Override
    protected void onNetworkStateChanged(NetworkStateEvent event) {
        // Loads the MAC address when the network is reported available while none is stored. Once
        // one is stored, later changes skip the load.
        if (StringUtil.isEmpty(SettingService.getMacAddress()) && event.isAvailable()) {
            SettingService.loadMacAddress();
        }
    }

    /**
     * Looks up the platform status_bar_height dimension. It returns 0 when the resource id is not
     * found, so the padding falls back to none.
     */
    protected int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId != 0) {
            result = getResources().getDimensionPixelOffset(resourceId);
        }
        return result;
    }

    public static boolean isTranslucentSupported(Context context) {
        // Needs API 14 and a navigation bar as reported by SupperApplication.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && SupperApplication.hasNavigationBar();
    }

    /**
     * OR adds FLAG_FULLSCREEN here and the AND with its complement in clearFullScreenFlag removes
     * it. Every other window flag is left untouched either way.
     */
    protected void addFullScreenFlag() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags = attrs.flags | WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }


    protected void clearFullScreenFlag() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags = attrs.flags & ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
    }

    /**
     * 是否只支持竖屏<br>
     * 默认支持 <br>
     * 如需支持， 重载此方法
     */
    protected boolean isPortraitLocked() {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHelper.notifyWaiTuiResume(SupperActivity.this);
        // Portrait is requested only when the current request differs, so a screen already locked
        // to portrait is not asked again. The analytics page start then uses the simple class
        // name, which onPause repeats for the matching page end.
        if (isPortraitLocked() && getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        MobclickAgent.onPageStart(getClass().getSimpleName());
        MobclickAgent.onResume(SupperActivity.this);
        // PageTracker resume and pause are both gated by isPageTrackingEnabled, so an override
        // should return the same value in both callbacks.
        if (isPageTrackingEnabled()) {
            PageTracker.onResume(SupperActivity.this);
        }
        AnalyticsHelper.init(this);
    }


    protected boolean isPageTrackingEnabled() {
        return true;
    }

    /**
     * Does nothing below API 23. Only permissions[0] is checked for a rationale, so the array must
     * be non-empty. If a rationale is due, a confirm dialog asks first, its OK button sends the
     * request and cancel drops it; otherwise the request goes out at once.
     * onRequestPermissionsResult sorts the results only when requestCode equals
     * permissionRequestCode.
     */
    protected void requestPermissionsWithRationale(final int requestCode,
                                                   String message,
                                                   final String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean needGoToGrant = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[0]);
            if (needGoToGrant) {
                showConfirmDialog(this, "提示", message, null, new ConfirmDialog.DialogCallback() {
                    @Override
                    public void onOK(Bundle bundle) {
                        // getActivity2 supplies the activity because this, inside the callback, is
                        // the callback object.
                        ActivityCompat.requestPermissions(getActivity2(), permissions, requestCode);
                    }

                    @Override
                    public void onCancel(Bundle bundle) {
                    }
                }, "取消", "去授权");
            } else {
                ActivityCompat.requestPermissions(this, permissions, requestCode);
            }
        }
    }

    /**
     * Returns this activity for use inside anonymous classes, where this means the inner object.
     */
    private Activity getActivity2() {
        return this;
    }

    /**
     * Compares the device's API level, not the target SDK, with M. Below M every permission counts
     * as granted; otherwise ContextCompat gives the runtime state.
     */
    protected boolean hasPermission(String permission) {
        boolean hasPermission=true;
        int targetSdkVersion = Build.VERSION.SDK_INT;
        if(targetSdkVersion>=Build.VERSION_CODES.M){
            hasPermission=ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
        }
        return hasPermission;
    }

    public void showWriteSettingsDialog(final int requestCode,final String msg){
        // The message is the caller's text followed by a fixed prompt. OK opens the system
        // write-settings screen for this package with the given request code.
        AlertDialog dialog=showConfirmDialog(this, "提示", msg+"必须要获取“允许修改系统设置”的权限才能正常使用，是否前往授权?", null, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle bundle) {
                dialogShowing.set(false);
                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivityForResult(intent, requestCode);
            }
            @Override
            public void onCancel(Bundle bundle) {
                dialogShowing.set(false);
            }
        }, "取消", "去授权");
        // showConfirmDialog returns null when the activity is finishing or destroyed, so the flag
        // is set only for a dialog that was actually shown. The dismiss listener resets it on any
        // close.
        if (dialog != null) {
            dialogShowing.set(true);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    dialogShowing.set(false);
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume: the page end uses the same simple name, the analytics agent is paused,
        // and PageTracker gets this screen's page class name and behaviour extras.
        ActivityHelper.notifyWaiTuiPause(SupperActivity.this);
        MobclickAgent.onPageEnd(getClass().getSimpleName());
        MobclickAgent.onPause(SupperActivity.this);
        if (isPageTrackingEnabled()) {
            PageTracker.onPause(SupperActivity.this, PageTracker.get_act_sr(getPageClassName(), getBehaviorExtras()));
        }
        AnalyticsHelper.onPause(this);
    }

    /**
     * Name passed to PageTracker on pause. getPageClassNameForIntent is the separate name written
     * as the source address on outgoing intents, so the two can be overridden independently.
     */
    protected String getPageClassName() {
        return this.getClass().getName();
    }

    /**
     * Creates the inflater once through getSystemService, which in this class installs
     * InflaterFactory on it.
     */
    protected void initInflater() {
        if (inflater == null) {
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
    }

    /**
     * Dismisses the window only if it is showing, then always drops the reference, so the next
     * popup must be built anew.
     */
    protected void dismissPopupWindow() {
        if (null != this.popupWindow) {
            if (this.popupWindow.isShowing()) {
                this.popupWindow.dismiss();
            }
        }
        this.popupWindow = null;
    }

    protected void showSoftInput2(EditText editText) {
        KeyBoardManager.getInstance(this).showSoftInput(editText);
    }

    protected void hideSoftInput(IBinder windowToken) {
        KeyBoardManager.getInstance(this).hideSoftInputFromWindow(windowToken);
    }

    protected final void sendBookShelfRefresh() {
        // Addresses a refresh event to the BookShelfFragment location.
        sendEvent(new AppEvent(findLocation(BookShelfFragment.class), SettingService.WHAT_BOOK_SHELF_REFRESH));
    }


    /**
     * Static counterpart of sendBookShelfRefresh with the same target and code, plus an extra map
     * holding groupId as a string (7 becomes "7"). It is sent through the application's default
     * sender, so no activity is needed.
     */
    public static	void sendBookShelfGroupEvent(int groupId){
        AppEvent event=new AppEvent(findLocation(BookShelfFragment.class), SettingService.WHAT_BOOK_SHELF_REFRESH);
        HashMap<String,String> params=new HashMap<>();
        params.put("groupId",String.valueOf(groupId));
        event.setExtra(params);
        BaseApplication.getDefaultMessageSender().sendEvent(event);
    }

    /**
     * Does nothing for a null config. When the config has no icon resource (0 or less), its icon
     * view gets the default white back arrow with 15dp side and 11dp top and bottom padding. The
     * title is set to 18dp text, so the title view and left layout must be non-null.
     */
    public static void applyActionBarStyle(ActionBarConfig actionBarConfig, Context context) {
        if (null == actionBarConfig) {
            return;
        }
        if (actionBarConfig.getIcon() <= 0) {
            ImageView iconView = actionBarConfig.getIconView();
            if (null != iconView) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(R.drawable.back_arrow_ffffff);
                int ip1 = DensityUtil.dip2px(context, 11);
                int ip2 = DensityUtil.dip2px(context, 15);
                iconView.setPadding(ip2, ip1, ip2, ip1);
            }
        }
        actionBarConfig.getTitleView().setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        // Lollipop and later use the skin's ripple, which executeEvent reapplies on a skin change.
        // Older versions get a fixed selector background.
        if (ActivityHelper.isAtLeastLollipop()) {
            setBackClickRipple(actionBarConfig.getLeftLayout());
        } else {
            actionBarConfig.getLeftLayout().setBackgroundResource(R.drawable.sl_back_bg);
        }
    }

    /**
     * 正文页actionbar icon替换
     */
    public void styleActionBarIcon() {
        // Shrinks the back icon to 7×13dp with a 15dp left margin and no padding, and sets the
        // title to 15dp; the icon's layout params must be LinearLayout params for the cast. A
        // missing config or icon stops before any change, while a missing title stops after the
        // icon is restyled.
        ActionBarConfig actionBarConfig= getActionBarMenu();
        if(actionBarConfig==null){
            return;
        }
        ImageView iconView = actionBarConfig.getIconView();
        if(iconView==null){
            return;
        }
        int targetWidth = DensityUtil.dip2px(this, 7);
        int targetHeight = DensityUtil.dip2px(this, 13);
        int leftMargin = DensityUtil.dip2px(this, 15);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) iconView.getLayoutParams();
        params.width = targetWidth;
        params.height = targetHeight;
        params.setMargins(leftMargin,0,0,0);
        iconView.setImageResource(R.drawable.back_for_read);
        iconView.setPadding(0,0,0,0);
        iconView.setLayoutParams(params);

        TextView titleView = actionBarConfig.getTitleView();
        if(titleView==null){
            return;
        }
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
    }

    /**
     * Reads the ripple resource from the current skin on each call, so it must be called again
     * after a skin change.
     */
    public static void setBackClickRipple(View bV) {
        bV.setBackgroundResource(SkinColors.getBackRippleRes());
    }

    public void setBackgroundRes(View view, int resId) {
        view.setBackgroundResource(resId);
    }

    /**
     * Returns null without showing anything when the activity is finishing or destroyed. Button
     * labels are given cancel first: ("取消", "去授权") labels cancel 取消 and OK 去授权, and with no labels
     * the defaults 确定 and 取消 stay. A canceled key in params sets both back-key and touch-outside
     * cancellation.
     */
    public static AlertDialog showConfirmDialog(Activity act, String title, String msg, Bundle params, ConfirmDialog.DialogCallback resultCall, String... buttons) {
        if (act.isDestroyed() || act.isFinishing()) {
            return null;
        }
        AlertDialog alertDialog = ShieldBackDialog.create(act);
        Button okBtn, cancelBtn;
        TextView titleView, msgView;
        String okBtnTxt = "确定";
        String cancelBtnTxt = "取消";
        if (null != buttons && buttons.length > 0) {
            cancelBtnTxt = buttons[0];
            if (buttons.length >= 2) {
                okBtnTxt = buttons[1];
            }
        }
        // Two copies of the layout are inflated. One goes to setView before show; after show, the
        // window's content is replaced by view, which is the copy whose buttons and texts are
        // filled in below.
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_skin, null);
        alertDialog.setView(act.getLayoutInflater().inflate(R.layout.dialog_skin, null));
        if (null != params) {
            if (params.containsKey("canceled")) {
                boolean canceled = params.getBoolean("canceled");
                alertDialog.setCanceledOnTouchOutside(canceled);
                alertDialog.setCancelable(canceled);
            }
        }
        alertDialog.show();
        alertDialog.getWindow().setContentView(view);
        okBtn = (Button) view.findViewById(R.id.dialog_ok);
        cancelBtn = (Button) view.findViewById(R.id.dialog_cancel);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        msgView = (TextView) view.findViewById(R.id.dialog_content);

        okBtn.setText(okBtnTxt);
        cancelBtn.setText(cancelBtnTxt);
        if (StringUtil.isNotEmpty(title)) {
            titleView.setText(title);
        } else {
            // An empty title hides the title view instead of leaving a blank line.
            titleView.setVisibility(View.GONE);
        }
        msgView.setText(msg);

        // ConfirmDialog gets index 1 for OK and 0 for cancel, together with params and the dialog,
        // so the callback can tell the two buttons apart.
        okBtn.setOnClickListener(new ConfirmDialog(resultCall, 1, params, alertDialog));
        cancelBtn.setOnClickListener(new ConfirmDialog(resultCall, 0, params, alertDialog));


        // 修正颜色
        int[] colors = SkinColors.getTabColors(act);
        // Both buttons use the first tab colour of the current skin.
        okBtn.setTextColor(colors[0]);
        cancelBtn.setTextColor(colors[0]);

        return alertDialog;
    }

    /**
     * Uses the same finishing check and cancel-first label order as showConfirmDialog, but returns
     * nothing and ignores params for cancellation. The title is always set, even when empty.
     * Initial text is placed with the cursor at its end; a failure there is printed and the text
     * dropped.
     */
    public static void showInputDialog(Activity act, String title, String hint, String text, Bundle params, ConfirmDialog.DialogCallback resultCall, String... buttons) {
        if (act.isDestroyed() || act.isFinishing()) {
            return;
        }
        AlertDialog alertDialog = ShieldBackDialog.create(act);
        Button okBtn, cancelBtn;
        TextView titleView;
        EditText editText;
        String okBtnTxt = "确定";
        String cancelBtnTxt = "取消";
        if (null != buttons && buttons.length > 0) {
            cancelBtnTxt = buttons[0];
            if (buttons.length >= 2) {
                okBtnTxt = buttons[1];
            }
        }

        View view = LayoutInflater.from(act).inflate(R.layout.dialog_skin_input, null);

        okBtn = (Button) view.findViewById(R.id.dialog_ok);
        cancelBtn = (Button) view.findViewById(R.id.dialog_cancel);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        editText = (EditText) view.findViewById(R.id.dialog_content);
        alertDialog.setView(act.getLayoutInflater().inflate(R.layout.dialog_skin_input, null));
        alertDialog.show();
        alertDialog.getWindow().setContentView(view);

        okBtn.setText(okBtnTxt);
        cancelBtn.setText(cancelBtnTxt);
        titleView.setText(title);
        if (StringUtil.isNotEmpty(hint)) {
            editText.setHint(hint);
        }
        if (StringUtil.isNotEmpty(text)) {
            try {
                editText.setText(text);
                editText.setSelection(editText.getText().length());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Before the base click handling runs, the entered text is put under et_content in the
        // bundle returned by getParams.
        okBtn.setOnClickListener(new ConfirmDialog(resultCall, 1, params, alertDialog) {
            @Override
            public void onClick(View view) {
                Bundle p = getParams();
                if (null == p) {
                    p = new Bundle();
                }
                p.putString("et_content", editText.getText().toString());
                super.onClick(view);
            }
        });
        cancelBtn.setOnClickListener(new ConfirmDialog(resultCall, 0, params, alertDialog));


        // 修正颜色
        int[] colors = SkinColors.getTabColors(act);
        okBtn.setTextColor(colors[0]);
        cancelBtn.setTextColor(colors[0]);
    }

    /**
     * Returns null when the activity is finishing or destroyed, and an empty button text becomes
     * 确定. Only the OK button is used; cancel is made invisible, which keeps its layout space.
     */
    public static AlertDialog showMessageDialog(Activity act, String title, String msg, String btnText, DialogUtils.DialogCloseListener listener, Bundle params) {
        if (act.isDestroyed() || act.isFinishing()) {
            return null;
        }
        if (StringUtil.isEmpty(btnText)) {
            btnText = "确定";
        }
        AlertDialog dialog = ShieldBackDialog.create(act);
        Button okBtn, cancelBtn;
        TextView titleView, msgView;
        View view = LayoutInflater.from(act).inflate(R.layout.dialog_skin, null);
        dialog.setView(act.getLayoutInflater().inflate(R.layout.dialog_skin, null));
        dialog.show();
        dialog.getWindow().setContentView(view);
        okBtn = (Button) view.findViewById(R.id.dialog_ok);
        cancelBtn = (Button) view.findViewById(R.id.dialog_cancel);
        cancelBtn.setVisibility(View.INVISIBLE);
        titleView = (TextView) view.findViewById(R.id.dialog_title);
        msgView = (TextView) view.findViewById(R.id.dialog_content);

        // Two full-width spaces are prefixed to the button text.
        okBtn.setText("　　" + btnText);
        if (StringUtil.isNotEmpty(title)) {
            titleView.setText(title);
        } else {
            titleView.setVisibility(View.GONE);
        }
        msgView.setText(msg);
        // The button only dismisses. The DialogUtils dismiss listener, built from listener and
        // params, runs on every dismissal, whether it comes from the button, the back key or an
        // outside touch.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.setOnDismissListener(new DialogUtils(act, listener, params));

        // 修正颜色
        int[] colors = SkinColors.getTabColors(act);
        okBtn.setTextColor(colors[0]);
        return dialog;
    }

    /**
     * True outside debug mode; onCreate starts checkSelfValid only then.
     */
    protected boolean isReleaseBuild() {
        return !AppConfig2.isDebugModel();
    }

    /**
     * Runs CheckSelfValidTask. On success the result is cast to Boolean and the base success
     * handling runs first; a false result then calls showPirateAppDialog for this activity.
     */
    private void checkSelfValid() {
        new CheckSelfValidTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                Boolean valid=(Boolean) o;
                handleValidity(valid);
            }
            protected void handleValidity(Boolean valid) throws Exception{
                super.onSuccess(valid);
                if (!valid) {
                    showPirateAppDialog(getActivity2());
                }
            }
        }.execute();
    }

    /**
     * One-button message dialog whose dismissal calls BaseActivity.exit(). It is made
     * non-cancelable after it is shown, so only the button closes it; a null result, for a
     * finishing activity, skips that step.
     */
    public static void showPirateAppDialog(Activity activity) {
        AlertDialog alertDialog = SupperActivity.showMessageDialog(activity, "提示", "你当前使用的是盗版App,请支持正版。\n官方下载地址：\ndownload.example", "退出", new DialogUtils.DialogCloseListener() {
            @Override
            public void onDismiss(Context context, Bundle params) {
                BaseActivity.exit();
            }
        }, null);
        if (alertDialog != null) {
            alertDialog.setCancelable(false);
        }
    }

    /**
     * The first vararg, when present, replaces the default message. No dialog is shown for a
     * finishing or destroyed activity. OK opens R1Activity with this screen's simple name, and
     * cancel does nothing.
     */
    protected void showRechargeDialog(String... strings) {
        String msg = "余额不足是否前往充值?";
        if (strings != null && strings.length > 0) {
            msg = strings[0];
        }
        if (!isDestroyed() && !isFinishing()) {
            showConfirmDialog(this, "温馨提示", msg, null, new ConfirmDialog.DialogCallback() {
                @Override
                public void onOK(Bundle params) {
                    // Here `this` is the anonymous callback, so the activity's simple name is
                    // taken through SupperActivity.this.
                    startActivity(R1Activity.createIntent(SupperApplication.getInstance(), SupperActivity.this.getClass().getSimpleName()));
                }

                @Override
                public void onCancel(Bundle params) {

                }
            }, "取消", "去充值");
        }
    }

    /**
     * Delegates to createMenuTextView with this activity.
     */
    protected TextView createTitleText(String txt, int textSize) {
        return createMenuTextView(txt, textSize, this);
    }

    /**
     * Height is 6×5dp = 30dp and right margin 2×5dp = 10dp, both from one dip2px(5) value, so
     * rounding happens once. The text takes the action bar title colour, and the tag records the
     * colour name and attribute in the form skin:<colour>:<attribute>, as the icon builders do.
     */
    public static TextView createMenuTextView(String txt, int textSize, Activity activity) {
        TextView textView = (TextView) LayoutInflater.from(activity).inflate(R.layout.menu_edit_book_list, null);
        textView.setText(txt);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        int ipd = DensityUtil.dip2px(activity, 5);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ipd * 6);
        params.rightMargin = ipd * 2;
        textView.setLayoutParams(params);
        textView.setTextColor(activity.getResources().getColor(R.color.skin_action_bar_title_col));
        textView.setTag("skin:" + "skin_action_bar_title_col" + ":textColor");
        return textView;
    }

    /**
     * A 40dp square with padding of size/5; for example, 120px at density 3 gives 24px padding.
     * applySkin runs before the colour filter, then the action bar icon colour is applied and the
     * tint tag written.
     */
    public static ImageView createMenuIcon(Activity activity, int icon) {
        ImageView menu_icon = new ImageView(activity);
        int size = DensityUtil.dip2px(activity, 40);
        int padding = size / 5;
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size + 1 - 1);
        menu_icon.setPadding(padding, padding, padding, padding);
        menu_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        menu_icon.setLayoutParams(params);
        menu_icon.setImageResource(icon);
        ThemeManager.getInstance().applySkin(menu_icon);
        int color = activity.getResources().getColor(R.color.skin_action_bar_icon_col);
        menu_icon.setColorFilter(color);
        menu_icon.setTag("skin:" + "skin_action_bar_icon_col" + ":" + "tint");
        return menu_icon;
    }

    /**
     * Same 40dp square as createMenuIcon, but with a fixed 11dp padding, the title colour instead
     * of the icon colour, and no applySkin call.
     */
    public static ImageView createMenuIconSmall(Activity activity, int icon) {
        ImageView menu_icon = new ImageView(activity);
        int size = DensityUtil.dip2px(activity, 40);
        int padding = DensityUtil.dip2px(activity, 11);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        menu_icon.setPadding(padding, padding, padding, padding);
        menu_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        menu_icon.setLayoutParams(params);
        menu_icon.setImageResource(icon);
        int color = activity.getResources().getColor(R.color.skin_action_bar_title_col);
        menu_icon.setColorFilter(color);
        menu_icon.setTag("skin:" + "skin_action_bar_title_col" + ":" + "tint");
        return menu_icon;
    }

    /**
     * Share icon: a 40dp square with 10dp padding, tinted with the action bar icon colour.
     */
    protected ImageView createShareIcon() {
        ImageView menu_icon = new ImageView(this);
        int size = DensityUtil.dip2px(this, 40);
        int padding = DensityUtil.dip2px(this, 10);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        menu_icon.setPadding(padding, padding, padding, padding);
        menu_icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        menu_icon.setLayoutParams(params);
        menu_icon.setImageResource(R.drawable.icon_share_web);
        int color = getResources().getColor(R.color.skin_action_bar_icon_col);
        menu_icon.setColorFilter(color);
        menu_icon.setTag("skin:" + "skin_action_bar_icon_col" + ":" + "tint");
        return menu_icon;
    }

    /**
     * Search icon is 41dp with FIT_CENTER scaling. Unlike the other icon builders it sets no
     * colour filter and only writes the tint tag.
     */
    protected ImageView createSearchIcon() {
        ImageView menu_icon = new ImageView(this);
        int size = DensityUtil.dip2px(this, 41);
        int padding = DensityUtil.dip2px(this, 10);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(size, size);
        menu_icon.setPadding(padding, padding, padding, padding);
        menu_icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        menu_icon.setLayoutParams(params);
        menu_icon.setImageResource(R.drawable.shelf_search);
        menu_icon.setTag("skin:" + "skin_action_bar_title_col" + ":" + "tint");
        return menu_icon;
    }

    /**
     * @param radius 圆角
     * @param border 边框粗
     */
    protected Drawable createRoundedDrawable(float radius, int border) {
        // Corner radius is in pixels. The stroke, in the action bar title colour, is added only
        // for a positive border, and the fill is the skin's button background colour; both colours
        // are read at call time.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(radius);
        if (border > 0) {
            gradientDrawable.setStroke(border, SkinColors.getActionBarTitleColor());
        }
        gradientDrawable.setColor(SkinColors.getButtonBackgroundColor());
        return gradientDrawable;
    }

    /**
     * Same shape with caller-chosen fill and border colours. A borderSize of 0 or less means no
     * stroke.
     */
    protected Drawable createRoundedDrawableColored(float radius, int bgColor, int borderSize, int borderColor) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(radius);
        if (borderSize > 0) {
            gradientDrawable.setStroke(borderSize, borderColor);
        }
        gradientDrawable.setColor(bgColor);
        return gradientDrawable;
    }


    /**
     * 显示错误视图(不会自动隐藏)
     *
     * @param parent 要嵌入的父控件
     */
    public final boolean showErrorView(ViewGroup parent, Exception exception) {
        // Index 0 puts the error view first in a LinearLayout.
        return this.showErrorViewAt(parent, exception, 0);
    }

    /**
     * 显示错误视图(不会自动隐藏)
     *
     * @param parent 要嵌入的父控件
     */
    public final boolean showErrorViewAt(ViewGroup parent, Exception exception, int index) {
        // handleLoadError detaches or creates the view and sets its message before the view is
        // added. Only a LinearLayout uses index; other parents add it at the end. Always returns
        // true, and the view stays until removeErrorView or the retry button removes it.
        handleLoadError(exception);

        if (parent instanceof LinearLayout) {
            LinearLayout parent2 = (LinearLayout) parent;
            parent2.addView(errorView, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout parent2 = (RelativeLayout) parent;
            parent2.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            parent.addView(errorView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    private void handleLoadError(Exception exception) {
        // An error view still attached elsewhere is removed first, because adding a view that
        // already has a parent throws.
        if (null != errorView && null != (ViewGroup) errorView.getParent()) {
            removeErrorView();
        }
        if (null == errorView) {
            ensureErrorView();
        }

        // The message depends only on whether a network is available at this moment.
        updateErrorMessage(exception);
    }

    /**
     * Does nothing before the view exists or while it is detached.
     */
    public final void removeErrorView() {
        if (null == errorView) {
            return;
        }

        ViewGroup parent = (ViewGroup) errorView.getParent();

        if (null != parent) {
            parent.removeView(errorView);
        }
    }

    /**
     * True when no error view exists yet or when it has no parent.
     */
    public final boolean isErrorViewDetached() {
        return null == errorView || null == errorView.getParent();
    }

    /**
     * 得到错误视图
     */
    protected View ensureErrorView() {
        // The first call inflates the layout and wires the retry button; later calls reuse it.
        // Retry removes the view before onRetryClick, so the subclass reloads into a clean
        // container. Exceptions from either step are printed.
        if (null == errorView) {

            errorView = LayoutInflater.from(getActivity2()).inflate(R.layout.layout_error_on_retry_view, null);
            errorRetryButton = errorView.findViewById(R.id.layout_error_on_retry_view_btn_ok);
            errorRetryButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        removeErrorView();
                        onRetryClick();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            errorMessageView = (TextView) errorView.findViewById(R.id.layout_error_on_retry_view_err_msg);
        }

        // Forces visibility back to VISIBLE in case a caller hid the reused view.
        if (errorView.getVisibility() !=  View.VISIBLE) {
            errorView.setVisibility( View.VISIBLE);
        }

        return errorView;
    }

    /**
     * Silently ignored until ensureErrorView has created the message view.
     */
    public final void setErrorMessage(String msg) {
        if (null == errorMessageView) {
            return;
        }

        errorMessageView.setText(msg);
    }

    private void updateErrorMessage(Exception exception) {
        if (null == errorMessageView) {
            return;
        }

        // Without a network the user sees 网络无法连接; otherwise the generic 加载失败 message is shown.
        boolean net = NetworkUtil.isAvailable(SupperApplication.getInstance());

        if (!net) {
            setErrorMessage("网络无法连接");
            return;
        }
        setErrorMessage("加载失败，请稍后再试！");
    }

    /**
     * Returns false and does nothing when the empty view already has a parent. Otherwise it
     * creates the view if needed and adds it at the given index.
     */
    public final boolean showEmptyViewAt(LinearLayout parent, int index) {
        if (null != emptyView && null != (ViewGroup) emptyView.getParent()) {
            return false;
        }
        if (null == emptyView) {
            ensureEmptyView();
        }
        parent.addView(emptyView, index, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return true;
    }

    /**
     * 显示空视图(不会自动隐藏)
     *
     * @param parent 要嵌入的父控件
     */
    public final boolean showEmptyView(ViewGroup parent) {
        // Unlike showErrorView, an already attached empty view is left where it is and false is
        // returned. A LinearLayout gets it at index 0, other parents at the end.
        if (null != emptyView && null != (ViewGroup) emptyView.getParent()) {
            return false;
        }

        if (null == emptyView) {
            ensureEmptyView();
        }
        if (parent instanceof LinearLayout) {
            LinearLayout parent2 = (LinearLayout) parent;
            parent2.addView(emptyView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else if (parent instanceof RelativeLayout) {
            RelativeLayout parent2 = (RelativeLayout) parent;
            parent2.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        } else {
            parent.addView(emptyView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return true;
    }

    /**
     * Does nothing before the view exists or while it is detached.
     */
    public final void removeEmptyView() {
        if (null == emptyView) {
            return;
        }

        ViewGroup parent = (ViewGroup) emptyView.getParent();

        if (null != parent) {
            parent.removeView(emptyView);
        }
    }

    /**
     * Creates the empty view if needed, so text can be set before the view is shown.
     */
    protected View setEmptyText(String text, String desc) {
        if (null == emptyView) {
            ensureEmptyView();
        }
        TextView tv_without_data_msg = (TextView) emptyView.findViewById(R.id.tv_without_data_msg);
        TextView tv_with_out_data_desc = (TextView) emptyView.findViewById(R.id.tv_with_out_data_desc);
        tv_without_data_msg.setText(text);
        tv_with_out_data_desc.setText(desc);
        return emptyView;
    }

    /**
     * An empty text or desc hides its view instead of showing a blank line. Dark colours are used
     * only when useThemColor is true and the current skin is night; every other case gets a white
     * background and light blue text.
     */
    protected View setEmptyViewContent(int iconResId, String text, String desc, boolean useThemColor) {
        if (null == emptyView) {
            ensureEmptyView();
        }
        LinearLayout root = (LinearLayout) emptyView.findViewById(R.id.tv_without_root_layout);
        ImageView tv_without_data_img = (ImageView) emptyView.findViewById(R.id.tv_without_data_img);
        TextView tv_without_data_msg = (TextView) emptyView.findViewById(R.id.tv_without_data_msg);
        TextView tv_with_out_data_desc = (TextView) emptyView.findViewById(R.id.tv_with_out_data_desc);
        tv_without_data_img.setImageResource(iconResId);
        if (StringUtil.isEmpty(text)) {
            tv_without_data_msg.setVisibility(View.GONE);
        } else {
            tv_without_data_msg.setVisibility(View.VISIBLE);
            tv_without_data_msg.setText(text);
        }
        if (StringUtil.isEmpty(desc)) {
            tv_with_out_data_desc.setVisibility(View.GONE);
        } else {
            tv_with_out_data_desc.setVisibility(View.VISIBLE);
            tv_with_out_data_desc.setText(desc);
        }
        String theme = ThemeManager.getInstance().getSkinName();
        boolean nightTheme = theme.equals("night");
        if (useThemColor && nightTheme) {
            root.setBackgroundColor(getResources().getColor(R.color.col_101418));
            tv_without_data_msg.setTextColor(getResources().getColor(R.color.col_1c232c));
            tv_with_out_data_desc.setTextColor(getResources().getColor(R.color.col_1c232c));
        } else {
            root.setBackgroundColor(getResources().getColor(R.color.white));
            tv_without_data_msg.setTextColor(getResources().getColor(R.color.col_a8cdff));
            tv_with_out_data_desc.setTextColor(getResources().getColor(R.color.col_a8cdff));
        }
        return emptyView;
    }

    /**
     * 得到空视图
     */
    protected View ensureEmptyView() {
        // Returns the existing empty view and inflates one only on the first call.
        if (null != emptyView) {
            return emptyView;
        }
        emptyView = LayoutInflater.from(this).inflate(R.layout.layout_with_out_data, null);
        return emptyView;
    }

    /**
     * Returns null for a non-Activity context, for a finishing or destroyed activity (checked on
     * API 17 and above), or for any exception while building. The dialog fills the screen over a
     * 50% black background and is non-cancelable, so the back key and outside touches do not close
     * it. The image click reports index 1 and the close button index 0.
     */
    public static AlertDialog showImageDialog(final Context context, Bitmap defaultBitmap, final String imgUrl, ConfirmDialog.DialogCallback resultCall, final Bundle params) {
        if (!(context instanceof Activity)) {
            return null;
        }
        if (Build.VERSION.SDK_INT >= 17) {
            if (((Activity) context).isDestroyed() || ((Activity) context).isFinishing()) {
                return null;
            }
        }
        try {
            AlertDialog alertDialog = ShieldBackDialog.create(context);

            View view = LayoutInflater.from(context).inflate(R.layout.dialog_skin_huo_dong, null);
            alertDialog.setView(((Activity) context).getLayoutInflater().inflate(R.layout.dialog_skin_huo_dong, null));
            alertDialog.show();
            alertDialog.setCancelable(false);
            alertDialog.getWindow().setContentView(view);

            WindowManager.LayoutParams layoutParams = alertDialog.getWindow().getAttributes();
            layoutParams.width = SupperApplication.getScreenWidth();
            layoutParams.height = SupperApplication.getScreenHeight();
            alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(context.getResources()
                    .getColor(R.color.trans_black_50)));
            alertDialog.getWindow().setAttributes(layoutParams);

            ImageView close = (ImageView) view.findViewById(R.id.dialog_close_imageView);
            final ImageView imageView = (ImageView) view.findViewById(R.id.dialog_imageView);

            imageView.setImageBitmap(defaultBitmap);
            // Posted so it runs after layout, when getWidth is known. The height is set to width ×
            // 1.5, rounded; for example, 600px wide gives 900px.
            imageView.post(new Runnable() {
                @Override
                public void run() {
                    int width = imageView.getWidth();
                    int height = Math.round((float) width * 1.5f);
                    BitmapUtils.setLayoutParamsByPX(imageView, width, height);
                }
            });
            imageView.setOnClickListener(new ConfirmDialog(resultCall, 1, params, alertDialog));
            close.setOnClickListener(new ConfirmDialog(resultCall, 0, params, alertDialog));

            return alertDialog;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Acts only when flag_widget_from is true. It tags the intent's source address with the widget
     * provider class, sets the widget flag that onDestroy clears, and stores a view record for the
     * widget page.
     */
    public static void handleWidgetIntent(Intent intent) {
        if (null == intent) {
            return;
        }
        boolean widgetFrom = intent.getBooleanExtra("flag_widget_from", false);
        if (widgetFrom) {
            putFromAddress(intent, MyAppWidgetProviderNew.class.getName());
            AppPreferences.setWidgetFlagFromV1(true);
            StatUploader.addToDB(createPageTrack(ActionType.view, PageName.page_self.name()));
        }
    }

    /**
     * The page is always widget; action and target come from the caller.
     */
    private static StatRecord createPageTrack(ActionType actionType, String target) {
        StatRecord pt = StatRecord.getNewInstance();
        pt.setPage(PageName.widget.name());
        pt.setAction(actionType.name());
        pt.setTarget(target);
        return pt;
    }

    /**
     * True when no user is stored or the stored user is temporary.
     */
    protected boolean isTempUserOrNull() {
        UserInfo2 user = AppPreferences.getUserInfo();
        return null == user || user.isTempUser();
    }

    /**
     * featureName is embedded in the message. The bind button runs checkPhoneBinding, and the
     * other button does nothing.
     */
    protected void showRealNameDialog(String featureName) {
        showConfirmDialog(this, "提示", "应国家实名制政策要求，" + featureName + "需要绑定手机号", null, new ConfirmDialog.DialogCallback() {
            @Override
            public void onOK(Bundle params) {
                checkPhoneBinding();
            }

            @Override
            public void onCancel(Bundle params) {
            }
        }, "暂不绑定", "立即绑定");
    }

    /**
     * Runs CheckLoginTask, then reads the stored user after the base success handling. Only a
     * stored user with an empty phone number is sent to BindMobileActivity.
     */
    private void checkPhoneBinding() {
        new CheckLoginTask(this, false) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                String result = (String) o;
                handleLoginResult(result);
            }

            protected void handleLoginResult(String result) throws Exception {
                super.onSuccess(result);
                UserInfo2 user = AppPreferences.getUserInfo();
                if (user != null && StringUtil.isEmpty(user.getTel())) {
                    startActivity(BindMobileActivity.createIntent(getContext()));
                }
            }
        }.execute();
    }

    /**
     * key is both the event id and the single map key; for example, ("share", "book") reports
     * event share with {share=book}. recordEventWithParam builds the same map.
     */
    protected void recordEvent(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        ActivityHelper.reportEventWithParams(this, key, map);
    }

    protected void recordEventWithParam(String key, String value) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        ActivityHelper.reportEventWithParams(this, key, map);
    }

    /**
     * 附加页面来源url代码
     */
    public static Intent attachPageFrom(TimedCode timedCode, Intent intent) {
        // Returns the intent unchanged when either argument is null. Otherwise it stores the code
        // under __page_from_url_sf__, where getPageFromUrl and startActivityForResult look for it.
        if (null == timedCode || null == intent) {
            return intent;
        }
        intent.putExtra("__page_from_url_sf__", timedCode);
        return intent;
    }


    /**
     * 获取页面来源url代码
     */
    public final TimedCode getPageFromUrl() {
        // Null when the launching intent carries no code; a value of another type fails the cast.
        Intent intent = getIntent();
        Serializable obj = intent.getSerializableExtra("__page_from_url_sf__");
        if (null == obj) {
            return null;
        }
        return (TimedCode) obj;
    }

    /**
     * Copies every temp entry as a string extra, except KEY_FROM_PAGE_HISTORY, whose value is
     * parsed as a JSON string list and stored as the page history. Malformed JSON is printed and
     * that entry skipped, and an empty list is not written. A null jumpTarget, data or intent
     * returns the intent as is.
     */
    public static Intent attachTempIntentData(JumpTarget jumpTarget, Intent intent) {
        if (jumpTarget == null) {
            return intent;
        }
        if (jumpTarget.getTempIntentData() == null || intent == null) {
            return intent;
        }
        Map<String, String> map = jumpTarget.getTempIntentData();
        Set<String> keySet = map.keySet();
        for (String key : keySet) {
            if (key.equals("KEY_FROM_PAGE_HISTORY")) {
                try {
                    ArrayList<String> temp = JsonUtil.getGson().fromJson(map.get(key),
                            new TypeToken<ArrayList<String>>() {
                            }.getType());
                    putPageHistory(intent, temp);
                } catch (JsonSyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                intent.putExtra(key, map.get(key));
            }
        }
        return intent;
    }


    /**
     * Does nothing for a null intent or an empty class name.
     */
    public static void attachPageHistoryFor(Intent intent, String pageClassName, Intent sourceIntent) {
        if (intent == null || StringUtil.isEmpty(pageClassName)) {
            return;
        }
        // The source address is set first, then sourceIntent's history plus this page's key is written.
        attachFromAddressIfAbsent(intent, pageClassName);
        attachPageHistoryPages(intent, sourceIntent, pageClassName);
    }


    /**
     * Sets the source address and marks it, so attachFromAddressIfAbsent will not overwrite it
     * later.
     */
    public static void attachFromAddress(Intent intent, String pageClassName) {
        if (intent == null || StringUtil.isEmpty(pageClassName)) {
            return;
        }
        putFromAddress(intent, pageClassName);
        markNoReplaceKey(intent);
    }

    /**
     * Overwrites any earlier source address; empty values are ignored.
     */
    public static void putFromAddress(Intent intent, String pageFrom) {
        if (intent == null || StringUtil.isEmpty(pageFrom)) {
            return;
        }
        intent.putExtra("_s_from_m_address_e_", pageFrom);
    }

    /**
     * attachFromAddressIfAbsent checks only whether this mark is present, not its value.
     */
    private static void markNoReplaceKey(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.putExtra("do_not_replace_key_from_url_cls", "1");
    }

    /**
     * 附加页面来源url代码
     */
    private static void attachFromAddressIfAbsent(Intent intent, String fromActivity) {
        // An existing address is replaced unless the no-replace mark is present. Example: an
        // intent carrying address A without the mark, started from page B, becomes B; after
        // attachFromAddress(intent, A) it stays A.
        if (intent == null || StringUtil.isEmpty(fromActivity)) {
            return;
        }
        if (intent.hasExtra("_s_from_m_address_e_")) {
            // 假如已经有来源, 同时没有标志, 则进行强行替换
            if (!intent.hasExtra("do_not_replace_key_from_url_cls")) {
                putFromAddress(intent, fromActivity);
            }
        } else {
            putFromAddress(intent, fromActivity);
        }
    }

    /**
     * Empty params are not written, so an earlier value stays.
     */
    public static void putFromUrlParams(Intent intent, String fromUrlParams) {
        if (intent == null) {
            return;
        }
        if (StringUtil.isEmpty(fromUrlParams)) {
            return;
        }
        intent.putExtra("KEY_FROM_URL_PARAMS", fromUrlParams);
    }



    @Override
    public void startActivityForResult(Intent intent, int requestCode) {

        // Intents without an explicit component pass through untagged. So do components whose
        // class name lacks "pelverix". Only the app's own screens receive source address, URL
        // params, page history and the page-from code.
        if (intent == null || intent.getComponent() == null) {
            super.startActivityForResult(intent, requestCode);
            return;
        }
        ComponentName componentName = intent.getComponent();
        String className = componentName.getClassName();
        if (StringUtil.isNotEmpty(className) && className.contains("pelverix")) {
            attachFromAddressIfAbsent(intent, getPageClassNameForIntent());
            // getBehaviorExtras returns null by default. A null map is passed on as null, so
            // KEY_FROM_URL_PARAMS is not written for it.
            Map<String, Object> behaviorExtras = getBehaviorExtras();
            putFromUrlParams(intent, behaviorExtras == null ? null : JsonUtil.getGson().toJson(behaviorExtras));
            // Merges this screen's own history into the target: a longer history already on the
            // target wins, otherwise the target's source-address key is appended. This screen's
            // page-from code is then forwarded unless the target already has one.
            mergePageHistory(intent, getIntent());
            if (!intent.hasExtra("__page_from_url_sf__")) {
                TimedCode timedCode = getPageFromUrl();
                if (timedCode != null) {
                    attachPageFrom(timedCode, intent);
                }
            }
        }
        super.startActivityForResult(intent, requestCode);
    }

    public final String getFromAddress() {
        return getFromAddressOf(getIntent());
    }

    /**
     * Returns "" for a null intent, but null when the extra is absent.
     */
    public static String getFromAddressOf(Intent intent) {
        if (intent == null) {
            return "";
        }
        return intent.getStringExtra("_s_from_m_address_e_");
    }

    /**
     * Source address written on outgoing intents; defaults to the full class name.
     */
    protected String getPageClassNameForIntent() {
        return getClass().getName();
    }


    public String getPageKey() {
        return getPageKeyOf(getIntent());
    }

    /**
     * Maps the source address to a page key and, when URL params exist, appends them after a fixed
     * separator. For example, key P with params {"a":1} gives P---===---===---===---{"a":1}.
     */
    public static String getPageKeyOf(Intent intent) {
        String fromAddress = getFromAddressOf(intent);
        String pageFromStr = PageMapper.getPage(fromAddress);
        String fromUrlParams = getFromUrlParams(intent);
        if (StringUtil.isNotEmpty(fromUrlParams)) {
            pageFromStr = pageFromStr + "---===---===---===---" + fromUrlParams;
        }
        return pageFromStr;
    }

    public static String getFromUrlParams(Intent intent) {
        if (intent == null) {
            return null;
        }
        return intent.getStringExtra("KEY_FROM_URL_PARAMS");
    }

    @Override
    public Object getSystemService(String name) {
        // Intercepts only the layout inflater service. A factory is installed only when none is
        // set, because an inflater accepts a single factory. Any exception falls back to the plain
        // service.
        try {
            if (name.equals(LAYOUT_INFLATER_SERVICE)) {
                LayoutInflater inflater = (LayoutInflater) super.getSystemService(name);
                if (inflater != null && inflater.getFactory() == null) {
                    inflater.setFactory(new InflaterFactory());
                }
                return inflater;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.getSystemService(name);
    }


    /**
     * Default none. A map returned here is sent as KEY_FROM_URL_PARAMS JSON on outgoing intents
     * and passed to PageTracker on pause.
     */
    public Map<String, Object> getBehaviorExtras() {
        return null;
    }

    public Map<String, Object> getBehaviorPath() {
        return buildBehaviorPath(getIntent());
    }

    /**
     * Wraps the intent's page history under behaviorPath. Without a history the map is empty,
     * never null. The list is a copy, so appending to it does not change the intent.
     */
    public static Map<String, Object> buildBehaviorPath(Intent intent) {
        Map<String, Object> behaviorExtras = new HashMap<>();
        ArrayList<String> pageHistory = getPageHistory(intent);
        if (pageHistory != null && pageHistory.size() > 0) {
            behaviorExtras.put("behaviorPath", pageHistory);
        }
        return behaviorExtras;
    }

    /**
     * Appends only when path is non-empty and the map holds an ArrayList under behaviorPath,
     * changing that list in place. Any exception is printed and ignored.
     */
    public static void appendBehaviorPath(Map<String, Object> map, String path) {
        try {
            if (StringUtil.isEmpty(path)) {
                return;
            }
            if (map == null || !map.containsKey("behaviorPath")) {
                return;
            }
            Object obj = map.get("behaviorPath");
            if (!(obj instanceof ArrayList)) {
                return;
            }
            ArrayList<String> pathArr = (ArrayList<String>) obj;
            pathArr.add(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk form of appendBehaviorPath with the same checks; a null or empty list does nothing.
     */
    public static void appendBehaviorPaths(Map<String, Object> map, List<String> paths) {
        try {
            if (paths == null || paths.size() == 0) {
                return;
            }
            if (map == null || !map.containsKey("behaviorPath")) {
                return;
            }
            Object obj = map.get("behaviorPath");
            if (!(obj instanceof ArrayList)) {
                return;
            }
            ArrayList<String> pathArr = (ArrayList<String>) obj;
            pathArr.addAll(paths);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts from the source's history; only when that is empty does the target's existing history
     * seed the list. The key for fromActivity is always appended without checking for repeats, so
     * source [] and target [A] with fromActivity mapping to B give [A, B].
     */
    public static void attachPageHistoryForPage(Intent targetIntent, Intent sourceIntent, String fromActivity) {
        if (targetIntent == null) {
            return;
        }
        ArrayList<String> keys = getPageHistory(sourceIntent);
        if (keys == null) {
            keys = new ArrayList<>();
        }
        if (keys.size() == 0) {
            if (targetIntent.hasExtra("KEY_FROM_PAGE_HISTORY")) {
                try {
                    ArrayList<String> keys2 = getPageHistory(targetIntent);
                    keys.addAll(keys2);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        String currentPageKey = PageMapper.getPage(fromActivity);
        keys.add(currentPageKey);
        putPageHistory(targetIntent, keys);
    }

    /**
     * Source [A, B] with a target address mapping to C gives [A, B, C]; mapping to B, ignoring
     * case, leaves [A, B]. When the target already holds a strictly longer list than the source,
     * that list is rewritten unchanged and nothing is appended.
     */
    public static void mergePageHistory(Intent targetIntent, Intent sourceIntent) {
        if (targetIntent == null) {
            return;
        }
        ArrayList<String> keys = getPageHistory(sourceIntent);
        if (keys == null) {
            keys = new ArrayList<>();
        }
        ArrayList<String> keys2 = null;
        if (targetIntent.hasExtra("KEY_FROM_PAGE_HISTORY")) {
            try {
                keys2 = getPageHistory(targetIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (keys2 != null) {
            if (keys2.size() > keys.size()) {
                putPageHistory(targetIntent, keys2);
                return;
            }
        }
        // The key comes from the target's own source address, which startActivityForResult fills
        // before merging unless a no-replace mark kept an earlier address.
        String currentPageKey = PageMapper.getPage(targetIntent.getStringExtra("_s_from_m_address_e_"));
        String lastKey = "";
        if (keys.size() > 0) {
            lastKey = keys.get(keys.size() - 1);
        }
        if (StringUtil.isNotEmpty(currentPageKey) && !currentPageKey.equalsIgnoreCase(lastKey)) {
            keys.add(currentPageKey);
        }

        putPageHistory(targetIntent, keys);
    }

    /**
     * Appends one key per class name, in order and without repeat checks. With no names nothing is
     * written.
     */
    public static void attachPageHistoryPages(Intent targetIntent, Intent sourceIntent, String... pageClassNames) {
        if (targetIntent == null) {
            return;
        }
        if (pageClassNames == null || pageClassNames.length == 0) {
            return;
        }
        ArrayList<String> keys = getPageHistory(sourceIntent);
        if (keys == null) {
            keys = new ArrayList<>();
        }
        for (String fromActivity : pageClassNames) {
            String currentPageKey = PageMapper.getPage(fromActivity);
            keys.add(currentPageKey);
        }
        putPageHistory(targetIntent, keys);
    }

    /**
     * Null or empty lists are not written, so any history already on the intent stays.
     */
    public static void putPageHistory(Intent intent, ArrayList<String> keys) {
        if (intent == null) {
            return;
        }
        if (keys == null || keys.size() == 0) {
            return;
        }
        intent.putStringArrayListExtra("KEY_FROM_PAGE_HISTORY", keys);
    }


    /**
     * 获取访问的历史路径，用于区分出页面的具体来源
     */
    public static ArrayList<String> getPageHistory(Intent intent) {
        // Null when the intent or the extra is missing. The returned list is a fresh copy, so
        // callers may add to it without touching the intent.
        if (intent == null) {
            return null;
        }
        if (!intent.hasExtra("KEY_FROM_PAGE_HISTORY")) {
            return null;
        }
        ArrayList<String> keys = intent.getStringArrayListExtra("KEY_FROM_PAGE_HISTORY");
        return new ArrayList<>(keys);
    }


    /**
     * Never returns null. With a class name, its key is always appended. Without one, the source's
     * own source-address key is appended unless it is empty or equals the last key, ignoring case.
     */
    public static ArrayList<String> buildPageHistory(Intent sourceIntent, String pageClassName) {
        ArrayList<String> keys = getPageHistory(sourceIntent);
        if (keys == null) {
            keys = new ArrayList<>();
        }
        if (StringUtil.isNotEmpty(pageClassName)) {
            String currentPageKey = PageMapper.getPage(pageClassName);
            keys.add(currentPageKey);
        } else {
            String fromAddress = getFromAddressOf(sourceIntent);
            String currentPageKey = PageMapper.getPage(fromAddress);
            String lastKey = "";
            if (keys.size() > 0) {
                lastKey = keys.get(keys.size() - 1);
            }
            if (StringUtil.isNotEmpty(currentPageKey) && !currentPageKey.equalsIgnoreCase(lastKey)) {
                keys.add(currentPageKey);
            }
        }
        return keys;
    }

    /**
     * Serialises the list from buildPageHistory with Gson, e.g. ["A","B"].
     */
    public static String buildPageHistoryJson(Intent sourceIntent, String pageClassName) {
        ArrayList<String> keys = buildPageHistory(sourceIntent, pageClassName);
        if (keys == null) {
            return null;
        }
        return JsonUtil.getGson().toJson(keys);
    }

    @Override
    public boolean onDismiss(int index, DialogInterface arg, Bundle params) {
        // Index 1025 clears the dialogShowing flag and reports the dismissal as handled; any other
        // index returns false.
        if (index == 1025) {
            dialogShowing.set(false);
            return true;
        }
        return false;
    }

}
