/*
 * Shows the user's VIP status and sells VIP packages, with a benefits grid below. Setup in
 * onCreate wires the click handlers, fills the grid, and starts two tasks: one picks the title
 * image and the other loads packages into levels and vip360Level and shows the prices. The main
 * button pays for vip360Level, and a popup lists the other packages. startPayment routes each
 * purchase to a reflective proxy on legacy platforms, straight to Alipay, or to an Alipay/WeChat
 * choice. Success arrives either as the Alipay task result or as a WHAT_VIP_PAY_SUCCESS app event,
 * and it either returns a result to the caller or refreshes the header.
 */
package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.exception.ParseException;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ads.AdPosConfig;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.UITask;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.adapter.OpenVipAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.base2.NewBaseViewAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.RechargePackage;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.pay.PayChannel;
import com.pelverix.service.SettingService;
import com.pelverix.task.AdvFlagTask;
import com.pelverix.task.AlipayRechargeTask;
import com.pelverix.task.GetVipLevelTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.wxapi.VIPOpenByWeiXinTask;
import com.umeng.analytics.MobclickAgent;

import dialog.ConfirmDialog;
import dialog.DialogUtils;

import pay.PayCallback;
import pay.PayTaskStatusListener;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.inject.InjectView;

/**
 * A single OnClickListener serves every clickable view and tells them apart by reference in
 * onClick; item taps come only from the other-packages popup list.
 */
