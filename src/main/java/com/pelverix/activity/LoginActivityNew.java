/*
 * Runs the sign-in screen, which has three views: a landing panel with platform and mode buttons,
 * a phone plus SMS-code panel, and an account-password panel. The phone and account panels slide
 * over the landing panel and slide back out. For the phone path, validatePhone runs first; a
 * UsernameCheckTask then starts a 60-second resend countdown, and a ValidateCodeTask passes its
 * outcome to handleLoginResult, which branches on loginType. For the platform path,
 * clearPlatformAuth deletes the stored grant and fetches fresh profile data, and LoginAuthListener
 * turns that data into an OtherPlatformLoginTask. The password, code-event and platform tasks end
 * in onLoginSuccess, which hands an AccountManager result back and finishes, or first opens the
 * preference picker.
 */
package com.pelverix.activity;

import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseActivity;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventReceiver;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.MessageSender;
import com.google.inject.Key;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.ChannelSwitch;
import com.pelverix.model.UserInfo2;
import com.pelverix.service.SettingService;
import com.pelverix.task.LinkClickMovementMethod;
import com.pelverix.task.OtherPlatformLoginTask;
import com.pelverix.task.UserBindTask;
import com.pelverix.task.UserLoadTask;
import com.pelverix.task.UserLoginTask;
import com.pelverix.task.UsernameCheckTask;
import com.pelverix.task.ValidateCodeTask;
import com.pelverix.task.VerifyCredentialsTask;
import com.pelverix.util.AppInitializer;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.ColoredClickableSpan;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.TextHighlighter;
import com.pelverix.util.ViewAnimations;
import com.pelverix.widget.CountryCodePopup;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import app.exception.DataException;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;
import dialog.DialogUtils;
import pay.PayCallback;
import pay.PayTaskStatusListener;
import register.RegisterType;
import com.pelverix.core.ThemeManager;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import me.imid.swipebacklayout.lib.SwipeBackLayout;
import me.imid.swipebacklayout.lib.Utils;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityBase;
import me.imid.swipebacklayout.lib.app.SwipeBackActivityHelper;

import roboguice.util.RoboContext;

/**
 * Swipe-back support comes from delegating to SwipeBackActivityHelper. getScopedObjectMap backs
 * RoboContext. The application calls executeEvent because onCreate registers this activity with
 * registerTtListener.
 */
