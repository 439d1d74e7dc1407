/*
 * Runs the recharge screen, which lists recharge tiers for one chosen payment channel and starts a
 * payment when a tier is tapped. onCreate wires the views and calls loadPayTypes; the loaded
 * RechargeConfig is kept in rechargeInfo, and refreshPayTypes uses it to pick selectedPayType,
 * fill the channel popup with the other channels and fill the tier list with that channel's tiers.
 * A tier tap goes through startPay to the wap, alipay or wechat flow. startPay records
 * pendingLevel and a gold-plus-coupon snapshot, which checkWapPayResult2 compares against on each
 * onResume to judge a wap payment. Back presses go through handleBackPress, which may first fetch
 * and show a discount offer before the screen may close.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.ToggleStateHolder;

import recharge.Discount;
import recharge.RechargeConfig;
import recharge.RechargeItem;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.dialog.ShieldBackDialog;

import order.OrderType;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.adapter.R1PayTypeAdapter;
import com.pelverix.adapter.R1RechargeAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.BannerItem;
import com.pelverix.model.BookChapter;
import com.pelverix.model.DebugMode;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PayTypeItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.Book;
import com.pelverix.pay.AlipayRechargeTask;
import com.pelverix.pay.PayChannel;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadPayTypeTask;
import com.pelverix.task.LoadRechargeHelpDataTask;
import com.pelverix.task.RechargeOrderTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.task.RefreshUserInfoTask;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.LandOpener;
import com.pelverix.util.RechargeDialogHelper;
import com.pelverix.wxapi.WXPayTask;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

/**
 * 充值页面
 */
public class R1Activity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, WrapRecyclerView.ItemClickListener {

    /**
     * Tag used for every Logger call in this class, including those inside the anonymous tasks.
     */
    private final static String logTag = R1Activity.class.getSimpleName();

    /**
     * Clickable activity text; onClick opens landEntry from it, and does nothing while landEntry
     * is null.
     */
    @InjectView(R.id.act_goldcoin_recharge_huo_dong_tv)
    TextView eventTv;


    @InjectView(R.id.act_r1_recharge_protocol_tv)
    TextView protocolTv;
    /**
     * Balance hint shown only when the intent action is ACTION_RECHARGE_AND_BUY, and hidden again
     * after a detected wap payment.
     */
    @InjectView(R.id.act_r1_balance_bu_zu_layout)
    View balanceLayout;

    /**
     * Landing target for eventTv taps; onClick checks it for null before using it.
     */
    BannerItem landEntry;

    /**
     * Tier list; rechargeAdapter is attached in initRecharge, and taps arrive in onItemClick(View,
     * int).
     */
    @InjectView(R.id.act_goldcoin_recharge_lv)
    WrapRecyclerView rechargeListView;

    /**
     * Replaced with a fresh ListView each time showPayTypePopup inflates the popup; the
     * AdapterView onItemClick uses it to tell channel taps apart.
     */
    ListView payTypeListView;

    @InjectView(R.id.act_r1_pay_type_selected_layout)
    View payTypeSelectedLayout;

    @InjectView(R.id.act_r1_pay_type_selected_iv)
    ImageView payTypeSelectedIcon;

    @InjectView(R.id.act_r1_pay_type_selected_tv)
    TextView payTypeSelectedText;

    @InjectView(R.id.act_r1_pay_type_selected_arrow_iv)
    ImageView payTypeArrowIcon;

    /**
     * Created in initRecharge and cleared and refilled by refreshPayTypes; every item's data is a
     * RechargeItem and every state is a ToggleStateHolder.
     */
    private R1RechargeAdapter rechargeAdapter;

    /**
     * Source key from markNoReplaceKey, computed once in initRecharge; passed to WXPayTask and to
     * reportRechargeSuccess as the source page.
     */
    private volatile String fromPage;

    // 用于网页支付
    private WebView wapWebView;

    /**
     * Holds the channels other than the selected one, which is shown separately in the selector
     * header.
     */
    R1PayTypeAdapter payTypeAdapter = null;

    /**
     * Lets showDiscountDialog record its view stat only on the first show during this activity's
     * life.
     */
    private final AtomicInteger discountShowCount = new AtomicInteger(0);

    /**
     * Set in loadPayTypes' onFinally, on failure as well as success, so loadDiscountInfo2 redraws
     * the tiers only after the first channel load has ended.
     */
    private final AtomicBoolean payTypeLoaded = new AtomicBoolean(false);

    // 充值的档位信息
    volatile RechargeConfig rechargeInfo = null;

    /**
     * On the legacy platform, ActivityHelper supplies the intent in place of this activity; either
     * way the caller's page_from extra is attached.
     */
    public static Intent createIntent(Context context, String fromPage) {
        Intent intent = null;
        if (ActivityHelper.isLegacyPlatform()) {
            intent = ActivityHelper.createHwPayIntent(context);
        } else {
            intent = new Intent(context, R1Activity.class);
        }
        intent.putExtra("page_from", fromPage);
        return intent;
    }

    /**
     * Null until refreshPayTypes picks a channel; startPay reads its type without a null check, so
     * tiers can be tapped only after a channel was bound.
     */
    private PayTypeItem selectedPayType = null;

    /**
     * Set only when a wap payment starts; checkWapPayResult2 checks only while it is set, and it
     * is cleared by a detected success or by the next startPay.
     */
    private final AtomicBoolean wapPayPending = new AtomicBoolean(false);

    /**
     * Tier of the latest startPay; checkWapPayResult2 reads its coin, money and order type.
     */
    private volatile RechargeItem pendingLevel = null;

    /**
     * Gold plus coupon total taken just before paying. A wap payment counts as paid only if the
     * total later rises above it: a snapshot of 500 with 500 after returning is a failure, with
     * 1500 it is a success.
     */
    private final AtomicInteger wapPayStartCount = new AtomicInteger(0);