public class OpenVipActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * The injected views are first used in getActivity2, which onCreate calls only after
     * super.onCreate returns.
     */
    @InjectView(R.id.act_open_vip_action_bar_left)
    ImageView actionBarLeft;
    @InjectView(R.id.header_open_vip_layout)
    View headerLayout;
    @InjectView(R.id.act_open_vip_scroll_view)
    NestedScrollView scrollView;
    @InjectView(R.id.header_open_vip_icon)
    CircleImageView headerIcon;
    @InjectView(R.id.header_open_vip_name)
    TextView headerName;
    @InjectView(R.id.header_open_vip_date)
    TextView headerDate;
    @InjectView(R.id.header_open_vip_icon_flag)
    View headerIconFlag;
    @InjectView(R.id.act_open_vip_org_price)
    TextView orgPriceView;
    @InjectView(R.id.act_open_vip_cur_price)
    TextView curPriceView;
    @InjectView(R.id.act_open_vip_opening)
    TextView openButton;
    @InjectView(R.id.act_open_vip_other_go_meal)
    TextView otherMealButton;
    @InjectView(R.id.act_open_vip_look_rule)
    TextView lookRuleButton;
    @InjectView(R.id.act_open_vip_recycler)
    GridView recycler;
    @InjectView(R.id.act_open_vip_other_meal)
    RelativeLayout otherMealLayout;
    @InjectView(R.id.act_open_vip_other_meal_linear)
    LinearLayout otherMealLinear;
    @InjectView(R.id.act_open_vip_other_meal_list)
    ListView otherMealList;
    @InjectView(R.id.act_open_vip_other_meal_close)
    ImageView otherMealClose;
    @InjectView(R.id.act_open_vip_iv_1)
    ImageView titleFlagImage;

    /**
     * Created lazily on the first popup open and null until then, which is why onItemClick and
     * onDestroy check it.
     */
    private OpenVipAdapter adapter;

    private FooterAdapter footerAdapter;

    /**
     * The package sold by the main button. It is taken from the loaded list when that list
     * contains "vip360", otherwise it is built by ensureVip360Level.
     */
    private RechargePackage vip360Level;

    /**
     * Null until loadVipLevels finishes. It is replaced by the default levels when loading throws,
     * or when the popup opens while it is null or empty.
     */
    private List<RechargePackage> levels;

    /**
     * The legacy-platform payment proxy is held only through reflection: payClass is its Class and
     * payProxy its instance.
     */
    private Class payClass;
    private Object payProxy;
    /**
     * Becomes true only after all three reflective setup calls succeed. It gates result forwarding
     * in onActivityResult and the teardown in onDestroy.
     */
    private boolean payInited = false;


    /**
     * Stops loadTitleFlag from starting a second task while one is running; the task's onFinally
     * clears it.
     */
    private boolean loadingFooter = false;

    /**
     * Read by applyTitleFlag and getAdStatusParams. When true, the page shows the alternate title
     * image and an extra benefit cell, and page stats carry a status parameter.
     */
    private final AtomicBoolean hasAd = new AtomicBoolean(false);

    @Override
    protected int getContentView() {
        return R.layout.act_open_vip;
    }

    /**
     * The origin string travels under "vip_open_from". onCreate logs it as a page view, and finish
     * compares it with SignDetailActivity's class name.
     */
    public static Intent createIntent(Context context, String from) {
        Intent intent = new Intent(context, OpenVipActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("vip_open_from", from);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * The ACTION_BY_SINGLE_BUY action changes what a successful payment does: the screen copies
     * its own extras into a RESULT_OK intent and finishes instead of showing a message.
     */
    public static Intent createSingleBuyIntent(Context context, String from) {
        Intent intent = new Intent(context, OpenVipActivity.class);
        intent.setAction("ACTION_BY_SINGLE_BUY");
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_close", true);
        bundle.putString("vip_open_from", from);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Same as the single-buy intent plus a chapter index. Because the success path copies all
     * extras back, the caller gets the index back in the result.
     */
    public static Intent createChapterSingleBuyIntent(Context context, int chapterIndex, String from) {
        Intent intent = new Intent(context, OpenVipActivity.class);
        intent.setAction("ACTION_BY_SINGLE_BUY");
        Bundle bundle = new Bundle();
        bundle.putBoolean("need_close", true);
        bundle.putString("vip_open_from", from);
        bundle.putInt("start_chapter_id_index", chapterIndex);
        intent.putExtras(bundle);
        return intent;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because it dereferences the injected views.
        getActivity2();

        Bundle bundle = getIntent().getExtras();
        // The page-view event is recorded only when the caller supplied an origin.
        if (bundle != null && bundle.containsKey("vip_open_from")) {
            String openFrom = bundle.getString("vip_open_from");
            recordEventWithParam("VIP_Buy_PV", openFrom);
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Activity results go to the proxy only after it has been initialized; before that they
        // are dropped here.
        if (payInited) {
            dispatchPayResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The header is reloaded on every resume, so it reflects a login or VIP change made on
        // another screen.
        refreshUserInfo();
    }

    /**
     * Wires the listeners, builds the benefits grid, resets the scroll position, applies the
     * remote switch for the other-packages link, and finally starts loading the packages.
     */
    private void getActivity2() {

        otherMealButton.getPaint().setUnderlineText(true);

        headerLayout.setBackgroundColor(0xFF529BFF);

        actionBarLeft.setOnClickListener(this);
        lookRuleButton.setOnClickListener(this);
        openButton.setOnClickListener(this);
        otherMealLayout.setOnClickListener(this);
        otherMealButton.setOnClickListener(this);
        otherMealClose.setOnClickListener(this);
        footerAdapter = new FooterAdapter(this);
        // The ad-free benefit is left out on legacy platforms, so the grid starts with three or
        // four cells; applyTitleFlag may append one more.
        if (!DroidUtil.isLegacyPlatform()) {
            footerAdapter.addItem(new FooterItem(R.drawable.footer_open_vip_free, "免广告畅读", "上万好书免广告，享受纯净阅读环境"), null);
        }
        footerAdapter.addItem(new FooterItem(R.drawable.footer_open_vip_identity, "尊贵身份", "点亮VIP身份标识 彰显尊贵身份"), null);
        footerAdapter.addItem(new FooterItem(R.drawable.footer_open_vip_sale, "全场八折", "购买书籍享八折优惠 （除特价书）"), null);
        footerAdapter.addItem(new FooterItem(R.drawable.footer_open_vip_repair, "免费补签", "每周可免费补签1天 周末抽奖不掉队"), null);
        recycler.setAdapter(footerAdapter);

        loadTitleFlag(1);

        // After 300 ms, any fling is stopped and the page scrolls smoothly back to the top.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.fling(0);
                scrollView.smoothScrollTo(0, 0);
            }
        }, 300);

        // A config value of 0 hides the other-packages link; any other value shows it.
        if (AppPreferences.getUmengConfig().getShowVipMoreMeal() == 0) {
            otherMealButton.setVisibility(View.GONE);
        } else {
            otherMealButton.setVisibility(View.VISIBLE);
        }

        loadVipLevels();

    }

    /**
     * 显示其他套餐弹窗，列表只在第一次调用时创建
     */
    private void checkSelfValid() {
       // The vip360 entry is skipped because the main button sells it. Since the adapter is built
       // once, the popup keeps whatever levels held at the first open.
       if (adapter == null) {
            adapter = new OpenVipAdapter(this);
            if (levels == null || levels.size() == 0) {
                levels = GetVipLevelTask.getDefaultVipLevels();
            }
            for (RechargePackage level : levels) {
                if ("vip360".equals(level.getLevelId())) {
                    continue;
                }
                adapter.addItem(level, null);
            }
            otherMealList.setAdapter(adapter);
            otherMealList.setOnItemClickListener(this);
        }
        // The overlay is made visible before the animation starts so the close button and panel
        // can be seen growing from scale 0 to 1 over 500 ms.
        otherMealLayout.setVisibility(View.VISIBLE);
        ValueAnimator animator = ObjectAnimator.ofFloat(0f, 1f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                otherMealClose.setScaleX(value);
                otherMealClose.setScaleY(value);
                otherMealLinear.setScaleX(value);
                otherMealLinear.setScaleY(value);
            }
        });
        animator.setDuration(500);
        animator.start();

        StatUploader.addToDB(createPageEvent(ActionType.view,"畅读套餐弹窗"));
    }

    /**
     * Reverses the popup animation, scaling from 1 to 0 over 500 ms. The overlay is hidden only in
     * onAnimationEnd, so the shrink stays visible until it finishes.
     */
    private void checkPhoneBinding(){
        ValueAnimator animator = ObjectAnimator.ofFloat(1f, 0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                otherMealClose.setScaleX(value);
                otherMealClose.setScaleY(value);
                otherMealLinear.setScaleX(value);
                otherMealLinear.setScaleY(value);
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                otherMealLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(500);
        animator.start();
    }

    /**
     * Fills the header from stored preferences. Dashes appear when there is no user, and any
     * exception while reading is only printed.
     */
    private void refreshUserInfo() {
        try {
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            if (userInfo2 != null) {

                headerName.setText(userInfo2.getTempNickNameBy());

                ImageLoaderUtil.displayUserIcon(userInfo2.getUserIconURL(), userInfo2,
                        headerIcon);

                VipMembership vipMembership = AppPreferences.getVipInfo();
                // The user counts as VIP only when getVipFreeTime is positive. The end time is
                // treated as epoch milliseconds, formatted as yyyy-MM-dd, and the button text
                // switches to renewal. The else branch does not undo the flag or the button text.
                if (vipMembership != null && vipMembership.getVipFreeTime() > 0) {
                    headerIconFlag.setVisibility(View.VISIBLE);
                    String vipEndDate = new SimpleDateFormat("yyyy-MM-dd",
                            Locale.CHINA).format(new Date(vipMembership.getVipEndTime())) + " 到期";
                    headerDate.setText(vipEndDate);
                    openButton.setText("续订VIP");
                } else {
                    headerDate.setText("你还不是VIP哦");
                }

            } else {
                headerName.setText("—— ——");
                headerDate.setText("—— ——");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Supplies a built-in vip360 package whenever the loaded list has none or the main button is
     * tapped before loading completes.
     */
    private void ensureVip360Level() {
        if (vip360Level == null) {
            vip360Level = new RechargePackage("vip360", 360, 9800, 98, 600);
        }
    }

    @Override
    public void onClick(View v) {
        // The checks run in order, and each one returns once it has handled its view. The overlay
        // layout is registered as a listener but has no branch, so a tap on it is consumed and
        // does nothing.
        if (v == actionBarLeft) {
            finish();
            return;
        }
        if (v == this.lookRuleButton) {
            startActivity(WebViewActivity.createIntent(this, "VIP规则", "https://act.books.example/qa?hostsdk=unshareable&entry=vip", false));
            DroidUtil.reportEventByName("VIP_Buy_Rule_Clicked");
            return;
        }
        if(v == this.otherMealButton) {
            // 畅读套餐弹出
            checkSelfValid();
            StatUploader.addToDB(createPageEvent(ActionType.click,"选择其它套餐_button"));
            DroidUtil.reportEventByName("VIP_Buy_Other");
            return;
        }
        if(v == this.otherMealClose) {
            // 关闭套餐弹出框
            checkPhoneBinding();
            return;
        }
        if (v == openButton) {
            // “立即开通”按钮
            if (isTempUserOrNull()) {
                startActivity(LoginActivityNew.createLoginIntent(this));
                return;
            }
            ensureVip360Level();
            startPayment(vip360Level);

            // The title is the number of days divided by 30 with integer division: 360 days gives
            // "12个月", and 45 days gives "1个月".
            String title = vip360Level.getDayNum() / 30 + "个月";

            StatUploader.addToDB(createPageEvent(ActionType.click,"立即开通_button").
                    addParamForAction("title",title));

            recordEvent("VIP_Buy_Position_Clicked",title);
            return;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (adapter == null) {
            return;
        }
        // Subtracts the header count so position indexes adapter items; a negative value means a
        // header row was tapped.
        position -= otherMealList.getHeaderViewsCount();
        if (position < 0) {
            return;
        }

        if (isTempUserOrNull()) {
            startActivity(LoginActivityNew.createLoginIntent(this));
            return;
        }

        AdapterItem aitem = adapter.getAdapterItem(position);
        if (aitem == null) {
            return;
        }

        if (aitem.getData() instanceof RechargePackage) {
            // The popup is hidden at once, without the close animation, before the payment starts.
            otherMealLayout.setVisibility(View.GONE);
            RechargePackage item = (RechargePackage) aitem.getData();
            startPayment(item);

            String title = item.getDayNum() / 30 + "个月";

            StatUploader.addToDB(createPageEvent(ActionType.click,"畅读套餐弹窗").
                    addParamForAction("title",title));

            recordEvent("VIP_Buy_Position_Clicked",title);
        }

    }

    @Override
    public void finish() {
        Intent intent = getIntent();
        String from = intent.getStringExtra("vip_open_from");
        // A caller that passed SignDetailActivity's class name as the origin always gets
        // RESULT_OK, whether or not a purchase happened.
        if (SignDetailActivity.class.getName().equals(from)) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        if (footerAdapter != null) {
            footerAdapter.destroy();
        }

        // The proxy is torn down only if it was set up.
        if (payInited) {
            destroyPayProxy();
        }
    }

    /**
     * Null packages are ignored. On legacy platforms the first call only initializes the proxy and
     * does not pay; a later call pays once payInited is true.
     */
    private void startPayment(RechargePackage recharge) {
        if (recharge == null) {
            return;
        }
        if (DroidUtil.isLegacyPlatform()) {
            if (payInited) {
                startProxyPay(recharge);
            } else {
                initPayProxy(recharge);
            }
            return;
        }
        // When WeChat pay is not available, Alipay is used without asking.
        if (!PathUtil.isWxPayAvailable()) {
            payWithAlipay(recharge);
            return;
        }
        Bundle bundle = new Bundle();
        // A copy of the package goes into the dialog's Bundle under "vri". Both callbacks read it
        // back: onOK pays with Alipay and onCancel pays with WeChat.
        bundle.putSerializable("vri", recharge.cloneSelf());
        showConfirmDialog(this, "提示", "请选择支付方式", bundle, new ConfirmDialog.DialogCallback() {

            @Override
            public void onOK(Bundle curData) {
                RechargePackage vriEntity = (RechargePackage) curData.getSerializable("vri");
                payWithAlipay(vriEntity);
            }

            @Override
            public void onCancel(Bundle curData) {
                RechargePackage vriEntity = (RechargePackage) curData.getSerializable("vri");
                payWithWeixin(vriEntity);
            }
        }, "微信支付", "支付宝支付");
    }

    private void payWithAlipay(final RechargePackage product) {
        // 支付宝支付
        new AlipayRechargeTask(this, product) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
            }

            protected void handlePayResult(String errCode) throws Exception {
                super.onSuccess(errCode);
                // Every code other than "9000" counts as a failure; a login event is broadcast and
                // nothing else is done.
                if (!"9000".equals(errCode)) {
                    // 支付失败
                    MainActivity.sendLoginEvent(BaseApplication.getDefaultMessageSender(), getLocation(), EventScope.any);
                    return;
                }

                //VIP会员信息
                VipMembership vipMembership = AppPreferences.getVipInfo();
                // With no stored VIP info, the success path stops silently, without recording the
                // payment or showing a message.
                if (vipMembership == null) {
                    return;
                }

                RechargePackage recharge = (RechargePackage) getProduct();
                // The price is recorded with the Alipay channel. recordPayEvent also broadcasts
                // WHAT_VIP_PAY_SUCCESS, which executeEvent handles as well.
                recordPayEvent(recharge.getNewPrice(), PayChannel.alipay);
                String from = getIntent().getAction();
                String title = recharge.getDayNum() / 30 + "个月";
                // A single-buy launch returns its own extras with RESULT_OK and closes. Any other
                // launch shows a dialog with the day count and end date, and a failure to show it
                // is ignored.
                if ("ACTION_BY_SINGLE_BUY".equalsIgnoreCase(from)) {
                    Intent intent = new Intent();
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    String msg = String.format("你已成功开通VIP服务(%d)天档,有效期至" +
                                    DateUtil2.formatDate(vipMembership.getVipEndTime(), "yyyy-MM-dd"),
                            getProduct().getDayNum());
                    try {
                        SupperActivity.showMessageDialog(OpenVipActivity.this,
                                "温馨提示", msg, "确定", new DialogUtils.DialogCloseListener() {
                                    @Override
                                    public void onDismiss(Context context, Bundle extra) {

                                    }
                                }, null);
                    } catch (Exception e) {}
                }

                recordEvent("VIP_Buy_Position_Done",title);

                // 开通成功
                StatUploader.addToDB(createTrackEvent(ActionType.recharge,
                        JsonUtil.getGson().toJson(product),"开通/续订VIP_button"));
            }

            @Override
            protected void onException(Exception e)
                    throws RuntimeException {
                String msg = e.getMessage();
                // A ParseException or a message containing "余额不足" opens the recharge dialog; every
                // other error goes to the default handling.
                if (e instanceof ParseException
                        || (msg != null && msg
                        .contains("余额不足"))) {
                    showRechargeDialog();
                } else {
                    super.onException(e);
                }
            }

            @Override
            protected void onSuccess(Object t) throws Exception {
                // The task result is expected to be the String code that handlePayResult checks.
                handlePayResult((String) t);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }

        }.execute();
    }


    private void payWithWeixin(final RechargePackage product) {
        // This override adds only the recharge stat after the superclass's success handling and
        // does not call recordPayEvent itself.
        new VIPOpenByWeiXinTask(this, product) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("处理中...");
            }

            @Override
            protected void onSuccess(Map<String, String> t) throws Exception {
                super.onSuccess(t);

                // 开通成功
                StatUploader.addToDB(createTrackEvent(ActionType.recharge,
                        JsonUtil.getGson().toJson(product),"开通/续订VIP_button"));
            }

            @Override
            protected void onException(Exception e)
                    throws RuntimeException {
                String msg = e.getMessage();
                // The raw error message is shown as a toast before any branching, including in the
                // recharge-dialog case.
                ToastUtil.show(SupperApplication.getInstance(),"errMsg=" + msg);
                if (e instanceof ParseException
                        || (msg != null && msg
                        .contains("余额不足"))) {
                    showRechargeDialog();
                } else {
                    super.onException(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }


    /**
     * Reports a VIP purchase. The price is truncated for the purchase report, so 9.9 is sent as 9,
     * while the "price" field keeps "9.9".
     */
    public static void recordPayEvent(float price, PayChannel channel) {
        int pricei = (int) (price);
        try {
            // alipay, wxpay and hw_pay get fixed labels, any other channel uses its enum name, and
            // a null channel sends a null type.
            String payType = null;
            if(channel==null){
                payType=null;
            }else if(channel== PayChannel.alipay){
                payType="支付宝";
            }else if(channel==PayChannel.wxpay){
                payType="微信";
            }else if(channel==PayChannel.hw_pay){
                payType="华为";
            }else{
                payType=channel.name();
            }
            DroidUtil.setWaiTuiPurchase("VIP", null, null, 1, payType, "RMB", true, pricei);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Map<String, String> datas = new HashMap<>();
        datas.put("price", String.valueOf(price));
        datas.put("channel_id", SupperApplication.getChannelName());
        datas.put("hobby_tag_id", "" + AppPreferences.getHobbyLastSendTagId());
        datas.put("version_code", "" + SettingService.getVersionCode());
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            String role = userInfo.getUserRoleID();
            // The user type falls back to "1999" when the role is empty; without a stored user the
            // field is left out.
            datas.put("user_type", StringUtil.isEmpty(role) ? "1999" : role);
        }
        String key = null;
        if (channel == PayChannel.alipay) {
            key = "recharge_vip_alipay";
        } else if (channel == PayChannel.wxpay) {
            key = "recharge_vip_weixin";
        }
        // Only alipay and wxpay get a key. Every other channel returns here, with no app event and
        // no analytics count.
        if (key == null) {
            return;
        }
        MessageSender sender = SupperApplication.getDefaultMessageSender();
        if (sender != null) {
            // Broadcasts WHAT_VIP_PAY_SUCCESS with the channel name, which executeEvent on this
            // screen handles.
            AppEvent event = new AppEvent(EventScope.any, SettingService.WHAT_VIP_PAY_SUCCESS);
            Map<String, String> map = new HashMap<>();
            map.put("pay_type", channel.name());
            event.setExtra(map);
            sender.sendEvent(event);
        }
        MobclickAgent.onEventValue(SupperApplication.getInstance(), key, datas, 1);
    }


    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        // The reaction is posted to the UI thread. A single-buy launch returns its extras with
        // RESULT_OK and finishes; any other launch just refreshes the header.
        if (event.getWhat() == SettingService.WHAT_VIP_PAY_SUCCESS) {
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    String from = getIntent().getAction();
                    if ("ACTION_BY_SINGLE_BUY".equalsIgnoreCase(from)) {
                        Intent intent = new Intent();
                        Bundle bundle = getIntent().getExtras();
                        if (bundle != null) {
                            intent.putExtras(bundle);
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        refreshUserInfo();
                    }
                }
            });
        }
    }

    /**
     * Loads the packages behind a progress dialog. The success and failure paths only set levels,
     * and onFinally fills the price views in both cases.
     */
    private void loadVipLevels() {
        new GetVipLevelTask(this) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                List<RechargePackage> list = (List<RechargePackage>) result;
                super.onSuccess(list);
                levels = list;
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // On failure the defaults are used, so onFinally always has a list to scan.
                levels = GetVipLevelTask.getDefaultVipLevels();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Takes the first "vip360" entry. If none is found, vip360Level keeps its earlier
                // value or gets the built-in fallback.
                for (RechargePackage level : levels) {
                    if ("vip360".equals(level.getLevelId())) {
                        vip360Level = level;
                        break;
                    }
                }
                ensureVip360Level();
                // Prices are cast to int for display, so a new price of 98.5 shows as "98元".
                String org = "原价" + (int) vip360Level.getOldPrice() + "元";
                String cur = (int) vip360Level.getNewPrice() + "元";

                orgPriceView.setText(org);
                curPriceView.setText(cur);

                String title = vip360Level.getDayNum() / 30 + "个月";
                // The main-button view stat is queued on the background handler 3 seconds later,
                // carrying the title computed here.
                BackgroundTask.getTaskHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        StatUploader.addToDB(createPageEvent(ActionType.view,
                                "立即开通_button").addParamForAction("title",title));
                    }
                },3000);
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Builds a record with PageName.vip_open and this screen's page key as parent, used for
     * recharge events. createPageEvent uses the class name, a null parent and the ad status.
     */
    public StatRecord createTrackEvent(ActionType actionType, String actionParam, String target) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.vip_open.name());
        statRecord.setParentPage(this.getPageKey());
        statRecord.setAction(actionType.name());
        statRecord.setActionParams(actionParam);
        statRecord.setTarget(target);
        return statRecord;
    }

    // 通过反射加载支付代理并注册回调
    private void initPayProxy(RechargePackage recharge) {
        // Loads the proxy class by name, instantiates it, then calls initPaySdk, setTaskStatus and
        // setVipCallback in that order. Any exception is swallowed and leaves payInited false, so
        // the next startPayment tries again.
        try {
            payProxy = (payClass = Class.forName("com.hw.pay.PayProxy")).newInstance();
            Class[] initParamTypes = {Activity.class, PayCallback.class};
            Method initMethod = payClass.getDeclaredMethod("initPaySdk", initParamTypes);
            initMethod.setAccessible(true);
            initMethod.invoke(payProxy, this, new PayCallback() {});
            Method statusMethod = payClass.getDeclaredMethod("setTaskStatus", PayTaskStatusListener.class);
            statusMethod.setAccessible(true);
            statusMethod.invoke(payProxy, new PayTaskStatusListener() {});
            Method vipCallbackMethod = payClass.getDeclaredMethod("setVipCallback", PayCallback.class);
            vipCallbackMethod.setAccessible(true);
            vipCallbackMethod.invoke(payProxy, new PayCallback() {});
            payInited = true;
        } catch (Exception e) {}
    }

    private void startProxyPay(RechargePackage recharge) {
        // Invokes the proxy's startVipPay with the package; reflection or payment exceptions are
        // silently ignored.
        Class proxyClass = this.payClass;
        if (proxyClass != null && payProxy != null) {
            try {
                Method method = proxyClass.getDeclaredMethod("startVipPay", RechargePackage.class);
                method.setAccessible(true);
                method.invoke(payProxy, recharge);
            } catch (Exception e) {}
        }
    }

    private void dispatchPayResult(int requestCode, int resultCode, Intent data) {
        // Passes the activity result to the proxy's onActiveResult unchanged; failures are
        // ignored.
        Class proxyClass = this.payClass;
        if (proxyClass != null && payProxy != null) {
            try {
                Method method = proxyClass.getDeclaredMethod("onActiveResult", int.class, int.class, Intent.class);
                method.setAccessible(true);
                method.invoke(payProxy, requestCode, resultCode, data);
            } catch (Exception e) {}
        }
    }

    private void destroyPayProxy() {
        // Calls the proxy's destroy method reflectively, ignoring any failure.
        Class proxyClass = this.payClass;
        if (proxyClass != null && payProxy != null) {
            try {
                Method method = proxyClass.getDeclaredMethod("destroy");
                method.setAccessible(true);
                method.invoke(payProxy);
            } catch (Exception e) {}
        }
    }

    /** 底部VIP权益项 */
    public static class FooterItem{
        /**
         * A drawable resource id plus the title and description text that FooterViewHolder binds
         * into one grid cell.
         */
        int iconRes;
        public String title;
        public String desc;
        FooterItem(int iconRes,String title,String desc){
            this.iconRes=iconRes;
            this.title=title;
            this.desc=desc;
        }
    }

    /**
     * Holds the icon and two text views of a grid cell. renderAdv reads the FooterItem from the
     * bound position's data and skips binding when it is null.
     */
    public static class FooterViewHolder extends AdvBaseView {

        ImageView iconView;

        TextView nameView;

        TextView descView;

        FooterViewHolder(View view, Context context) {
            super(view, context);
        }

        @Override
        protected void initView(View view) {
            iconView=(ImageView)findViewById(R.id.item_open_vip_footer_icon);
            nameView=(TextView)findViewById(R.id.item_open_vip_footer_name);
            descView=(TextView)findViewById(R.id.item_open_vip_footer_desc);
        }

        @Override
        protected void releaseResources() {

        }

        @Override
        protected void renderAdv() {
            FooterItem item= (FooterItem) getAdvPos().getData();
            if(item==null){
                return;
            }
            nameView.setText(item.title);
            descView.setText(item.desc);
            iconView.setImageResource(item.iconRes);
        }

        @Override
        protected void onRecycle() {

        }

        @Override
        protected void resetAdv() {

        }
    }

    /**
     * Registers FooterItem against the grid item layout, so every cell is built as a
     * FooterViewHolder.
     */
    public static class FooterAdapter extends NewBaseViewAdapter {

        @Override
        protected void onInitViewTypes() {
            this.addViewType(FooterItem.class, R.layout.item_open_vip_footer_recycler);
        }

        @Override
        protected void onRelease() {

        }

        FooterAdapter(Context context) {
            super(context);
        }

        @Override
        protected AdvBaseView createViewHolder(View view, Context context, int type, Object adv) {
            return new FooterViewHolder(view, context);
        }
    }

    /**
     * Fetches the ad configuration for the given type, after the loadingFooter guard. A non-null
     * result chooses the title image and may add a benefit cell; onFinally clears the guard.
     */
    private void loadTitleFlag(final int type) {
        if (loadingFooter) {
            return;
        }

        loadingFooter = true;

        AdvFlagTask task = new AdvFlagTask(String.valueOf(type)) {
            @Override
            protected void onSuccess(Object result) {
                AdPosConfig adPosConfig = (AdPosConfig) result;
                applyTitleFlag(adPosConfig);
            }

            protected void applyTitleFlag(AdPosConfig adPosConfig) {
                super.onSuccess(adPosConfig);

                // A null config leaves the default title image from the layout in place.
                if (adPosConfig==null) {
                    return;
                }

                boolean hasAd = OpenVipActivity.this.hasAd.get();
                // With ads present, the alternate title image is set and a "去广告" cell is appended.
                // Each such result adds one more cell, and the grid is notified to redraw.
                if (hasAd && footerAdapter != null){
                    titleFlagImage.setImageResource(R.drawable.ic_open_vip_flag_title1_b);
                    OpenVipActivity.this.footerAdapter.addItem(new FooterItem(R.drawable.ic_item_remove_advert,"去广告","享全站无广告阅读"), null);
                    OpenVipActivity.this.footerAdapter.notifyDataSetChanged();
                }else {
                    titleFlagImage.setImageResource(R.drawable.ic_open_vip_flag_title1);
                }


            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                loadingFooter = false;

                // Only the type-1 load records the page view, with its behavior path, plus the
                // view stat for the other-packages link.
                if (type==1){

                    StatUploader.addToDB(createPageEvent(ActionType.view, PageName.page_self.name())
                            .addPageHistoryMap(getBehaviorPath()));
                    StatUploader.addToDB(createPageEvent(ActionType.view,"选择其它套餐_button"));
                }

            }
        };

        task.execute();
    }

    /**
     * Returns an empty map when there is no ad, so page records then carry no status parameter.
     */
    public Map<String, Object> getAdStatusParams(){
        boolean hasAd=OpenVipActivity.this.hasAd.get();
        Map<String,Object> map=new HashMap<>();

        if (hasAd){
            map.put("status","有广告");
        }

        return map;
    }

    /**
     * Page records use the class name as the page and a null parent, and get the ad status added
     * as page parameters.
     */
    private StatRecord createPageEvent(ActionType actionType,String titleName){
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(OpenVipActivity.class.getName());
        record.setParentPage(null);
        record.setAction(actionType.name());
        record.setTarget(titleName);
        record.addParamForPage(getAdStatusParams());
        return record;
    }

}