public class LoginActivityNew extends  AccountAuthenticatorActivity implements View.OnClickListener, View.OnTouchListener,
        CompoundButton.OnCheckedChangeListener  ,EventReceiver,
        MessageSender,
        SwipeBackActivityBase, RoboContext {




    private TextView areaCodeText;
    private EditText telEdit;
    private EditText verifyCodeEdit;
    private TextView verifyButton;
    private TextView actionButton;
    private TextView mobileBarLabel;

    private TextView protocolText;
    private CheckBox protocolCheckBox;
    private TextView loginDescText;

    protected int loginType;
    private SendCodeTimer countDownTimer;

    /**
     * Both proxy fields stay null until the first hw sign-in tap runs initLoginProxy;
     * destroyLoginProxy checks both before calling into the proxy.
     */
    private Class loginProxyClass;
    private Object loginProxyInstance;
    private SwipeBackActivityHelper swipeBackHelper;

    private View rootView;

    private View forwardLayout;
    private RelativeLayout forwardBar;
    private View backButton;

    private TextView switchModeText;
    private TextView switchModeDivider;

    private View otherLoginView;

    private ImageView mobileIcon;
    private ImageView sinaIcon;
    private ImageView hwIcon;

    private TextView weixinText;

    private View accountLayout;
    private View accountBackButton;
    private View mobileBackButton;

    private EditText accountEdit;
    private View accountDivider;
    private EditText passwordEdit;
    private View passwordDivider;
    private TextView accountSubmitButton;
    private View forgetPasswordView;
    private CheckBox showPasswordCheckBox;

    private LinearLayout mobileLayout;

    private TextView errorTipsText;
    /**
     * userName is read from the "user_name" extra in onCreate; it and password are what
     * finishLogin hands to the AccountManager result.
     */
    private String userName = null;
    private String password = null;
    private String tel = null;
    private String authTokenType = null;
    /**
     * Read from the "is_change" extra. When true, it forces useMobileLogin, relabels the phone
     * panel, and makes the action button call changeMobile instead of verifyCode.
     */
    private boolean changeMode = false;

    /**
     * Chooses between the two result forms in finishLogin: returnAccountResult when false,
     * returnAccountResultWithPassword when true.
     */
    private boolean confirmCredentials = false;

    private final String confirmCredentialsExtra = "confirmCredentials";

    /**
     * Assigned in onCreate; it is used to register for events, to send events, and to unregister
     * in onDestroy, which null-checks it.
     */
    private volatile BaseApplication application = null;


    private volatile UMShareAPI shareApi = null;

    private final EventScope eventScope = new EventScope(getClass().getName());

    /**
     * Creates the share API on first use and reuses it after that; onCreate, the platform
     * listeners and loginByWeixin all go through this getter.
     */
    private UMShareAPI getShareApi() {
        if (shareApi == null) {
            shareApi = UMShareAPI.get(this);
            return shareApi;
        }
        return shareApi;
    }


    /**
     * Uses login_type 1, which shows the phone-login labels, and leaves result_ok false, so
     * finish() does not force RESULT_OK.
     */
    public static Intent createLoginIntent(Context context) {
        return createLoginIntentWithResult(context, false);
    }



    /**
     * A static bridge that lets other classes in the package reach the private buildTrackEvent of
     * a given activity instance.
     */
    static StatRecord buildTrackEventForActivity(LoginActivityNew activity,ActionType actionType,String target,Object params) {
        return activity.buildTrackEvent(actionType, target, params);
    }

    private final String TAG = LoginActivityNew.class.getSimpleName();

    /**
     * When loginStatus is true, finish() sets RESULT_OK on every way out, including a plain back
     * press with no login.
     */
    public static Intent createLoginIntentWithResult(Context context, boolean loginStatus) {
        Intent res = new Intent(context, LoginActivityNew.class);
        res.putExtra("login_type", 1);
        res.putExtra("result_ok", loginStatus);
        return res;
    }

    /**
     * With a non-null user, the action and the "old_user" extra make handleIntentAction pick a
     * flow from that user's id. A null user gives a bare intent, and onCreate then falls back to
     * login_type 1.
     */
    public static Intent createHistoryLoginIntent(Context context, UserInfo2 loginUser) {
        Intent intent = new Intent(context, LoginActivityNew.class);
        if (loginUser != null) {
            intent.setAction("ACTION_LOGIN_BY_HISTORY");
            Bundle bundle = new Bundle();
            bundle.putSerializable("old_user", loginUser);
            intent.putExtras(bundle);
        }
        return intent;
    }




    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // On Lollipop and later the content is laid out under a status bar that is drawn by the
        // app. initViews then pads each title bar by the status bar height so the bars are not
        // covered.
        Window window= getWindow();
        if (DroidUtil.isAtLeastLollipop() && window != null) {
            int flagNavStatus= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION|WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
            window.clearFlags(flagNavStatus);
            View decorView = window.getDecorView();
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
            decorView.setSystemUiVisibility(option);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        // keep the login screen out of screenshots and recents
        if (window != null){
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The layout must be inflated before initViews, because every field below is filled by
        // findViewById.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.act_login_new);
        AppInitializer.getInstance().initTasks();
        this.loginType = getIntent().getIntExtra("login_type", 1);
        this.changeMode = getIntent().getBooleanExtra("is_change", false);

        this.rootView = findViewById(R.id.act_login_root_view);
        ThemeManager.getInstance().attachView(this.rootView);

        this.application = (BaseApplication) getApplication();
        // This registration is what lets the application deliver events to executeEvent; onDestroy
        // undoes it.
        this.application.registerTtListener(this);

        Intent intent = getIntent();
        this.userName = intent.getStringExtra("user_name");
        this.authTokenType = intent.getStringExtra("authtokenType");
        this.confirmCredentials = intent.getBooleanExtra(confirmCredentialsExtra, false);

        // The order matters. initAreaCodePicker anchors on forwardBar, and handleIntentAction
        // writes into telEdit and accountEdit and clicks switchModeText, so initViews must run
        // first.
        initViews();
        initAreaCodePicker();
        handleIntentAction();
        // After the activity is recreated, this resumes a platform authorization that was in
        // flight, using the state saved in onSaveInstanceState, and routes its result to the
        // shared auth listener.
        getShareApi().fetchAuthResultWithBundle(this, savedInstanceState, getAuthListener());
        int channel = SettingService.getAppType();
        // Channels in this set keep the landing panel and its mobile icon. Any other channel opens
        // directly on the phone panel and sets useMobileLogin, so the phone panel's back button
        // and the Back key leave the screen instead of sliding back.
        if (channel == 0 || channel == 9||channel==10) {
            mobileIcon.setVisibility(View.VISIBLE);
            StatUploader.addToDB(buildTrackEvent(ActionType.view,"微信登录_button",null));
            StatUploader.addToDB(buildTrackEvent(ActionType.view,"手机登录_button",null));
        } else {
            this.useMobileLogin = true;
            this.weixinText.setVisibility(View.GONE);
            this.mobileIcon.setVisibility(View.GONE);
            if (channel == 25 || channel == 39) {
                this.sinaIcon.setVisibility(View.GONE);
            }
            // The phone panel's height is reset to wrap content before it is shown as the entry
            // screen.
            ViewGroup.LayoutParams p=this.mobileLayout.getLayoutParams();
            p.height=ViewGroup.LayoutParams.WRAP_CONTENT;
            this.mobileLayout.setLayoutParams(p);
            this.mobileLayout.setVisibility(View.VISIBLE);
            StatUploader.addToDB(buildTrackEvent(ActionType.view,"获取验证码_button",null));
            StatUploader.addToDB(buildTrackEvent(ActionType.view,"登录_button",null));
            if (DroidUtil.isThemeGroupTwo()) {
                sinaIcon.setVisibility(View.INVISIBLE);
                otherLoginView.setVisibility(View.INVISIBLE);
            }
        }

        channel = SettingService.getAppType();
        // The hw icon appears only when push switch 4 is on and the channel is 0 or 9; onClick
        // checks the switch again before signing in.
        boolean hwFlag = ChannelSwitch.usePush(4);
        if (hwFlag && (channel == 0 || channel == 9)) {
            hwIcon.setImageResource(R.drawable.icon_login_hw);
            hwIcon.setVisibility(View.VISIBLE);
        } else {
            hwIcon.setVisibility(View.GONE);
        }
        StatUploader.addToDB(buildTrackEvent(ActionType.view, PageName.page_self.name(), null).addPageHistoryMap(SupperActivity.buildBehaviorPath(this.getIntent())));
        SupperActivity.noopActivityHook(this);

        // If the helper throws, swipeBackEnabled stays false; getSwipeBackLayout then returns null
        // and every swipe-back call below turns into a no-op.
        try {
            swipeBackHelper = new SwipeBackActivityHelper(this);
            swipeBackHelper.onActivityCreate();
            swipeBackEnabled=true;
        } catch (Exception e) {
            swipeBackEnabled=false;
            e.printStackTrace();
        }


        SwipeBackLayout  swipeBackLayout = getSwipeBackLayout();
        if (swipeBackLayout != null) {
            swipeBackLayout.setEdgeTrackingEnabled(SwipeBackLayout.EDGE_LEFT);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // These analytics hooks are paired one for one with the calls in onPause.
        MobclickAgent.onResume(this);
        DroidUtil.notifyWaiTuiResume(this);
        PageTracker.onResume(this);
        AnalyticsHelper.init(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        DroidUtil.notifyWaiTuiPause(this);
        PageTracker.onPause(this, PageTracker.get_act_sr());
        AnalyticsHelper.onPause(this);
        // Hides the keyboard opened for the phone field; any failure is printed and ignored so
        // that pausing still completes.
        try {
            KeyBoardManager.getInstance(this).hideSoftInputFromView(this.telEdit);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton checkBox, boolean enabled) {
        if (enabled) {
            this.passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        } else {
            this.passwordEdit.setInputType(129);
        }

        int len = this.passwordEdit.getText().length();
        this.passwordEdit.setSelection(0, len);
    }

    /**
     * True when the phone panel is the entry screen and not an overlay. The phone panel's back
     * button and the Back key then finish the activity, and the phone-flow click stats are
     * recorded.
     */
    private boolean useMobileLogin = false;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a hw sign-in starts, the next result goes only to the proxy. The flag is cleared,
        // and the share API and the request-code checks are skipped for that one result.
        if (awaitingProxyResult) {
            forwardActivityResult(requestCode, resultCode, data);
            awaitingProxyResult = false;
            return;
        }
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request code 1 comes from the preference picker opened by the account-result
            // methods, and 3 comes from NewPwdWritActivity. For 3, finishing is skipped while a
            // code login is running, so that login's success path can finish instead.
            if (requestCode == 1) {
                setResult(RESULT_OK);
                finish();
            } else if (3 == requestCode) {
                if(valCodeProcessing.get()) return;
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    private void initViews() {
        this.forwardLayout = findViewById(R.id.act_login_forward_layout);
        this.loginDescText=(TextView)findViewById(R.id.login_desc);

        this.forwardBar = (RelativeLayout) findViewById(R.id.act_login_bar_forward);


        // Each title bar's back button is its child 0 and its label is child 1, so these lookups
        // depend on the order of children in the layout.
        this.backButton = this.forwardBar.getChildAt(0);
        RelativeLayout mobileTitleBar=(RelativeLayout)findViewById(R.id.act_login_bar_mobile);
        this.mobileBackButton=mobileTitleBar.getChildAt(0);

        this.mobileLayout = (LinearLayout) findViewById(R.id.act_login_by_mobile_layout);


        this.errorTipsText = (TextView) findViewById(R.id.act_login_err_tips);

        areaCodeText = (TextView) findViewById(R.id.act_login_show_c_name_and_code);

        this.telEdit = (EditText) findViewById(R.id.act_login_edit_tel);
        this.verifyCodeEdit = (EditText) findViewById(R.id.act_login_edit_verify);
        this.verifyButton = (TextView) findViewById(R.id.act_login_ob_verify_btn);
        this.actionButton = (TextView) findViewById(R.id.act_login_action_btn);

        // The two phone-panel fields share one watcher, which clears the error tip after any edit.
        telEdit.addTextChangedListener(textWatcher);
        verifyCodeEdit.addTextChangedListener(textWatcher);

        this.mobileBarLabel=(TextView)mobileTitleBar.getChildAt(1);
        this.mobileBackButton.setOnClickListener(this);

        this.verifyButton.setOnClickListener(this);
        this.actionButton.setOnClickListener(this);
        areaCodeText.setOnClickListener(this);

        // This is the initial value only; onCreate can later force it to true for channels outside
        // its set.
        this.useMobileLogin = (this.changeMode || this.loginType == 0 || this.loginType == 2);
        // Labels by mode. Change mode wins over loginType. Type 0 binds a phone, type 2 resets a
        // password, and any other type logs in.
        if(this.changeMode){
            this.actionButton.setText("更换");
            this.mobileBarLabel.setText("更换手机");
        }else{
            if(this.loginType!=0){
                if(this.loginType!=2){
                    this.actionButton.setText("登录");
                    this.mobileBarLabel.setText("手机号登录");
                }else{
                    this.actionButton.setText("下一步");
                    this.mobileBarLabel.setText("忘记密码");
                }
            }else{
                this.actionButton.setText("绑定");
                this.mobileBarLabel.setText("绑定手机");
            }

        }

        // When the phone panel is the entry screen, the landing panel and the reward tip are
        // hidden for good.
        if (this.useMobileLogin) {
            this.forwardLayout.setVisibility(View.GONE);

            this.mobileLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.act_login_reward_tip).setVisibility(View.GONE);
        }else{
            TextView loginActBarText=(TextView)forwardBar.getChildAt(1);
            loginActBarText.setText("账号登录");
        }

        this.switchModeText = (TextView) findViewById(R.id.act_login_switch_mode);
        this.switchModeDivider = (TextView) findViewById(R.id.act_login_switch_mode_divider);

        this.otherLoginView = findViewById(R.id.act_login_others);


        this.mobileIcon = (ImageView) findViewById(R.id.act_login_for_mobile);

        this.sinaIcon = (ImageView) findViewById(R.id.act_login_for_sina);
        this.hwIcon = (ImageView) findViewById(R.id.act_login_for_hw);

        this.weixinText = (TextView) findViewById(R.id.act_login_for_wx);
        // WeChat login stays disabled until the protocol checkbox is ticked; updateLoginButtons
        // keeps the two in step.
        this.weixinText.setEnabled(false); //默认禁用
        this.switchModeText.setOnClickListener(this);
        this.backButton.setOnClickListener(this);

        this.mobileIcon.setOnClickListener(this);
        this.sinaIcon.setOnClickListener(this);
        this.hwIcon.setOnClickListener(this);
        this.otherLoginView.setOnClickListener(this);
        this.weixinText.setOnClickListener(this);


        this.accountLayout = findViewById(R.id.act_login_sx_layout);
        RelativeLayout accountTitleBar=(RelativeLayout)findViewById(R.id.act_login_bar_after);
        TextView accountActBarText=(TextView)accountTitleBar.getChildAt(1);
        accountActBarText.setText("账号密码登录");
        this.accountBackButton =accountTitleBar.getChildAt(0);

        this.accountEdit = (EditText) findViewById(R.id.act_login_after_usr_edit);
        this.passwordEdit = (EditText) findViewById(R.id.act_login_after_pwd_edit);

        this.accountDivider = findViewById(R.id.act_login_after_usr_divider);
        this.passwordDivider = findViewById(R.id.act_login_after_pwd_divider);
        this.accountSubmitButton = (TextView) findViewById(R.id.act_login_after_sx_submit);
        this.forgetPasswordView = findViewById(R.id.act_login_after_forget_pwd);

        this.accountBackButton.setOnClickListener(this);
        this.accountEdit.setOnTouchListener(this);
        this.passwordEdit.setOnTouchListener(this);

        this.accountSubmitButton.setOnClickListener(this);
        this.forgetPasswordView.setOnClickListener(this);

        this.showPasswordCheckBox = (CheckBox) findViewById(R.id.act_login_after_is_show_pwd);
        this.showPasswordCheckBox.setOnCheckedChangeListener(this);
        // The account field gets focus and the keyboard at startup, even though the account panel
        // is not visible yet.
        focusField(this.accountDivider);
        if(DroidUtil.isAtLeastLollipop()){
            int statusBarHeight=DroidUtil.getStatusBarHeight(this);
            applyStatusBarPadding(this.forwardBar,statusBarHeight);
            applyStatusBarPadding(mobileTitleBar,statusBarHeight);
            applyStatusBarPadding(accountTitleBar,statusBarHeight);
            SupperActivity.setBackClickRipple(this.backButton);
            SupperActivity.setBackClickRipple(this.accountBackButton);
            SupperActivity.setBackClickRipple(this.mobileBackButton);
            getWindow().setStatusBarColor(DroidUtil.getStatusBarColor());
        }

        protocolText=(TextView)findViewById(R.id.id_use_and_server_tv);
        protocolCheckBox=(CheckBox)findViewById(R.id.login_protocol_cb);
        // Ticking the box enables WeChat login and hides the description text. Tapping the
        // container goes through performClick, so this same listener runs either way.
        protocolCheckBox.setOnCheckedChangeListener((button, checked) -> this.updateLoginButtons(button, checked));
        findViewById(R.id.login_protocol_cb_container).setOnClickListener(view -> this.toggleProtocolCheck(view));
        setupProtocolText();
    }

    private void updateLoginButtons(CompoundButton button, boolean checked) {
        weixinText.setEnabled(checked);
        loginDescText.setVisibility(checked?View.INVISIBLE:View.VISIBLE);
    }

    private void toggleProtocolCheck(View view) {
        protocolCheckBox.performClick();
    }

    /**
     * Builds the agreement sentence with two clickable titles. The span offsets below are fixed
     * character positions in this exact text, so any change to the wording means recounting them.
     */
    private void setupProtocolText() {
        String protocolLink="《用户协议》";
        String privacyLink="《隐私协议》";
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append("登录即代表您已阅读并同意");
        sb.append(protocolLink);
        sb.append("及");
        sb.append(privacyLink);
        sb.append("的全部内容");
        int linkColor = Color.parseColor("#00c6ff");
        ColoredClickableSpan clickableSpan = new ColoredClickableSpan(linkColor);
        clickableSpan.setClickListener(view -> this.openUserAgreement(view));
        // The lead-in is 12 characters, so the first six-character title covers 12 to 18. The
        // one-character joiner sits at 18, so the second title covers 19 to 25.
        sb.setSpan(clickableSpan, 12, 18, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ColoredClickableSpan privacySpan = new ColoredClickableSpan(linkColor);
        privacySpan.setClickListener(view -> this.openPrivacyPolicy(view));
        sb.setSpan(privacySpan, 19, 25, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        // Without a link movement method the spans would not get clicks. The transparent highlight
        // stops a colored flash when a span is tapped.
        protocolText.setMovementMethod(LinkClickMovementMethod.getInstance());
        protocolText.setHighlightColor(Color.TRANSPARENT);
        protocolText.setText(sb);

    }

    private void openUserAgreement(View view) {
        GuideActivity.openUserAgreement(this);
    }

    private void openPrivacyPolicy(View view) {
        GuideActivity.openPrivacyPolicy(this);
    }

    /**
     * Grows the bar by the status bar height and pads its top by the same amount, so its content
     * keeps its old height. For example, a 48px bar with a 24px status bar becomes 72px tall with
     * 24px of top padding. The bar must sit in a LinearLayout, or the cast fails.
     */
    private void applyStatusBarPadding(View targetView,int statusHeight){
        LinearLayout.LayoutParams atp= (LinearLayout.LayoutParams) targetView.getLayoutParams();
        atp.height+=statusHeight;
        targetView.setLayoutParams(atp);
        targetView.setPadding(0,statusHeight,0,0);
    }

    /**
     * Any platform name outside the three known ones, null included, clicks switchModeText. That
     * opens the account panel, or just shows the agreement toast if the box is unticked.
     */
    private void loginByPlatform(String plat) {
        if ("weixin".equals(plat)) {
            clearPlatformAuth(SHARE_MEDIA.WEIXIN);
        } else if ("sina".equals(plat)) {
            clearPlatformAuth(SHARE_MEDIA.SINA);
        } else if ("qq".equals(plat)) {
            clearPlatformAuth(SHARE_MEDIA.QQ);
        } else {
            this.switchModeText.performClick();
        }
    }

    /**
     * The history branch matches the suffixes added by buildPlatformUid, ignoring case. For
     * example, "12345QQ" lowercases to "12345qq" and restarts QQ auth. An id with no suffix
     * prefills the phone field if the user has a number; otherwise it prefills the account field
     * and opens the account panel.
     */
    private void handleIntentAction() {
        String action = getIntent().getAction();
        if ("ACTION_LOGIN_BY_PLATFORM".equals(action)) {
            String plat = getIntent().getStringExtra("plat");
            loginByPlatform(plat);
        } else if ("ACTION_LOGIN_BY_HISTORY".equals(action)) {
            Bundle bundle = getIntent().getExtras();
            UserInfo2 userInfo = (UserInfo2) bundle.getSerializable("old_user");

            if (userInfo != null && !StringUtil.isEmpty(userInfo.getUserID())) {

                String uid = userInfo.getUserID().trim();
                if (StringUtil.toLowerCase(uid).endsWith("qq")) {
                    clearPlatformAuth(SHARE_MEDIA.QQ);
                } else if (StringUtil.toLowerCase(uid).endsWith("sina")) {
                    clearPlatformAuth(SHARE_MEDIA.SINA);
                } else if (StringUtil.toLowerCase(uid).endsWith("weixin")) {
                    clearPlatformAuth(SHARE_MEDIA.WEIXIN);
                } else if (StringUtil.isNotEmpty(userInfo.getTel())) {
                    try {
                        this.telEdit.setText(userInfo.getTel());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                } else {
                    this.accountEdit.setText(uid);
                    this.switchModeText.performClick();
                }
            }
        }
    }

    public static EventScope createLogSource(){
        return new EventScope(LoginActivityNew.class.getName());
    }

    @Override
    public void executeEvent(AppEvent appEvent) {

        // Only WHAT_UPPER_E is acted on, and only when both "uid" and "pwd" are non-blank after
        // trimming; they then start a code login. Other events are ignored, and a bad cast in the
        // extras is printed and dropped.
        if (appEvent.getWhat() == SettingService.WHAT_UPPER_E) {
            try {
                String uid = (String) appEvent.getExtra().get("uid");
                String pwd = (String) appEvent.getExtra().get("pwd");
                if(uid!=null&&uid.trim().length()>0&&pwd!=null&&pwd.trim().length()>0)
                loginWithValCode(uid,pwd);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

    }

    @Override
    public void executeMessage(Message msg) {
    }

    @Override
    public void sendEvent(AppEvent appEvent) {

        // Events sent from here without a source are stamped with this activity's scope before the
        // application dispatches them.
        if(appEvent.getFrom() == null){
            appEvent.setFrom(LoginActivityNew.createLogSource());
        }
        application.sendEvent(appEvent);
    }

    @Override
    public void finish() {
        // With the result_ok extra set, every way out reports RESULT_OK, whether or not a login
        // happened.
        if (getIntent().getBooleanExtra("result_ok", false)) {
            setResult(Activity.RESULT_OK);
        }
        super.finish();

        try {
            KeyBoardManager.getInstance(this).hideSoftInputFromView(this.telEdit);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The default area code; the picker listener replaces it, and validatePhone and
     * ValidateCodeTask read it.
     */
    private String countryCode = "86";

    /**
     * Stores the trimmed number in the tel field, which verifyCode, bindCurrentUser and
     * handleLoginResult read later. The 11-digit rule applies only to code 86. For example,
     * "1380000000" (10 digits) fails under 86, while five digits pass under code 1. Success clears
     * the error tip.
     */
    private boolean validatePhone(){
        tel = this.telEdit.getText().toString().trim();

        if(StringUtil.isEmpty(countryCode)){
            errorTipsText.setText("国家区号未选择选择");
            return false;
        }

        if (TextUtils.isEmpty(tel)) {
            this.errorTipsText.setText("请输入手机号");
            return false;
        }

        if("86".equals(countryCode)&&tel.length() != 11) {
            this.errorTipsText.setText("手机号输入不合法");
            return false;
        }

        errorTipsText.setText("");
        return true;
    }

    /**
     * Dispatches by identity of the tapped view. The protocol checkbox gates the login-starting
     * buttons, but not the code request, the phone change or the back and forgot-password buttons.
     */
    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
            return;
        }
        else if(v == areaCodeText){
            areaCodePicker.show();
        }else if (v == verifyButton) {
            if (useMobileLogin) {
                StatUploader.addToDB(buildTrackEvent(ActionType.click,"获取验证码_button",null));
            }
            if (!validatePhone()) {
                return;
            }

            if (!NetworkUtil.isAvailable(this)) {
                ToastUtil.show(this, "网络不可用，请检测");
                return;
            }

            requestVerifyCodeIfValid(tel,countryCode);

        } else if (v == this.actionButton) {

            if(!validatePhone()){
                return;
            }

            // Unlike the phone number, the entered code is not trimmed before the emptiness check
            // or the request.
            String verifyCode = this.verifyCodeEdit.getText().toString();

            if (TextUtils.isEmpty(verifyCode)) {
                this.errorTipsText.setText("请输入验证码");
                return;
            }

            // Change mode takes the stored user's current number as the old number and skips the
            // protocol check.
            if (changeMode) {
                UserInfo2 userInfo = AppPreferences.getUserInfo();
                if (userInfo == null) {
                    this.errorTipsText.setText("请先登录");
                    return;
                }
                changeMobile(userInfo.getTel(), tel, verifyCode);
                return;
            }

            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }

            verifyCode(verifyCode);
            if (useMobileLogin) {
                StatUploader.addToDB(buildTrackEvent(ActionType.click,"登录_button",null));
            }
            DroidUtil.reportEventWithKeyValue("Login_Mode", "手机号");
        } else if (v == this.switchModeText) {
            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }
            // The landing buttons are disabled while the account panel covers them; the animator
            // listener enables them again after the panel slides back out.
            ViewAnimations.fadeOut(this.forwardLayout, null);
            setLoginButtonsEnabled(false);
            this.accountLayout.setVisibility(View.VISIBLE);
            ViewAnimations.slideInX(this.accountLayout, this.forwardBar.getWidth(), null);
            StatUploader.addToDB(buildTrackEvent(ActionType.click,"账号密码登录_button",null));

        } else if (v == this.otherLoginView) {
            // no action

        } else if (v == this.accountBackButton) {

            switchToPanel(this.accountLayout);

        } else if (v == this.accountSubmitButton) {

            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }

            if (NetworkUtil.isAvailable(this)) {
                String act = this.accountEdit.getText().toString();
                String pwd = this.passwordEdit.getText().toString();
                // Account and password are sent untrimmed; loginWithPassword rejects empty values
                // with a toast.
                loginWithPassword(act, pwd);
                DroidUtil.reportEventWithKeyValue("Login_Mode", "帐号密码");
            } else {
                ToastUtil.show(this, "网络不可用，请检测");
            }

        } else if (v == this.forgetPasswordView) {
            startActivity(ForgetPasswordActivity.createIntent(this));
        } else if (v == this.sinaIcon) {
            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }
            clearPlatformAuth(SHARE_MEDIA.SINA);
            StatUploader.addToDB(buildTrackEvent(ActionType.click,"微博登录_button",null));
            DroidUtil.reportEventWithKeyValue("Login_Mode", "新浪微博");
        } else if (v == this.weixinText) {
            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }
            loginByWeixin();
        } else if (v == this.hwIcon) {
            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }


            // The push switch is read again at tap time, so the tap does nothing if the switch
            // turned off after onCreate.
            boolean hwFlag = ChannelSwitch.usePush(4);
            if (hwFlag) {
                loginWithHuawei();
            }
        }else if(v==this.mobileBackButton){
            // As the entry screen, the phone panel closes the activity; as an overlay, it slides
            // back to the landing panel.
            if(useMobileLogin){
                finish();
            }else{
                switchToPanel(mobileLayout);
            }
        }else if(v==this.mobileIcon){
            if(!protocolCheckBox.isChecked()){
                ToastUtil.show(this,"请同意并勾选相关协议");
                return;
            }

            // Same overlay steps as the account panel: fade the landing panel, lock its buttons,
            // then slide the phone panel in from the bar's width.
            ViewAnimations.fadeOut(this.forwardLayout, null);
            setLoginButtonsEnabled(false);
            this.mobileLayout.setVisibility(View.VISIBLE);
            ViewAnimations.slideInX(this.mobileLayout, this.forwardBar.getWidth(), null);
            StatUploader.addToDB(buildTrackEvent(ActionType.click,"手机登录_button",null));
        }
    }

    private void loginByWeixin() {
        // The installed check runs before any auth work; without the app, only a toast is shown.
        if (getShareApi().isInstall(this, SHARE_MEDIA.WEIXIN)) {
            clearPlatformAuth(SHARE_MEDIA.WEIXIN);
            StatUploader.addToDB(buildTrackEvent(ActionType.click,"微信登录_button",null));
            DroidUtil.reportEventWithKeyValue("Login_Mode", "微信");
        } else {
            ToastUtil.show(this, "请先安装微信");
        }
    }

    /**
     * Set in onDestroy; after that showProgress refuses to open a dialog and returns null.
     */
    boolean destroyed = false;

    /**
     * Takes a divider view as the key for which field to focus, then shows the keyboard on that
     * field; any other view does nothing.
     */
    private void focusField(View field) {
        KeyBoardManager boardManager = KeyBoardManager.getInstance(this);
        if (field == this.accountDivider) {
            this.accountEdit.requestFocus();
            boardManager.showSoftInput(this.accountEdit);
        } else if (field == this.passwordDivider) {
            this.passwordEdit.requestFocus();
            boardManager.showSoftInput(this.passwordEdit);
        }
    }

    protected HashMap<Key<?>, Object> scopedObjectMap = new HashMap<Key<?>, Object>();

    @Override
    public Map<Key<?>, Object> getScopedObjectMap() {
        return scopedObjectMap;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The down event on either field is consumed after focus moves through focusField, so the
        // field's default touch handling does not run for it. Every other event passes through.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            if (view == this.accountEdit) {
                focusField(this.accountDivider);
                return true;
            } else if (view == this.passwordEdit) {
                focusField(this.passwordDivider);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first Back press closes whichever overlay is open. It finishes a history-login
        // screen directly. Otherwise the default handling runs. Repeated key events are ignored.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (this.accountLayout.getVisibility() == View.VISIBLE) {
                switchToPanel(this.accountLayout);
                return true;
            }

            if (this.mobileLayout.getVisibility() == View.VISIBLE&&!useMobileLogin) {
                switchToPanel(this.mobileLayout);
                return true;
            }

            if ("ACTION_LOGIN_BY_HISTORY".equals(getIntent().getAction())) {
                finish();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The landing panel fades in while the given panel slides out. The animator listener hides the
     * panel only when the slide ends. The keyboard is hidden using the account field.
     */
    private void switchToPanel(View panel){
        ViewAnimations.fadeIn(this.forwardLayout, null);
        ViewAnimations.slideOutX(panel, this.forwardBar.getWidth(), this.animatorListener);
        KeyBoardManager.getInstance(this).hideSoftInputFromView(this.accountEdit);
    }

    private AlertDialog progressDialog = null;




    /**
     * On slide-out end, this hides whichever overlay is still visible and enables the landing
     * buttons again. The phone panel is never hidden while it is the entry screen.
     */
    Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (accountLayout.getVisibility() == View.VISIBLE) {
                accountLayout.setVisibility(View.GONE);
                setLoginButtonsEnabled(true);
            }
            if(mobileLayout.getVisibility()==View.VISIBLE&&!useMobileLogin){
                mobileLayout.setVisibility(View.GONE);
                setLoginButtonsEnabled(true);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            errorTipsText.setText("");
        }
    };

    //region=============================areCodePicker===============================================

    private CountryCodePopup areaCodePicker=null;

    /**
     * The popup anchors on forwardBar, so initViews must have run. A selection updates countryCode
     * and the label; code "1" with a country name N shows "N +1".
     */
    private void initAreaCodePicker(){
        areaCodePicker=CountryCodePopup.create(this,forwardBar);
        areaCodePicker.setListener(new CountryCodePopup.OnCountrySelectedListener() {
            @Override
            public void onCountrySelected(String code, String countryName) {
                countryCode=code;
                areaCodeText.setText(countryName+" +"+code);
            }
        });
    }


    //endregion

    private void clearPlatformAuth(SHARE_MEDIA platformMedia) {
        // Each platform login starts by deleting the stored grant. Only when the delete completes
        // does the listener request fresh profile data, which then goes to the shared auth
        // listener.
        getShareApi().deleteOauth(this, platformMedia, new PlatformAuthListener());
    }

    /**
     * Handles the delete step. Completion moves on to fetching profile data; an error or cancel
     * just closes the progress dialog.
     */
    private class PlatformAuthListener implements UMAuthListener {

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            getShareApi().getPlatformInfo(LoginActivityNew.this, platform, getAuthListener());
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            dismissProgress();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            dismissProgress();
        }

        @Override
        public void onStart(SHARE_MEDIA platform) {

        }
    }

    /**
     * Tags the platform id so the platform can be recovered from it. For example, "abc" from SINA
     * becomes "abcsina", and QQ and QZONE both add "QQ". Any other medium returns the id
     * unchanged.
     */
    private String buildPlatformUid(SHARE_MEDIA media, String uid) {
        if (media == SHARE_MEDIA.DOUBAN) {
            uid = uid + "db";
        } else if (media == SHARE_MEDIA.SINA) {
            uid = uid + "sina";

        } else if (media == SHARE_MEDIA.QQ || SHARE_MEDIA.QZONE == media) {
            uid = uid + "QQ";

        } else if (media == SHARE_MEDIA.WEIXIN) {
            uid = uid + "weixin";
        }
        return uid;
    }

    // derives the platform account key from the platform uid
    private String normalizeUserKey(String uid) {
        // A worked example: "Ab9Cd" lowercases to "ab9cd". Then 9 becomes 0, a becomes 1, b
        // becomes 2, c becomes 3 and d becomes 4, giving "12034". The replacements only produce
        // digits, so they never chain, and letters from e to z pass through unchanged.
        return uid.toLowerCase().replaceAll("9", "0").replaceAll("a", "1").replaceAll("b", "2").replaceAll("c", "3").replaceAll("d", "4");
    }

    private void onLoginSuccess(String loginType) {
        MobclickAgent.onEvent(getApplicationContext(),"login_in");
        finishLogin();
    }

    /**
     * The account result is handed back first. The app-wide update and login events follow. The
     * reward-ad count is then stored with a floor of 1, so 0 becomes 1 and 3 stays 3. Failures in
     * the last two steps are printed and ignored.
     */
    private void finishLogin() {

        String loginWhere = getIntent().getStringExtra("where_are_you_from");
        if (!confirmCredentials) {
            returnAccountResult(userName, password);
        } else {
            returnAccountResultWithPassword(true);
        }
        MainActivity.sendUpdateEvent();

        try {
            sendEvent(new AppEvent(EventScope.any, SettingService.EVENT_LOGIN_SUCCESS));
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AppPreferences.setWelfareRewardAdNumber(Math.max(1, AppPreferences.getServerConfig().getD01()));

            KeyBoardManager.getInstance(this).hideSoftInputFromView(this.telEdit);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The token is attached only when the requested token type equals the account type, which is
     * the package name. If no hobby is picked yet, the picker opens with request code 1, and
     * finishing waits for its RESULT_OK in onActivityResult.
     */
    private void returnAccountResult(String username, String token) {
        final Intent intent = new Intent();
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, getAccountType());
        if (getAccountType().equals(authTokenType)) {
            intent.putExtra(AccountManager.KEY_AUTHTOKEN, token);
        }
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        if(!AppPreferences.isHobbySelected()){
            Intent hobbyIntent=PreferenceChoiceActivity.createIntent(this,new EventScope(LoginActivityNew.class.getName()));
            startActivityForResult(hobbyIntent,1);
        }else {
            finish();
        }
    }

    /**
     * Stores the password on the AccountManager account and reports success through
     * "booleanResult"; a failed store is printed and does not stop the result.
     */
    private void returnAccountResultWithPassword(boolean status) {
        Account account = new Account(userName, getAccountType());
        try {
            SupperApplication.getAccountManager().setPassword(account, password);
        } catch (Exception e) {
            e.printStackTrace();
        }

        final Intent intent = new Intent();
        intent.putExtra("booleanResult", status);
        setAccountAuthenticatorResult(intent.getExtras());
        setResult(RESULT_OK, intent);
        if(!AppPreferences.isHobbySelected()){
            Intent hobbyIntent=PreferenceChoiceActivity.createIntent(this,new EventScope(LoginActivityNew.class.getName()));
            startActivityForResult(hobbyIntent,1);
        }else {
            finish();
        }
    }

    public static String getAccountType() {
        String packageName = SupperApplication.getInstance().getPackageName();
        return packageName;
    }

    /**
     * If a dialog is already showing, it is returned unchanged and its message is not updated.
     * After onDestroy the method returns null and opens nothing.
     */
    private AlertDialog showProgress(String msg) {
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            return this.progressDialog;
        } else if (this.destroyed) {
            this.progressDialog = null;
            return null;
        }
        this.progressDialog = BaseActivity.showProgressDialog(this, msg);
        return this.progressDialog;

    }

    /**
     * Safe to call more than once, which several task callbacks do.
     */
    private void dismissProgress() {
        if (this.progressDialog == null) {
            return;
        }
        this.progressDialog.dismiss();
        this.progressDialog = null;
    }




    private void loginWithPassword(final String username, String password) {

        if (TextUtils.isEmpty(username)) {
            ToastUtil.show(this, "请输入用户名");
            return;
        }

        if (TextUtils.isEmpty(password)) {
            ToastUtil.show(this, "请输入密码");
            return;
        }

        // The keyboard is hidden before the task runs so the progress dialog is not covered.
        KeyBoardManager.getInstance(this).hideSoftInputFromAct(this);
        UserLoginTask userLoginTask = new UserLoginTask(this, username, password, "processLogin") {
            @Override
            protected void onPreExecute() throws Exception {
                showProgress("登录中...");
            }

            @Override
            protected void onSuccess(UserInfo2 userInfo) throws Exception {
                super.onSuccess(userInfo);
                // A null user with no exception clears the register flag and asks the user to log
                // in again.
                if (userInfo != null) {
                    UserLoadTask.trackLogin(userInfo, PageName.login,
                            SupperActivity.getFromAddressOf(LoginActivityNew.this.getIntent()),
                            "完成登录", UserLoadTask.getLoginTypeText(username, userInfo),
                            SupperActivity.buildBehaviorPath(LoginActivityNew.this.getIntent()));
                    onLoginSuccess(userInfo.getTel());
                } else {
                    DroidUtil.setWaiTuiRegister(RegisterType.pwd.name(), false);
                    ToastUtil.show(LoginActivityNew.this, "用户不存在，请重新登录");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                DroidUtil.setWaiTuiRegister(RegisterType.pwd.name(), false);
                String msg = "登录失败，" + e.getMessage();
                ToastUtil.show(LoginActivityNew.this, msg);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                dismissProgress();
            }
        };
        userLoginTask.execute();
    }

    /**
     * An unsupported area code returns silently and leaves the button enabled. Otherwise the
     * button stays disabled until the countdown ends or the request fails.
     */
    private void requestVerifyCodeIfValid(final String tel,final String countryCode){
        if (AppPreferences.isNotSupported(countryCode)) {
            return;
        }
        verifyButton.setEnabled(false);
        requestVerifyCode(tel);
    }

    /**
     * True from the start of a code login until its task's onFinally; onActivityResult reads it to
     * avoid finishing early.
     */
    private volatile AtomicBoolean valCodeProcessing = new AtomicBoolean(false);

    /**
     * The flag is set before the task starts and cleared in onFinally, so it is cleared on both
     * success and failure.
     */
    private void loginWithValCode(final String uid, String val_code) {
        valCodeProcessing.set(true);
        UserLoginTask userLoginTask = new UserLoginTask(this, uid, val_code, "processLoginByValCode") {

            @Override
            protected void onPreExecute() throws Exception {
                showProgress("登录中...");
            }

            @Override
            protected void onSuccess(UserInfo2 userInfo) throws Exception {
                super.onSuccess(userInfo);
                UserLoadTask.trackLogin(userInfo, PageName.login,
                        SupperActivity.getFromAddressOf(LoginActivityNew.this.getIntent()),
                        "完成登录", UserLoadTask.getLoginTypeText(uid, userInfo),
                        SupperActivity.buildBehaviorPath(LoginActivityNew.this.getIntent()));
                onLoginSuccess(null);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                dismissProgress();

                valCodeProcessing.set(false);
            }
        };

        userLoginTask.execute();
    }

    /**
     * A true result from UsernameCheckTask starts the countdown. False or an exception puts a
     * message in the error tip and enables the button again.
     */
    private void requestVerifyCode(final String tel) {

        UsernameCheckTask usernameCheckTask = new UsernameCheckTask(this, tel) {
            @Override
            protected void onPreExecute() throws Exception {
                showProgress("正在获取验证码");

            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean usernameExist = (Boolean) result;
                if (usernameExist) {
                    startCountDown();
                } else {
                    LoginActivityNew.this.errorTipsText.setText("验证码发送失败，稍后再试");
                    verifyButton.setEnabled(true);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                verifyButton.setEnabled(true);
                errorTipsText.setText(e.getMessage());
            }

            @Override
            protected void onFinally() throws RuntimeException {
                dismissProgress();
            }
        };
        usernameCheckTask.execute();
    }

    /**
     * Cleanup comes first: theme, share API, listener, timer, popup and proxy. After that,
     * navigation is skipped for a ForgetPasswordActivity subclass or when the widget flag is set.
     * Otherwise the bookshelf is refreshed if MainActivity is alive, or main opens at tab 1.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ThemeManager.getInstance().detachView(this.rootView);
        UMShareAPI.get(this).release();
        destroyed = true;
        if (this.application != null) {
            this.application.unRegisterTtListener(this);
        }
        if (null != countDownTimer) {
            countDownTimer.cancel();
        }

        try {
            if(areaCodePicker!=null){
                areaCodePicker.release();
            }
        }catch (Exception ex){ex.printStackTrace();}

        destroyLoginProxy();

        if (getClass().getName().equals(ForgetPasswordActivity.class.getName())) {
            return;
        }

        if (AppPreferences.isWidgetFlagFromV1()) {
            return;
        }

        if (MainActivity.isAlive()) {
            sendEvent(new AppEvent(new EventScope(BookShelfFragment.class.getName()), SettingService.EVENT_REFRESH_BOOKSHELF));
        } else {
            Intent intent = MainActivity.createIntentForTab(this, 1);
            startActivity(intent);
        }
    }

    /**
     * These are the landing-panel buttons that an overlay panel covers. The WeChat button is not
     * in the list; the protocol checkbox controls it.
     */
    private void setLoginButtonsEnabled(boolean enabled) {
        switchModeText.setEnabled(enabled);
        backButton.setEnabled(enabled);
        sinaIcon.setEnabled(enabled);
        mobileIcon.setEnabled(enabled);
        hwIcon.setEnabled(enabled);
    }

    /**
     * The password argument is the normalized user key built in LoginAuthListener. A null result
     * only closes the progress dialog.
     */
    private void loginByThirdParty(final String userName, final String nick, final String avatar, final String password, final SHARE_MEDIA media, String openId) {
        showProgress("");
        OtherPlatformLoginTask otherPlatformLoginTask = new OtherPlatformLoginTask(this, userName, nick, avatar, password, media, openId) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                UserInfo2 userInfo2 = (UserInfo2) result;
                super.onSuccess(userInfo2);
                if (userInfo2 != null) {
                    LoginActivityNew.this.setResult(RESULT_OK);
                    UserLoadTask.trackLogin(userInfo2, PageName.login,
                            SupperActivity.getFromAddressOf(LoginActivityNew.this.getIntent()),
                            "完成登录", UserLoadTask.getLoginTypeText(userName, userInfo2),
                            SupperActivity.buildBehaviorPath(LoginActivityNew.this.getIntent()));
                    onLoginSuccess(userInfo2.getTel());
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                dismissProgress();
            }
        };
        otherPlatformLoginTask.execute();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }


    private UMAuthListener authListener = null;

    /**
     * One listener instance is shared by fetchAuthResultWithBundle in onCreate and by
     * getPlatformInfo after each grant delete.
     */
    private UMAuthListener getAuthListener() {
        if (authListener == null) {
            authListener = new LoginAuthListener();
        }

        return authListener;
    }

    private class LoginAuthListener implements UMAuthListener {
        @Override
        public void onStart(SHARE_MEDIA platform) {
            showProgress("");

        }

        @Override
        public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data) {
            // Empty profile data ends the attempt with a toast before any id handling.
            if (data == null || data.size() == 0) {
                ToastUtil.show(getApplicationContext(), "获取平台信息失败,info is null");
                dismissProgress();
                return;
            }

            String uid = data.get("uid");
            String openId = null;
            // For WeChat and its circle, "openid" becomes the account id, and the openId argument
            // carries "uid", falling back to "unionid". For other platforms, openId stays null.
            if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
                uid = data.get("openid");
                openId = data.get("uid");
                if (StringUtil.isEmpty(openId)) {
                    openId = data.get("unionid");
                }
            }

            if (StringUtil.isEmpty(uid)) {
                ToastUtil.show(getApplicationContext(), "获取平台信息失败,uid为空,");
                dismissProgress();
                return;
            }

            // For example, Sina id "Ab9" becomes "Ab9sina" and the key becomes "120sin1". The
            // tagged id is the user name, and the key is passed as the password.
            uid = buildPlatformUid(platform, uid);
            String userkey = normalizeUserKey(uid);


            String name = data.get("name");
            String avatar = data.get("iconurl");

            loginByThirdParty(uid, name, avatar, userkey, platform, openId);
        }

        @Override
        public void onError(SHARE_MEDIA platform, int action, Throwable t) {
            dismissProgress();
            if (action != 2) {
                ToastUtil.show(getApplicationContext(), "登录失败,status=" + action);

            }
        }

        @Override
        public void onCancel(SHARE_MEDIA platform, int action) {
            dismissProgress();
        }
    }

    /**
     * Shows the remaining seconds on the button and enables it again at the end.
     * millisUntilFinished is divided by 1000 as a whole number, so 59,500 ms left shows 59.
     */
    static class SendCodeTimer extends CountDownTimer {
        private TextView textView;

        public SendCodeTimer(long millisInFuture, long countDownInterval, TextView textView) {
            super(millisInFuture, countDownInterval);
            this.textView = textView;
        }

        @Override
        public void onFinish() {
            this.textView.setText("重新获取");
            this.textView.setEnabled(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            String str = "重新获取" + (millisUntilFinished / 1000) + "S";
            // Only the label part of the text gets the highlight color; the seconds keep the
            // view's own style.
            this.textView.setText(TextHighlighter.highlightFirst(str, "重新获取", 0x80ffffff));
        }
    }

    private void verifyCode(final String code) {

        KeyBoardManager.getInstance(this).hideSoftInputFromAct(this);
        // Relies on tel set by validatePhone in onClick. It sends the area code, number, code and
        // loginType together.
        ValidateCodeTask validateCodeTask = new ValidateCodeTask(this, countryCode,tel, code, loginType) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgress("正在验证...");
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean checkResult = (Boolean) result;
                super.onSuccess(checkResult);
                dismissProgress();
                // A true result passes the task's extend info to handleLoginResult; false or null
                // shows a retry message instead.
                if (checkResult != null && checkResult) {
                    LoginActivityNew.this.errorTipsText.setText("");
                    LoginActivityNew.this.handleLoginResult(getExtendInfo());
                } else {
                    LoginActivityNew.this.errorTipsText.setText("验证失败，请重新验证");
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                dismissProgress();
                LoginActivityNew.this.errorTipsText.setText("验证码输入有误，请重新提交");
            }
        };
        validateCodeTask.execute();

    }


    /**
     * A DataException opens a dialog whose dismissal finishes the activity. Other errors show a
     * toast. A false result only closes the progress dialog.
     */
    private void bindMobile(final String uid, final String newMobile) {
        final UserBindTask userBindTask = new UserBindTask(this, uid, newMobile) {
            @Override
             protected  void onException(Exception e) throws  RuntimeException{
                if (e instanceof DataException) {
                    SupperActivity.showMessageDialog(LoginActivityNew.this, "提示", e.getMessage(), "确定",new DialogUtils.DialogCloseListener() {
                        @Override
                        public void onDismiss(Context context, Bundle bundle) {
                           if(context instanceof Activity){
                               ((Activity)context).finish();
                           }
                        }
                    }, null);
                } else {
                    ToastUtil.show(getContext(), "绑定手机失败，请重试!");
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgress("正在绑定手机...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                dismissProgress();
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                Boolean aBoolean = (Boolean) result;
                super.onSuccess(aBoolean);
                if (aBoolean) {
                    ToastUtil.show(getContext(), "绑定手机成功");
                    UserInfo2 uif= AppPreferences.getUserInfo();

                    if(uif!=null){
                        String _md5= getPassword();

                        // The hash to send falls back to the MD5 of the user id when the task has
                        // no password or the user is temporary.
                        if(StringUtil.isEmpty(_md5)||uif.isTempUser()){
                            _md5=Md5Util.toMd5_2(uif.getUserID());
                        }
                        MainActivity.sendMessageEvent(BaseApplication.getDefaultMessageSender(),
                                LoginActivityNew.createLogSource(),
                                getTel(),
                                _md5);
                    }

                    // Broadcasts the bound number to all scopes under "bindTel" before the screen
                    // closes.
                    AppEvent appEvent=new AppEvent(LoginActivityNew.createLogSource(), EventScope.any);
                    appEvent.setWhat(SettingService.EVENT_BIND_TEL);
                    HashMap<String,String> params=new HashMap<>();
                    params.put("bindTel",getTel());
                    appEvent.setExtra(params);
                    LoginActivityNew.this.sendEvent(appEvent);


                    LoginActivityNew.this.finish();
                }
            }
        };

        userBindTask.execute();
    }

    private void bindCurrentUser() {
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo == null) {
            ToastUtil.show(this, "请先登录");
            return;
        }

        bindMobile(userInfo.getUserID(), tel);
    }

    /**
     * Called after code verification and from the hw sign-in callback with a "userTick" entry. For
     * type 1, empty data opens password setup as a new registration under request code 3.
     * Otherwise it sends a login event with the tick. Type 2 opens the reset screen and finishes
     * straight away.
     */
    private void handleLoginResult(Map<String, String> data) {
        if (this.loginType == 0) {
            bindCurrentUser();
        } else if (this.loginType == 1) {
            if (data == null || data.size() < 1) {
                startActivityForResult(NewPwdWritActivity.createIntent(this, UserBindTask.BindType.Register, tel), 3);
            } else {
                MainActivity.sendLoginWithLocationEvent(BaseApplication.getDefaultMessageSender(), LoginActivityNew.createLogSource(), LoginActivityNew.createLogSource(), tel, data.get("userTick"));
            }
        } else if (this.loginType == 2) {
            startActivityForResult(NewPwdWritActivity.createIntent(this, UserBindTask.BindType.Set, tel), 3);

            finish();
        } else {
            ToastUtil.show(this, "验证错误，ErrorLoginType:" + this.loginType);
        }
    }

    /**
     * Any running timer is cancelled first so that two timers never write to the button. The
     * progress dialog is closed in every case.
     */
    private void startCountDown() {
        ToastUtil.show(this, "验证码已发送成功,请注意查收");
        this.verifyCodeEdit.requestFocus();
        try {
            if (countDownTimer != null) {
                countDownTimer.cancel();
            }
            countDownTimer = new SendCodeTimer(60 * 1000, 1000, this.verifyButton);
            countDownTimer.start();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            dismissProgress();
        }
    }

    private void changeMobile(String oldMobile, String newMobile, String verifyCode) {
        // Sends the old number, the new number and the code for verification in a single task; the
        // error tip shows the failure message.
        VerifyCredentialsTask verifyCredentialsTask = new VerifyCredentialsTask(this, oldMobile, newMobile, verifyCode) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgress("正在更改...");
            }

            @Override
            protected void onSuccess(Object result) throws Exception {
                super.onSuccess((Boolean) result);
                ToastUtil.show(getContext(), "更改手机号成功!");
                MainActivity.sendLocationEvent(BaseApplication.getDefaultMessageSender(), LoginActivityNew.createLogSource());
                // After success, the stored user's number is replaced with the new one so later
                // reads of AppPreferences see it.
                UserInfo2 oldUser = AppPreferences.getUserInfo();
                if (oldUser != null) {
                    oldUser.setTel(getNewMobile());
                    AppPreferences.setUserInfo2(oldUser, "LoginActivity");
                }
                LoginActivityNew.this.finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                String msg = "更改失败，" + e.getMessage();
                errorTipsText.setText(msg);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                dismissProgress();
            }
        };

        verifyCredentialsTask.execute();
    }

    //region==========================================华为登录模块=====================================

    private void loginWithHuawei() {
        // The proxy is built on first use. If that build failed, the reflective call throws here
        // and is caught, and awaitingProxyResult stays false.
        if (!this.proxyInitialized) {
            initLoginProxy();
        }
        try {
            Method oAuth = loginProxyClass.getDeclaredMethod("signIn");
            oAuth.setAccessible(true);
            oAuth.invoke(this.loginProxyInstance);
            this.awaitingProxyResult = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Loads the proxy class by name and builds it with its no-argument constructor. It then hands
     * over this activity and sets a no-op task-status listener and a sign-in callback.
     * proxyInitialized becomes true only if every step succeeds, so a partial failure is retried
     * on the next tap.
     */
    private void initLoginProxy() {
        try {
            this.loginProxyClass = Class.forName("com.hw.account.LoginProxy");
            this.loginProxyInstance = loginProxyClass.newInstance();

            Method initLoginSdk = loginProxyClass.getDeclaredMethod("initLoginSdk", Activity.class);
            initLoginSdk.setAccessible(true);
            initLoginSdk.invoke(this.loginProxyInstance, this);

            Method setTaskStatus = loginProxyClass.getDeclaredMethod("setTaskStatus", PayTaskStatusListener.class);
            setTaskStatus.setAccessible(true);
            setTaskStatus.invoke(this.loginProxyInstance, new PayTaskStatusListener() {
                public void onBeforeTask() {
                }

                @Override
                public void onAfterTask() {
                }
            });

            Method setSignInCallback = loginProxyClass.getDeclaredMethod("setSignInCallback", PayCallback.class);
            setSignInCallback.setAccessible(true);
            setSignInCallback.invoke(this.loginProxyInstance, new PayCallback() {
                // A successful sign-in marks the register flag and passes the result string as the
                // "userTick" that handleLoginResult reads.
                public void onSignIn(String result) {
                    DroidUtil.setWaiTuiRegister(RegisterType.huawei.name(),true);
                    Map<String, String> map = new HashMap<>();
                    map.put("userTick", result);

                    handleLoginResult(map);
                }

                @Override
                public void onSignInResult(String result) {
                }

                @Override
                public void onPayResult(String result) {
                }
            });
            this.proxyInitialized = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private boolean proxyInitialized = false;
    private boolean awaitingProxyResult = false;

    /**
     * Passes the activity result to the proxy's onActiveForResult by reflection; it does nothing
     * if the proxy never finished initializing.
     */
    private void forwardActivityResult(int requestCode, int resultCode, Intent data) {
        if (!this.proxyInitialized) {
            return;
        }
        try {
            Class[] cls = new Class[]{int.class, int.class, Intent.class};
            Method onActiveForResult = loginProxyClass.getDeclaredMethod("onActiveForResult", cls);
            onActiveForResult.setAccessible(true);
            onActiveForResult.invoke(this.loginProxyInstance, requestCode, resultCode, data);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Called from onDestroy; it returns early when the proxy was never created.
     */
    private void destroyLoginProxy() {
        if (this.loginProxyClass == null) {
            return;
        }
        if (this.loginProxyInstance == null) {
            return;
        }
        try {
            Method handler = loginProxyClass.getDeclaredMethod("destroy");
            handler.setAccessible(true);
            handler.invoke(this.loginProxyInstance);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    //endregion

    private StatRecord buildTrackEvent(ActionType actionType, String target, Object params) {
        // Every record is tagged with the login page and the caller page taken from the intent;
        // params are added as Gson JSON only when non-null.
        StatRecord sr = StatRecord.getNewInstance();
        sr.setAction(actionType.name());
        sr.setTarget(target);
        sr.setParentPage(SupperActivity.getFromAddressOf(getIntent()));
        if (params != null) {
            sr.setActionParams(JsonUtil.getGson().toJson(params));
        }
        sr.setPage(PageName.login.name());
        return sr;
    }

    /**
     * True only after the helper was created without error; it guards every use of swipeBackHelper
     * below.
     */
    private  boolean swipeBackEnabled=false;

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if(swipeBackEnabled){
            swipeBackHelper.onPostCreate();
        }
    }

    /**
     * Falls back to the swipe-back helper's views only when the normal lookup fails. The helper
     * does not exist yet while initViews runs, so those lookups use the layout alone.
     */
    @Override
    public View findViewById(int id) {
        View v = super.findViewById(id);

        if(v==null&&swipeBackHelper!=null&&swipeBackEnabled){
            return swipeBackHelper.findViewById(id);
        }

        return v;
    }

    @Override
    public SwipeBackLayout getSwipeBackLayout() {
        // Returns null when the helper failed to set up, and callers check for that.
        return swipeBackEnabled?swipeBackHelper.getSwipeBackLayout():null;
    }

    @Override
    public void setSwipeBackEnable(boolean enable) {
        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        if (swipeBackLayout != null) {
            swipeBackLayout.setEnableGesture(enable);
        }
    }

    @Override
    public void scrollToFinishActivity() {
        // The window is made translucent before the slide-out, so the activity underneath shows
        // through as this one scrolls away.
        Utils.convertActivityToTranslucent(this);
        SwipeBackLayout swipeBackLayout = getSwipeBackLayout();
        if (swipeBackLayout != null) {
            swipeBackLayout.scrollToFinishActivity();
        }
    }
}