    /**
     * Blocks a second payByWap while an order task is running; onFinally clears it once the order
     * task ends, not when the user finishes paying in the page.
     */
    private boolean wapPaying = false;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("充值中心");
        ActionBarConfig.ActionBarItem actionBarItem = new ActionBarConfig.ActionBarItem(createTitleText("帮助", 16));
        actionBarItem.setClickable(true);
        List<ActionBarConfig.ActionBarItem> actionBarItems = new ArrayList<>();
        actionBarItems.add(actionBarItem);
        actionBarConfig.setItems(actionBarItems);
        return actionBarConfig;
    }


    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        loadRechargeHelp();
        StatUploader.addToDB(buildStatEvent(ActionType.click, null, "充值帮助_button"));
        ActivityHelper.reportEventByName("Recharge_Help");
    }

    private Map<String, String> buildPayParams() {
        // Extras handed to the landing target so it knows the visit came from the recharge page;
        // KEY_FROM_URL_PARAMS is added only when behavior extras exist and are not empty.
        Map<String, String> params = new HashMap<>();
        params.put("_s_from_m_address_e_", PageName.recharge.name());
        params.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getIntent(), null));
        Map<String, Object> behaviorExtras = getBehaviorExtras();
        if (behaviorExtras != null && behaviorExtras.size() > 0) {
            params.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(behaviorExtras));
        }
        return params;
    }

    @Override
    public void onClick(View v) {
        if (v == eventTv) {
            if (landEntry != null) {
                try {
                    JumpTarget outJTarget = landEntry.getLand();
                    // Attached before dispatch so the landing page gets the recharge source and
                    // page history.
                    outJTarget.setTempIntentData(buildPayParams());
                    LandOpener.dispatchLand(v.getContext(), outJTarget);
                    Map<String, Object> params = new HashMap<>();
                    params.put("title", landEntry.getTitle());
                    if (landEntry.getLand() != null) {
                        params.put("land", landEntry.getLand());
                    }
                    StatUploader.addToDB(buildStatEvent(ActionType.click, params, "充值活动文案_button"));
                    // Reported with the target's first parameter as the event value.
                    ActivityHelper.reportEventWithKeyValue("Recharge_Event", outJTarget.getParam1());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else if (v == payTypeSelectedLayout) {
            try {
                StatUploader.addToDB(buildStatEvent(ActionType.click, null, "支付方式_button"));
                ActivityHelper.reportEventByName("Recharge_Method_Click");
                // Opens the popup or, when it is already showing, hides it.
                showPayTypePopup();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v == protocolTv) {
            try {
                // Opens the user agreement page with its address taken from the stored remote
                // config.
                Intent intent = BarHasSharedWebActivity.createIntent(this, "用户协议", AppPreferences.getUmengConfig().getUserAgreement(), false);
                intent.putExtra("IS_USER_AGREE_MENT", true);
                startActivity(intent);
                StatUploader.addToDB(buildStatEvent(ActionType.click, null, "用户协议_button"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            if (isTranslucentSupported(this)) {
                setImmersiveStatusBar(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        R2aActivity.resetState();
        // Must exist before loadPayTypes returns, because refreshPayTypes clears and fills it.
        payTypeAdapter = new R1PayTypeAdapter(this);
        logComingSoon(SupperApplication.getInstance());


        eventTv.setOnClickListener(this);
        payTypeSelectedLayout.setOnClickListener(this);
        protocolTv.setOnClickListener(this);
        ActivityHelper.reportEventByName("Recharge_PV");
        // Runs before loadPayTypes so that rechargeAdapter exists when refreshPayTypes fills the
        // tiers.
        initRecharge();
        // The argument appears only in the task's description string here.
        loadPayTypes(4);
        // Compared without regard to case; createRechargeAndBuyIntent sets this action.
        if ("ACTION_RECHARGE_AND_BUY".equalsIgnoreCase(getIntent().getAction())) {
            balanceLayout.setVisibility(View.VISIBLE);
        } else {
            balanceLayout.setVisibility(View.GONE);
        }
    }

    private void loadPayTypes(int discountType) {
        // Shows a progress dialog while loading; on success the config is stored and the lists
        // rebuilt, and onFinally closes the dialog and marks loading done even if it failed.
        new LoadPayTypeTask(this, "R1Activity->loadPayTypeTask(" + discountType + ")") {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onPayTypesLoaded((RechargeConfig) o);
            }

            protected void onPayTypesLoaded(RechargeConfig rechargeConfig) throws Exception {
                // A null config leaves the stored config and both lists as they were.
                super.onSuccess(rechargeConfig);
                if (rechargeConfig != null) {
                    // Dumps the whole config as JSON only in debug mode.
                    if (DebugMode.isDebugModel()) {
                        Logger.e(logTag, "drc=" + JsonUtil.getGson().toJson(rechargeConfig));
                    }
                    R1Activity.this.rechargeInfo = rechargeConfig;
                    R1Activity.this.refreshPayTypes();
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                R1Activity.this.showProgressDialog("");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                R1Activity.this.closeProgressDialog();
                R1Activity.this.payTypeLoaded.set(true);
            }
        }.execute();
    }


    private void refreshPayTypes() {
        // Chooses the channel: the one already selected, else the last used one if the config
        // offers it, else wxpay if offered. For platforms [alipay, wxpay] with alipay used last,
        // alipay is bound, the popup lists only wxpay and the tiers are alipay's. With none
        // selected and neither offered, it returns after redrawing an empty popup.
        if (rechargeInfo == null) {
            return;
        }
        payTypeAdapter.clearItems();
        List<Integer> pTypes = rechargeInfo.getPlatforms();
        PayTypeItem wxPayItem = null;

        PayChannel lastPayChannel = AppPreferences.getLastPayType();

        if (getSelectedPayType() == null) {
            // 检查上次选中的支付方式

            for (Integer i : pTypes) {
                // Platform codes that map to no PayTypeItem are skipped in both loops.
                PayTypeItem payTypeItem = RechargeItem.getPayType(PayChannel.fromPlatform(i));
                if (payTypeItem == null) {
                    continue;
                }
                if (payTypeItem.getType() == PayChannel.wxpay) {
                    wxPayItem = payTypeItem;
                }
                // If more than one entry matches the last channel, the last match stays bound.
                if (payTypeItem.getType() == lastPayChannel) {
                    bindPayType(payTypeItem, rechargeInfo);
                }
            }
            if (getSelectedPayType() == null && wxPayItem != null) {
                bindPayType(wxPayItem, rechargeInfo);
            }
        } else {
            // Binds it again so its tiers are filtered anew against the latest config.
            bindPayType(getSelectedPayType(), rechargeInfo);
        }
        // Without a channel, the tier list keeps whatever it showed before.
        if (getSelectedPayType() == null) {
            payTypeAdapter.notifyDataSetChanged();
            return;
        }

        for (Integer i : pTypes) {
            PayTypeItem payTypeItem = RechargeItem.getPayType(PayChannel.fromPlatform(i.intValue()));
            if (payTypeItem == null) {
                continue;
            }
            // Computed before the skip, so only the first channel added to the popup gets an
            // enabled state.
            boolean st = payTypeAdapter.getCount() == 0;
            // The selected channel is left out of the popup, since the selector header shows it.
            if (getSelectedPayType().getType() == payTypeItem.getType()) {
                continue;
            }
            payTypeAdapter.addItem(payTypeItem, new ToggleStateHolder(st));
        }

        payTypeAdapter.notifyDataSetChanged();

        List<RechargeItem> levels = getSelectedPayType().getLevels();
        // The tier list is rebuilt from scratch, so every tier starts unselected after a channel
        // change.
        rechargeAdapter.clearItems();

        for (RechargeItem rechargeItem : levels) {
            rechargeAdapter.addItem(rechargeItem, new ToggleStateHolder(false));
            // Each tier is logged as a view stat; buildStatEvent returns an invalid record for a
            // tier already logged in this activity.
            StatUploader.addToDB(buildStatEvent(ActionType.view, rechargeItem, "支付档位_item"));
        }
        notifyAdapter2("1");
    }

    private void notifyAdapter2(String from) {
        // The argument only names the caller in the log; this does nothing before initRecharge has
        // created the adapter.
        if (rechargeAdapter != null) {
            Logger.e(logTag, "notifyAdapter()," + "from=" + from);
            rechargeAdapter.notifyDataSetChanged();
        }
    }


    public static List<RechargeItem> filterLevels(RechargeConfig drc, PayChannel pType) {
        // Keeps the tiers whose platform bits share a bit with the channel's flag: with a platform
        // of 6 (binary 110), a flag of 2 keeps it and a flag of 8 drops it. Returns null for a
        // null config and an empty list when nothing matches.
        if (drc == null) {
            return null;
        }
        List<RechargeItem> r = new ArrayList<>();
        for (RechargeItem item : drc.getConfigs()) {
            if ((item.getPlatform() & pType.platformFlag) > 0) {
                r.add(item);
            }
        }
        return r;
    }


    private void logComingSoon(Context context) {
        // Logs one analytics event each time the screen is created.
        MobclickAgent.onEvent(context, "recharge_comming");
    }


    public static String markNoReplaceKey(Intent intent) {
        // Uses the page_from extra, or else builds a key of the form address___pageKey from the
        // intent.
        String mk = intent.getStringExtra("page_from");
        if (StringUtil.isEmpty(mk)) {
            mk = getFromAddressOf(intent) + "___" + getPageKeyOf(intent);
        }
        return mk;
    }

    @Override
    public void finish() {
        if (SignDetailActivity.class.getName().equals(markNoReplaceKey(getIntent()))) {
            setResult(RESULT_OK);
        }
        super.finish();
    }

    private void bindPayType(PayTypeItem payTypeItem, RechargeConfig filterResult) {
        // Updates the selection, re-filters its tiers and sets the header text; the header icon is
        // changed only for a non-zero resource id, so otherwise the old icon stays. The lists are
        // not rebuilt here.
        this.selectedPayType = payTypeItem;
        payTypeItem.setLevels(filterLevels(filterResult, payTypeItem.getType()));
        if (payTypeItem.getIcon() != 0) {
            payTypeSelectedIcon.setImageResource(payTypeItem.getIcon());
        }

        payTypeSelectedText.setText(payTypeItem.getText());
    }

    private PayTypeItem getSelectedPayType() {
        return this.selectedPayType;
    }

    private void initRecharge() {
        // The adapter and click listener are set up here before the first channel load fills the
        // list.
        rechargeAdapter = new R1RechargeAdapter(this);
        Intent intent = getIntent();
        rechargeListView.setAdapter(rechargeAdapter);
        rechargeListView.setOnItemClickListener(this);
        fromPage = markNoReplaceKey(intent);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkWapPayResult2();
        loadDiscountInfo2("onResume()");
    }

    @Override
    public void onItemClick(View v, int position) {
        if (rechargeAdapter == null) {
            return;
        }
        AdapterItem selectedItem = rechargeAdapter.getItem(position);
        RechargeItem rechargeItem = (RechargeItem) selectedItem.getData();
        StatUploader.addToDB(buildStatEvent(ActionType.click, rechargeItem, "支付档位_item"));
        float price = rechargeItem.getMoney();
        if (price <= 0) {
            return;
        }
        // Every tier with the same money and type as the tapped one is enabled, so duplicate tiers
        // light up together.
        for (AdapterItem item : rechargeAdapter.getItems()) {
            RechargeItem rItem = (RechargeItem) item.getData();
            ToggleStateHolder state = (ToggleStateHolder) item.getState();
            state.setEnabled(rItem.getMoney() == rechargeItem.getMoney() && rItem.getType() == rechargeItem.getType());
        }
        ActivityHelper.reportEventWithKeyValue("Recharge_Grade", price + "");
        notifyAdapter2("onItemClick()");
        startPay(rechargeItem);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == payTypeListView) {
            // Header rows are skipped and the position moved to adapter order: with one header,
            // position 2 is adapter item 1 and position 0 is ignored.
            if (position < payTypeListView.getHeaderViewsCount()) return;
            position = Math.max(0, position - payTypeListView.getHeaderViewsCount());
            AdapterItem payTypeItemAdapterItem = payTypeAdapter.getItem(position);
            selectPayType((PayTypeItem) payTypeItemAdapterItem.getData());
        }
    }

    private void selectPayType(PayTypeItem payTypeItem) {
        // Binds and stores the channel as last used, starts the popup's slide-out, logs the
        // choice, then rebuilds both lists so the previous channel returns to the popup.
        bindPayType(payTypeItem, rechargeInfo);
        AppPreferences.setLastPayType(payTypeItem.getType());
        if (popupWindow != null) {
            View v = popupWindow.getContentView();
            hidePopup(v);
        }

        StatUploader.addToDB(buildStatEvent(ActionType.click, null, "支付方式_item")
                .addParamForAction("paymentMethod", getSelectedPayType().getText()));

        refreshPayTypes();
    }


    /**
     * 执行支付
     */
    private void startPay(RechargeItem level) {
        // Returns quietly for a null or free tier, and shows a toast when there is no user ID or
        // no network. The tier and the balance snapshot are recorded before choosing a flow; the
        // config's wap flag takes precedence, and only alipay and wxpay have native flows, so
        // other channels start nothing.
        if (level == null) {
            return;
        }
        if (level.getMoney() <= 0) {
            return;
        }
        String userId = SupperApplication.getUserID();
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.show(this, "请先登录");
            return;
        }
        if (!NetworkUtil.isAvailable(this)) {
            ToastUtil.show(this, "网络不通，请检查网络！");
            return;
        }
        PayChannel payType = getSelectedPayType().getType();
        pendingLevel = level;
        // Cleared before any flow, so a native payment does not start a wap check on the next
        // resume.
        wapPayPending.set(false);
        wapPayStartCount.set(getTotalGoldAndCoupon());

        // With no config loaded, the wap path is skipped.
        if (rechargeInfo != null && rechargeInfo.useWap(payType)) {
            wapPayPending.set(true);
            payByWap(level, payType);
            return;
        }

        if (payType == PayChannel.alipay) {
            payByAlipay(level, userId);
        } else if (payType == PayChannel.wxpay) {
            if (!checkSelfValid() && rechargeInfo.useWap(payType)) {
                if (isWeixinInstalled()) {
                    wapPayPending.set(true);
                    payByWap(level, payType);
                } else {
                    ToastUtil.show(this, "微信未安装~");
                }
            } else {
                payByWechat(level);
            }
        }
    }


    /**
     * 充值成功后,调用本方法进行相关统计
     */
    public static void reportRechargeSuccess(final float money, final int gold,
                                             PayChannel payChannel, String extraInfo, String fromURL) {
        // Static, so any screen can report a finished recharge. It records the purchase, always
        // sends the gold event, and sends the MobclickAgent events only for the listed channels;
        // an unlisted or null channel returns before those.
        Logger.e("HW_PAY_TAG_DEBUG", "onPaySuccessForAll(),fromUrl=" + extraInfo);
        try {
            // The channel label is a display name for alipay, wxpay and hw_pay and the enum name
            // otherwise; the amount is cut to whole yuan, with errors caught so the rest of the
            // report still runs.
            ActivityHelper.setWaiTuiPurchase("充值", gold + "金币", null, 1,
                    payChannel == null ? null : (payChannel == PayChannel.alipay ? "支付宝" : payChannel == PayChannel.wxpay ? "微信"
                            : payChannel == PayChannel.hw_pay ? "华为" : payChannel.name()), "RMB", true,
                    (int) money);
        } catch (Exception e) {
            e.printStackTrace();
        }

        String eventKey = null;

        Map<String, String> params = new HashMap<>();
        params.put("price", String.valueOf(money));
        params.put("gold_num", String.valueOf(gold));
        params.put("channel_id", SupperApplication.getChannelName());
        params.put("hobby_tag_id", String.valueOf(AppPreferences.getHobbyLastSendTagId()));
        params.put("version_code", SettingService.getVersionCode() + "");

        ActivityHelper.reportEventWithKeyValue("Recharge_Source", fromURL + "");

        UserInfo2 u = AppPreferences.getUserInfo();
        // With no stored user, user_type is left out; an empty role ID is reported as the fixed
        // default code.
        if (u != null) {
            String userRoleID = u.getUserRoleID();
            params.put("user_type", StringUtil.isEmpty(userRoleID) ? "1999" : userRoleID);
        }
        String feeID = null;
        String feeName = null;
        if (payChannel == PayChannel.alipay) {
            eventKey = "recharge_success";
            feeID = "PAY_TYPE_ALIPAY";
            feeName = "支付宝";
        } else if (payChannel == PayChannel.paypal) {
            eventKey = "recharge_success_paypal";
            feeID = "PAY_TYPE_PAYPAL";
            feeName = "PayPal";
        } else if (payChannel == PayChannel.wxpay) {
            eventKey = "recharge_success_weixin";
            feeID = "PAY_TYPE_WEIXIN";
            feeName = "微信";
        } else if (payChannel == PayChannel.qq_pay) {
            eventKey = "recharge_success_qq";
            feeID = "PAY_TYPE_QQ";
            feeName = "QQ钱包";
        } else if (payChannel == PayChannel.union_pay) {
            eventKey = "recharge_success_union";
            feeID = "PAY_TYPE_UNION";
            feeName = "银行卡";
        } else if (payChannel == PayChannel.credit_pay) {
            eventKey = "recharge_success_credit";
            feeID = "PAY_TYPE_CREDIT";
            feeName = "信用卡";
        } else if (payChannel == PayChannel.hw_pay) {
            eventKey = "recharge_success_huawei";
            feeID = "PAY_TYPE_HUAWEI";
            feeName = "Huawei Pay";
        } else {
            feeName = "unknown";
        }

        try {
            // Sent for every channel, including unlisted ones, before the eventKey check.
            AppEvent appEvent = new AppEvent(EventScope.any, SettingService.WHAT_E);
            HashMap map = new HashMap<>();
            map.put("order_num", String.valueOf(gold));
            map.put("_gold_", gold + "");
            map.put("_money_", money + "");
            appEvent.setExtra(map);
            BaseApplication.getDefaultMessageSender().sendEvent(appEvent);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (eventKey == null) {
            return;
        }

        MobclickAgent.onEventValue(SupperApplication.getInstance(), eventKey, params, 1);

        HashMap<String, String> standardLabel = new HashMap<String, String>();
        MobclickAgent.onEventValue(SupperApplication.getInstance(), feeID, standardLabel, 1);
        // The event value is the whole-yuan amount, at least 1: 0.5 becomes 1, 30.9 becomes 30.
        int computingValue = (int) money;
        computingValue = computingValue > 0 ? computingValue : 1;

        Map<String, String> calParam = new HashMap<String, String>();
        calParam.put("channel_id", SupperApplication.getChannelName());
        calParam.put("hobby_tag_id", String.valueOf(AppPreferences.getHobbyLastSendTagId()));
        calParam.put("app_name_id", SupperApplication.getInstance().getPackageName());
        // The channel cannot be null here, because a null channel leaves eventKey null and returns
        // above.
        calParam.put("pay_type", payChannel.name());
        calParam.put("gold_num", String.valueOf(gold));

        String user_type = params.get("user_type");
        if (StringUtil.isNotEmpty(user_type)) {
            calParam.put("user_type", user_type);
        }

        MobclickAgent.onEventValue(SupperApplication.getInstance(), "recharge_success_calc", calParam, computingValue);


        // A second copy of the calculation event, named after the install channel.
        String _n_event = SupperApplication.getChannelName() + "_recharge_calc";
        MobclickAgent.onEventValue(SupperApplication.getInstance(), _n_event, calParam, computingValue);
        ActivityHelper.reportEventWithKeyValue("Recharge_Done", money + "");
        ActivityHelper.reportEventWithKeyValue("Recharge_Method_Done", feeName);
    }


    /**
     * 使用支付宝支付
     */
    private void payByAlipay(RechargeItem level, String userID) {
        // Runs the alipay order; the result string decides the toast and follow-up. On success it
        // reports the recharge, sends an order event and prompts a temporary user to bind a phone.
        new AlipayRechargeTask(this, level, level.getMoney(), level.getCoin(), userID) {

            protected void onPayResult(String resultStatus) throws Exception {
                // Only this status counts as success; the second status only shows a pending
                // toast, and every other status is a failure.
                if ("9000".equals(resultStatus)) {
                    ToastUtil.show(getAppContext(), "支付成功");
                    reportRechargeSuccess(getPrice(), getCoinCount(), PayChannel.alipay, null, R1Activity.this.fromPage);
                    MainActivity.sendOrderEvent(BaseApplication.getDefaultMessageSender(), R1Activity.this.getLocation(), EventScope.any, getOrderId2());
                    R1Activity.this.bindMobileIfTemp();
                } else if ("8000".equals(resultStatus)) {
                    ToastUtil.show(getAppContext(), "支付结果确认中");
                } else {
                    ToastUtil.show(getAppContext(), "支付失败");
                }
            }


            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                R1Activity.this.showProgressDialog("");
            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                R1Activity.this.closeProgressDialog();

                // A login event goes out after any result other than success, including a failed
                // or cancelled payment.
                if (!"9000".equals(getPayResult())) {
                    MainActivity.sendLoginEvent(BaseApplication.getDefaultMessageSender(), R1Activity.this.getLocation(), EventScope.any);
                }
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                onPayResult((String) o);
            }
        }.execute();

    }

    /**
     * 执行微信支付
     */
    private void payByWechat(RechargeItem level) {
        // Only the progress dialog is handled here; WXPayTask receives fromPage and deals with the
        // payment result itself.
        new WXPayTask(this, level, level.getMoney(), level.getCoin(), null, fromPage) {

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                R1Activity.this.closeProgressDialog();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                R1Activity.this.showProgressDialog("订单处理中...");
            }

        }.execute();
    }

    @Override
    protected void onDestroy() {
        // Both adapters are released after super.onDestroy.
        super.onDestroy();
        Logger.e(logTag, "onDestroy()");
        if (payTypeAdapter != null) {
            payTypeAdapter.destory();
        }
        if (rechargeAdapter != null) {
            rechargeAdapter.destroy();
        }
    }

    private void bindMobileIfTemp() {
        // Only a temporary user with no phone number is sent to the binding screen.
        UserInfo2 u = AppPreferences.getUserInfo();
        if (u != null && u.isTempUser() && StringUtil.isEmpty(u.getTel())) {
            startActivity(BindMobileActivity.createIntent(this));
        }
    }

    public static String getActivity2() {
        // Fallback help text for when none was loaded: each rule is numbered from 1 as "1. text",
        // with lines joined by newlines and no newline at the end.
        List<String> t = new ArrayList<>();
        t.add("兑换规则：1元=100金币,赠送的代金券与金币等值,有效期为30天,付费时优先扣除。");
        t.add("安卓的金币和代金券不能在其他平台使用。");
        t.add("如有疑问请致电客服000-12345678、13000000000（节假日）。");
        StringBuilder rs = new StringBuilder("");
        for (int i = 0; i < t.size(); i++) {
            rs.append(String.valueOf(i + 1));
            rs.append(". ");
            rs.append(t.get(i));
            if (i < t.size() - 1) {
                rs.append("\n");
            }
        }
        return rs.toString();
    }


    private void ensureWapWebView() {
        // Created once and added with zero height, so the payment page loads and runs without
        // being visible.
        if (wapWebView != null) {
            return;
        }
        wapWebView = new WebView(this);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                0);
        wapWebView.setLayoutParams(params);
        getGlobalView().addView(wapWebView);
    }

    private void payByWap(RechargeItem level, PayChannel payChannel) {
        // Creates the order on the server, loads the returned HTML into the hidden web view and
        // handles the pages it tries to open. A call made while an order task is running returns
        // at once.
        if (wapPaying) {
            return;
        }
        ensureWapWebView();
        wapPaying = true;
        new RechargeOrderTask(R1Activity.this, level) {

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                R1Activity.this.closeProgressDialog();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                R1Activity.this.showProgressDialog("");
            }

            protected void onPayPageLoaded(String s) throws Exception {
                super.onSuccess(s);
                Logger.e(logTag, "PayForWapTask->onSuccess(),s=" + s);
                // An empty page closes the dialog and loads nothing.
                if (StringUtil.isEmpty(s)) {
                    R1Activity.this.closeProgressDialog();
                    return;
                }
                // Settings are applied before the page is loaded, because the payment page needs
                // JavaScript and may open windows.
                WebSettings s2 = R1Activity.this.wapWebView.getSettings();
                s2.setCacheMode(WebSettings.LOAD_NO_CACHE);
                s2.setAllowFileAccess(true);
                s2.setJavaScriptEnabled(true);
                s2.setJavaScriptCanOpenWindowsAutomatically(true);
                // The HTML is loaded with no base URL.
                R1Activity.this.wapWebView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
                R1Activity.this.wapWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(final WebView view, String url) {
                        Logger.e(logTag, "shouldOverrideUrlLoading(),1");
                        R1Activity.this.closeProgressDialog();
                        SXPay sxpay = null;
                        try {
                            sxpay = PayUtil.getSXPayByZFB(R1Activity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (sxpay != null) {
                            sxpay.setListener(new PayListener() {
                                @Override
                                public void onPaySuc(Object result) {
                                    final String cutUrl = result.toString();
                                    R1Activity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            R1Activity.this.wapWebView.loadUrl(cutUrl);
                                        }
                                    });
                                }

                                @Override
                                public void onPayFail(Object result) {

                                }
                            });
                            // True means the interceptor took the URL, so the web view must not
                            // load it.
                            boolean b = (Boolean) sxpay.payInterceptorWithUrl(url);
                            if (b) {
                                Logger.e(logTag, "shouldOverrideUrlLoading(),2");
                                return true;
                            }
                        }
                        if (WebViewActivity.handleAlipayUrl(view, url)) {
                            Logger.e(logTag, "shouldOverrideUrlLoading(),3");
                            return true;
                        } else if (url.startsWith("weixin")) {
                            Logger.e(logTag, "shouldOverrideUrlLoading(),4");
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            R1Activity.this.startActivity(intent);
                            return true;
                        } else {
                            Logger.e(logTag, "shouldOverrideUrlLoading(),5");
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        R1Activity.this.closeProgressDialog();

                    }
                });
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after the order task, whatever its outcome, and allows the next payByWap.
                super.onFinally();
                Logger.e(logTag, "PayForWapTask->onFinally()");
                R1Activity.this.wapPaying = false;
            }

            @Override
            protected void onSuccess(Object o) throws Exception {
                onPayPageLoaded((String) o);
            }
        }.execute();
    }


    private boolean isWeixinInstalled() {
        // Asks the share SDK whether the WeChat client is installed.
        return UMShareAPI.get(this).isInstall(this, SHARE_MEDIA.WEIXIN);
    }


    public static boolean checkSelfValid() {
        // True only for four app type values; startPay's wxpay branch reads it.
        int appType = SettingService.getAppType();
        return appType == 0
                || appType == 1
                || appType == 4
                || appType == 9;
    }

    private void showPayTypePopup() {
        // Toggles the channel popup: it does nothing when there are no other channels, and hides
        // the popup if it is already showing. Otherwise it builds a new list and window below the
        // selector, with the arrow pointing up until dismissal.
        if (payTypeAdapter == null || payTypeAdapter.getCount() == 0) {
            if (DebugMode.isDebugModel()) {
                ToastUtil.show(R1Activity.this, "count == 0");
            }
            return;
        }
        if (popupWindow != null && popupWindow.isShowing()) {
            hidePopup(popupWindow.getContentView());
            return;
        }
        // Checked before inflating so no popup is attached to a window that is going away.
        if (isFinishing() || isDestroyed() || isSelfDestoryed()) {
            return;
        }
        initInflater();
        View popupRoot = inflater.inflate(R.layout.popup_pay_type_select, null);

        payTypeListView = (ListView) popupRoot.findViewById(R.id.act_goldcoin_recharge_pay_type_lv);

        // This is 2 dp in pixels: at density 3, 300 / 50 gives a 6 px header and a -3 px vertical
        // offset.
        int height_x = DensityUtil.dip2px(R1Activity.this, 100.0F) / 50;

        payTypeListView.addHeaderView(createHeaderView(height_x));
        payTypeListView.setAdapter(payTypeAdapter);
        payTypeListView.setOnItemClickListener(this);

        // The popup matches the selector's width, so the selector must be laid out before the
        // first tap.
        int width = payTypeSelectedLayout.getWidth();
        // Any old window is dismissed so only one popup exists.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(popupRoot, width, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        popupWindow.setOutsideTouchable(false);
        // Tapping the popup's empty area hides it with the slide-out.
        popupRoot.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    View root = popupWindow.getContentView();
                    hidePopup(root);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable(R1Activity.this.getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(0);
        // However the window closes, the arrow is reset; hidePopup is also run, which starts the
        // slide-out on the content.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

            @Override
            public void onDismiss() {
                try {
                    payTypeArrowIcon.setImageResource(R.drawable.ic_arrow_new_down);
                    View root = popupWindow.getContentView();
                    hidePopup(root);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        payTypeArrowIcon.setImageResource(R.drawable.ic_arrow_new_up);
        popupWindow.showAsDropDown(payTypeSelectedLayout, 0, -(height_x / 2));
        // The slide-in starts after showAsDropDown so the content is attached when it runs.
        popupRoot.startAnimation(getShowAnimation());
    }

    private View createHeaderView(int height) {
        // Transparent spacer of the given height at the top of the popup list; its rows are
        // skipped in onItemClick.
        View headerView = new View(this);
        headerView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
        headerView.setBackgroundColor(Color.parseColor("#00000000"));
        return headerView;
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (popupWindow != null && ev.getAction() == MotionEvent.ACTION_DOWN) {
            if (popupWindow.isShowing()) {
                hidePopup(popupWindow.getContentView());
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Built once on first use and then reused.
     */
    private Animation showAnimation;
    private Animation hideAnimation;

    private Animation getShowAnimation() {
        // Slides the content down from one full own height above into place over 300 ms.
        if (showAnimation == null) {
            showAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f);
            showAnimation.setInterpolator(new DecelerateInterpolator());
            showAnimation.setDuration(300);
        }
        return showAnimation;
    }


    private Animation getHideAnimation() {
        // Slides the content up by its own height; the end listener is set again on every call and
        // dismisses the window when the slide ends.
        if (hideAnimation == null) {
            hideAnimation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f);
            hideAnimation.setInterpolator(new DecelerateInterpolator());
            hideAnimation.setDuration(300);
        }
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismissPopupWindow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        return hideAnimation;
    }

    private void hidePopup(View root) {
        // A null root is ignored; otherwise the window is dismissed only when the slide-out ends.
        if (root == null) {
            return;
        }
        root.startAnimation(getHideAnimation());
    }

    /**
     * Help text cached after the first successful load; when it is empty, getActivity2's text is
     * shown.
     */
    private String helpText;

    /**
     * Keeps repeated taps from starting a second help load.
     */
    private boolean helpLoading = false;

    private void loadRechargeHelp() {
        // Cached text is shown at once. Otherwise the text is loaded once, and the dialog opens in
        // onFinally, so a failed load still shows the fallback text.
        if (StringUtil.isNotEmpty(helpText)) {
            showHelpDialog();
            return;
        }
        if (helpLoading) {
            return;
        }
        helpLoading = true;
        new LoadRechargeHelpDataTask(this) {

            protected void onHelpLoaded(String s) throws Exception {
                super.onSuccess(s);
                R1Activity.this.helpText = s;
            }

            @Override
            protected boolean isOpened() {
                return false;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                R1Activity.this.helpLoading = false;
                R1Activity.this.showHelpDialog();
            }

            @Override
            protected void onSuccess(String o) throws Exception {
                onHelpLoaded(o);
            }
        }.execute();
    }

    private AlertDialog helpDialog;

    private void showHelpDialog() {
        // Builds a new dialog each call. The real content is set only after show, because
        // AlertDialog installs its own layout while showing, which would replace content set
        // earlier. Back only dismisses the dialog.
        try {
            helpDialog = ShieldBackDialog.create(this);
            View content = LayoutInflater.from(this).inflate(R.layout.layout_rec_help, null);
            TextView msgTv = (TextView) content.findViewById(R.id.layout_rec_help_desc);
            msgTv.setText(StringUtil.isEmpty(helpText) ? getActivity2() : helpText);
            ((ShieldBackDialog) helpDialog).setOnKeyDownBackListener(new ShieldBackDialog.BackKeyListener() {
                @Override
                public boolean onBack() {
                    dismissHelpDialog();
                    return true;
                }
            });
            helpDialog.setView(getLayoutInflater().inflate(R.layout.layout_app_update, null));
            helpDialog.show();
            helpDialog.getWindow().setContentView(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissHelpDialog() {
        if (helpDialog != null) {
            helpDialog.dismiss();
        }
    }

    /**
     * Keys of the view stats already logged; it lives for the activity's lifetime and is never
     * cleared.
     */
    private final Map<String, String> statViewRecords = new HashMap<String, String>();

    private StatRecord buildStatEvent(ActionType actionType, Object data, String target) {
        // View stats are deduplicated by target plus an MD5 of the data's JSON: the second view of
        // the same tier returns a record marked invalid with setTempValid(false) in place of a new
        // one. Clicks are never deduplicated.
        if (actionType == ActionType.view) {
            // 同一曝光只记录一次
            String _lastKey = ActionType.view.name() + "_" + target;
            if (data != null) {
                String json = JsonUtil.getGson().toJson(data);
                String md5Key = Md5Util.toMd5(json);
                _lastKey += "_" + md5Key;
            }
            if (statViewRecords.containsKey(_lastKey)) {
                StatRecord i = new StatRecord();
                i.setTempValid(false);
                return i;
            }
            statViewRecords.put(_lastKey, "-");
        }
        StatRecord ir = StatRecord.getNewInstance();
        ir.setPage(PageName.recharge.name());
        ir.setParentPage(getPageKey());
        Map<String, Object> behaviorExtras = getBehaviorExtras();
        ir.addParamForPage(behaviorExtras);
        if (data != null) {
            ir.setActionParams(JsonUtil.getGson().toJson(data));
        }
        ir.setAction(actionType.name());
        ir.setTarget(target);
        return ir;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back key event is handled, not repeats from a held key; handleBackPress
        // decides whether to consume it.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            if (handleBackPress("onKeyDown()")) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onGoBack() {
        // The action bar's back goes through the same discount check as the back key.
        if (!handleBackPress("onGoBack()")) {
            super.onGoBack();
        }
    }

    /**
     * 0 before any discount fetch, 1 while one runs, 2 after it ends; only 1 blocks leaving.
     */
    private final AtomicInteger takeRdState = new AtomicInteger(0);

    private boolean handleBackPress(String from) {
        // Returns true when the screen must stay. Back is swallowed during a fetch, and allowed
        // once the offer was shown today or a valid discount is stored; otherwise it starts a
        // fetch and stays. A finished fetch does not stop a new one.
        int st = takeRdState.get();
        if (st == 1) {
            Logger.e(logTag, "handOnKeyDown(),from=" + from + ",st=" + st + ",will return");
            return true;
        }

        boolean rechargedToday = AppPreferences.isRechargedToday();
        if (rechargedToday) {
            Logger.e(logTag, "handOnKeyDown(),from=" + from + ",已弹过");
            return false;
        } else {
            Discount discount = AppPreferences.getRdInfo();
            if (discount != null && discount.isValid()) {
                Logger.e(logTag, "handOnKeyDown(),from=" + from + ",已领取过");
                return false;
            }
        }
        takeRedPacket(from);
        Logger.e(logTag, "handOnKeyDown(),from=" + from + ",开始领取折扣");
        return true;
    }

    private void setTakeRdState(int st) {
        takeRdState.set(st);
    }

    private void takeRedPacket(String fromURL) {
        // Fetches user info with the discount flag set: a valid discount opens the offer dialog,
        // and any other result closes the screen.
        Logger.e(logTag, "takeRD()," + "from=" + fromURL);
        setTakeRdState(1);
        new RefreshUserInfoTask(R1Activity.this, true) {

            protected void onDiscountTaken(Discount info) throws Exception {
                super.onSuccess(info);
                if (info != null && info.isValid()) {
                    Logger.e(logTag, "takeRD()->onSuccess()," + "alertDialog()");
                    R1Activity.this.showDiscountDialog(info);
                } else {
                    Logger.e(logTag, "takeRD()->onSuccess()," + "finish()");
                    R1Activity.this.finish();
                }
            }


            @Override
            protected void onSuccess(Object o) throws Exception {
                onDiscountTaken((Discount) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                R1Activity.this.showProgressDialog("");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Set to 2 on any outcome, so back presses are no longer swallowed.
                R1Activity.this.setTakeRdState(2);
                R1Activity.this.closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Keeps overlapping onResume calls from starting a second refresh.
     */
    boolean discountLoading = false;

    private void loadDiscountInfo2(String from) {
        // Refreshes user info without the discount flag, then redraws the tier list, but only once
        // tiers exist and the channel load has finished.
        if (discountLoading) {
            return;
        }
        discountLoading = true;
        Logger.e(logTag, "loadDiscountInfo()," + "from=" + from);
        new RefreshUserInfoTask(R1Activity.this, false) {

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                R1Activity.this.discountLoading = false;
                if (R1Activity.this.rechargeAdapter != null && R1Activity.this.rechargeAdapter.getItemCount() > 0) {
                    if (R1Activity.this.payTypeLoaded.get()) {
                        R1Activity.this.notifyAdapter2("loadDiscountInfo()");
                    }
                }
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }
        }.execute();
    }

    private void showDiscountDialog(Discount discount) {
        // The offer ends 24 hours from now: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        long endTime = System.currentTimeMillis() + (24 * 60 * 60 * 1000L);
        Dialog dialog = RechargeDialogHelper.showRechargeActiveDialog(this, discount.getDiscount(), endTime, "");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Once dismissed, handleBackPress lets the user leave for the rest of the day
                // without fetching again.
                AppPreferences.setRechargedToday(true);
            }
        });
        dialog.show();
        if (discountShowCount.get() == 0) {
            discountShowCount.incrementAndGet();
            StatRecord i = buildStatEvent(ActionType.view, null, PageName.page_self.name()).addPageHistoryMap(getBehaviorPath());
            if (discount.isValid()) {
                i.addParamForAction("discount", discount.getDiscount() + "折");
            }
            StatUploader.addToDB(i);
        }
    }

    /**
     * Keeps resumes from starting a second balance sync.
     */
    private final AtomicBoolean wapResultChecking = new AtomicBoolean(false);

    private void checkWapPayResult2() {
        // Runs only after a wap payment started and with a stored user. It syncs the balance after
        // a delay, also syncing config for card orders, then compares the new total against the
        // snapshot.
        if (wapPayPending.get() && pendingLevel != null) {
            UserInfo2 u = AppPreferences.getUserInfo();
            if (u == null) {
                return;
            }
            if (wapResultChecking.get()) {
                return;
            }
            wapResultChecking.set(true);
            new SyncUserGoldTask(this, u.getUserID(), tag) {

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    R1Activity.this.wapResultChecking.set(false);
                    try {
                        // An unchanged or lower total counts as failure unless the user holds a
                        // year card; failure goes to handleBackPress, which may offer a discount.
                        if (SupperActivity.getTotalGoldAndCoupon() <= R1Activity.this.wapPayStartCount.get() && !UserInfo2.isYearCard()) {
                            Logger.e(logTag, "onResume()," + "wap充值失败");
                            R1Activity.this.handleBackPress("checkWapPayResult()");
                        } else {
                            R1Activity.this.balanceLayout.setVisibility(View.GONE);
                            ToastUtil.show(SupperApplication.getInstance(), "充值成功", Toast.LENGTH_LONG);
                            // Clearing the flag stops later resumes from checking this payment
                            // again.
                            R1Activity.this.wapPayPending.set(false);
                            Logger.e(logTag, "onResume()," + "wap充值成功");
                            AppEvent appEvent = new AppEvent(EventScope.any, SettingService.WHAT_E);
                            HashMap map = new HashMap<>();
                            map.put("order_num", String.valueOf(R1Activity.this.pendingLevel.getCoin()));
                            map.put("_gold_", R1Activity.this.pendingLevel.getCoin() + "");
                            map.put("_money_", R1Activity.this.pendingLevel.getMoney() + "");
                            appEvent.setExtra(map);
                            BaseApplication.getDefaultMessageSender().sendEvent(appEvent);
                            // Closes the screen only when the intent asked for it through
                            // need_close.
                            if (R1Activity.this.checkPhoneBinding()) {
                                R1Activity.this.finish();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every outcome, including an exception inside the comparison.
                        R1Activity.this.closeProgressDialog();
                    }
                }
            }.withDelay().withConfigSync(pendingLevel.toRc2OrderType() == OrderType.Card).execute();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_r1;
    }

    public boolean checkPhoneBinding() {
        // Reads the need_close extra, defaulting to false, which decides whether a wap success
        // closes the screen.
        Intent intent = getIntent();
        if (intent == null) {
            return false;
        }
        return intent.getBooleanExtra("need_close", false);
    }

    public static Intent createRechargeAndBuyIntent(Context context, Book book, BookChapter chapter) {
        // Opened from book reading: the action shows the balance hint, need_close stays false so a
        // wap success keeps the screen open, and the book and chapter go along as extras.
        Intent intent = new Intent(context, R1Activity.class);
        intent.setAction("ACTION_RECHARGE_AND_BUY");
        intent.putExtra("page_from", BookReadingActivityNew.class.getName());
        intent.putExtra("need_close", false);
        intent.putExtra("bk", book);
        intent.putExtra("chapter", chapter);
        return intent;
    }

}
