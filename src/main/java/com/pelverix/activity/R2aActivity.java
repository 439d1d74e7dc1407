/*
 * Base activity for purchase screens that overlays a recharge panel and prices chapters and books.
 * A subclass calls openRechargePanel (or openRechargeWithArgs) with a gold price and a buy mode.
 * That call switches the header views, loads the promo line and runs loadData2, which fetches a
 * RechargeConfig, caches it in payConfig, fills recharge levels filtered by the selected payType
 * and the user's balance, then measures rootLayout and slides the panel in. Tapping a level logs
 * stats and routes payment, by payConfig and payType, to a hidden WebView, an alipay task or a
 * wxpay task; the pay-method list lets the user change and persist payType. Closing animates the
 * panel out and ends in the subclass hook onRechargeDataReady, while static helpers build
 * PurchaseInfo pay numbers, discounts and labels from book tags, VIP time and chapter count.
 */
package com.pelverix.activity;

import enums.BuyType;

import android.animation.Animator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import analytics.ActionType;
import analytics.PageName;
import analytics.PageTracker;
import analytics.StatRecord;

import app.dialog.ShieldBackDialog;
import app.stats.StatUploader;
import app.ui.holder.ToggleStateHolder;

import commonutil.DateUtil2;
import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;
import com.core.sdk.task.TaskBase;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.listview.ScrollbarListView;
import com.core.sdk.ui.scrollview.MyScrollView;
import com.pelverix.R;
import com.pelverix.adapter.R1PayTypeAdapter;
import com.pelverix.adapter.R1RechargeAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.signlebuy.BuyView;
import com.pelverix.model.BannerItem;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PayTypeItem;
import com.pelverix.model.PurchaseInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.pay.AlipayRechargeTask;
import com.pelverix.pay.PayChannel;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadPayTypeTask;
import com.pelverix.task.LoadRechargeHuoDongTask;
import com.pelverix.task.RechargeOrderTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.util.ViewAnimations;
import com.pelverix.wxapi.WXPayTask;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.soltebex.pay.PayListener;
import com.soltebex.pay.PayUtil;
import com.soltebex.pay.SXPay;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import recharge.Discount;
import recharge.RechargeConfig;
import recharge.RechargeItem;

import roboguice.inject.InjectView;

public abstract class R2aActivity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        WrapRecyclerView.ItemClickListener
{

    private static final String TAG = R2aActivity.class.getSimpleName();
    /**
     * Static, so shared by every instance of every subclass. tryBeginRequest reads it under lock,
     * onError2 increments it, and a delayed task resets it to zero four seconds later, making it a
     * process-wide request gate rather than a per-screen one.
     */
    private final static AtomicInteger pendingCount = new AtomicInteger(0);
    private final static Object lock = new Object();

    public static void resetState()
    {
    }

    /**
     * Written and read only through setBuyType and getBuyType in this class; the local variable of
     * the same name in onItemClick shadows it and is read from pageArgs instead.
     */
    volatile BuyType buyType = null;

    @InjectView(R.id.act_r2a_top_layout_rt_1)
    View topRt1Layout;

    @InjectView(R.id.act_r2a_top_layout_rt_2)
    View topRt2Layout;

    @InjectView(R.id.act_r2a_top_layout_rt_3)
    View topRt3Layout;

    @InjectView(R.id.act_r2a_top1_tv_2)
    TextView top1Tv2Text;

    @InjectView(R.id.act_r2a_top_layout_rt_2_buy_count)
    TextView rt2BuyCountText;

    @InjectView(R.id.act_r2a_top_layout_rt_2_buy_price)
    TextView rt2BuyPriceText;

    @InjectView(R.id.act_r2a_top_layout_rt_2_buy_price_layout)
    View rt2BuyPriceLayout;

    @InjectView(R.id.act_r2a_top_layout_rt_2_buy_price_new)
    TextView rt2BuyPriceNewText;

    @InjectView(R.id.act_r2a_top_layout_rt_2_buy_free_gold_num)
    TextView rt2FreeGoldNumText;

    @InjectView(R.id.act_r2a_top_layout_rt_3_buy_count_2)
    TextView rt3BuyCountText;

    @InjectView(R.id.act_r2a_top_layout_rt_3_buy_price_2)
    TextView rt3BuyPriceText;

    @InjectView(R.id.act_r2a_top_layout_rt_3_buy_price_2_layout)
    View rt3BuyPriceLayout;

    @InjectView(R.id.act_r2a_top_layout_rt_3_buy_price_new_2)
    TextView rt3BuyPriceNewText;

    @InjectView(R.id.act_r2a_top_layout_rt_3_buy_free_gold_num_2)
    TextView rt3FreeGoldNumText;

    @InjectView(R.id.act_r2a_top_layout_rt_4)
    LinearLayout rt4Layout;

    @InjectView(R.id.act_r2a_top_layout_rt_4_book_name)
    TextView rt4BookNameText;

    @InjectView(R.id.act_r2a_top_layout_rt_4_reward_desc)
    TextView rt4RewardDescText;

    @InjectView(R.id.act_r2a_top_layout_rt_4_balance)
    TextView rt4BalanceText;

    BannerItem promo;

    volatile String pendingOrderId = null;

    /**
     * Read by getBuyModeName when buyMode equals modeFull. Counts 10, 40 and 100 select the batch
     * label; any other count, including the default 0, selects the custom label. Nothing in this
     * class assigns it.
     */
    volatile int batchCount = 0;

    @InjectView(R.id.act_signle_buy_include_view)
    View signleBuyIncludeView;

    @InjectView(R.id.act_signle_buy_include_child_layout)
    View signleBuyChildLayout;

    @InjectView(R.id.act_r2a_recharge_lv_layout)
    View rechargeListLayout;

    @InjectView(R.id.act_r2a_recharge_help_tv)
    View rechargeHelpText;

    @InjectView(R.id.act_r2a_recharge_protocol_tv)
    View rechargeProtocolText;

    /**
     * Recharge event text
     */
    @InjectView(R.id.act_r2a_recharge_huo_dong_tv)
    TextView rechargeHuoDongText;

    @InjectView(R.id.root_layout_include_recharge)
    MyScrollView rechargeScrollView;

    @InjectView(R.id.act_r2a_recharge_lv)
    private WrapRecyclerView rechargeRecyclerView;

    R1RechargeAdapter rechargeAdapter;

    @InjectView(R.id.act_r2a_root_layout)
    View rootLayout;

    /**
     * Runtime name of the concrete subclass, passed to the wxpay task and to the alipay success
     * report so each recharge is attributed to the screen that opened the panel.
     */
    private final String className = getClass().getName();

    /**key: class name of the calling activity*/
    public final String clsNameKey = "CLS_NAME";
    /**key: the buy type of the calling page*/
    public final String buyTypeKey = "BUY_TYPE";
    /**
     * Config from the last successful LoadPayTypeTask, null until one succeeds. payWithItem checks
     * it for null before asking useWap, loadPayTypeList reuses it when it has entries, and
     * selectPayMethod hands it to fillRechargeItems as it is.
     */
    volatile RechargeConfig payConfig = null;

    public void setBuyType(BuyType buyType)
    {
        this.buyType = buyType;
    }

    public BuyType getBuyType()
    {
        return buyType;
    }

    public int getBatchCount()
    {
        return batchCount;
    }

    /**
     * Only LinearLayout and RelativeLayout params are handled; with any other parent type the
     * height is left unchanged. setLayoutParams is called again after mutating the params so the
     * view lays itself out with the new height.
     */
    protected final void setChildLayoutHeight(int height)
    {
        ViewGroup.LayoutParams layoutParams = signleBuyChildLayout.getLayoutParams();
        if (layoutParams instanceof LinearLayout.LayoutParams)
        {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layoutParams;
            params.height = height;
            signleBuyChildLayout.setLayoutParams(params);
        } else if (layoutParams instanceof RelativeLayout.LayoutParams)
        {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) layoutParams;
            params.height = height;
            signleBuyChildLayout.setLayoutParams(params);
        }
    }

    /**
     * modeSingle and modeFull are buyMode values 1 and 2. Values 3 and 4 are compared as literals
     * in updateModeView, getBuyModeName and fillRechargeItems: 3 shows the rt3 whole-book views
     * and 4 the rt4 views.
     */
    private final int modeFull   = 2;
    private final int modeSingle = 1;
    private int buyMode;

    @InjectView(R.id.act_r2a_pay_type_layout)
    View payTypeLayout;

    @InjectView(R.id.act_r2a_pay_type_name)
    TextView payTypeNameText;

    @InjectView(R.id.act_r2a_pay_type_lst)
    private ScrollbarListView payTypeListView;

    R1PayTypeAdapter payTypeAdapter = null;

    /**
     * Selected payment channel. onCreate seeds it, while selectPayMethod and applyPayConfig change
     * it. It filters the recharge levels, marks the selected pay-type row and chooses the route in
     * payWithItem. It stays null when neither platform branch in onCreate runs.
     */
    private volatile PayChannel payType    = null;
    /**
     * Height of rootLayout, measured after the panel is first laid out and used as the slide
     * distance of both the open and close animations. A value of 0 means not yet measured, which
     * sends loadData2 through adjustRechargeListHeight; hideRechargeLayoutAnim resets it to 0.
     */
    private          int        totalViewHeight = 0;
    /**
     * Gold amount the recharge must cover, set by openRechargePanel. When it is above 0,
     * fillRechargeItems drops levels that would still fall short even with the current balance
     * added.
     */
    int goldPrice = 0;
    /**
     * Set true by openRechargePanel, and set back to false by showRechargeList and by the end of
     * the close animation.
     */
    private boolean rechargeShown = false;

    /**
     * Holds a copy of the extras given to openRechargeWithArgs. onItemClick reads its CLS_NAME and
     * BUY_TYPE keys when reporting recharges for R2bActivity.
     */
    private final Bundle pageArgs = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        signleBuyIncludeView.setOnClickListener(this);
        rechargeAdapter = new R1RechargeAdapter(this);
        rechargeRecyclerView.setAdapter(rechargeAdapter);
        rechargeRecyclerView.setOnItemClickListener(this);
        signleBuyChildLayout.setOnClickListener(this);
        payTypeNameText.setOnClickListener(this);
        payTypeNameText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        payTypeNameText.getPaint().setAntiAlias(true);
        // checkSelfValid only creates and attaches the pay-type adapter. Its rows are filled later
        // by loadPayTypeList, when the user opens the pay-method chooser.
        checkSelfValid();
        // There are three cases. On a legacy platform the pay-method switch is hidden and hw_pay
        // is forced. Outside compatibility mode the last saved channel is restored, with hw_pay
        // mapped to wxpay, so here hw_pay is chosen only on a legacy platform. In compatibility
        // mode neither branch runs, payType stays null and the switch keeps its layout visibility.
        if (DroidUtil.isLegacyPlatform())
        {
            findViewById(R.id.act_r2a_recharge_change_pay_layout).setVisibility(View.GONE);
            payType = PayChannel.hw_pay;
        } else if (!DroidUtil.isCompatibilityMode())
        {
            payType = AppPreferences.getLastPayType();
            if (payType == PayChannel.hw_pay)
            {
                payType = PayChannel.wxpay;
            }
            payTypeNameText.setText(getPayTypeLabel(payType.name()));
            findViewById(R.id.act_r2a_recharge_change_pay_layout).setVisibility(View.VISIBLE);
        }
        rechargeHelpText.setOnClickListener(this);
        rechargeProtocolText.setOnClickListener(this);
        rechargeHuoDongText.setOnClickListener(this);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    public boolean isRechargeShown()
    {
        return rechargeShown;
    }

    /**
     * Entry point that shows the panel. It stores the price fillRechargeItems filters by, switches
     * the header views for the mode, and loads or reuses the promo text. It then starts loadData2
     * with hMode 0, which is neither modeSingle nor modeFull, so the panel is both filled and
     * animated in.
     */
    public void openRechargePanel(int goldPrice, int buyMode)
    {
        this.goldPrice = goldPrice;
        this.rechargeShown = true;
        this.updateModeView(buyMode);
        this.loadHuoDongPromo();
        this.loadData2(0);
    }

    public void openRechargeWithArgs(int goldPrice, int buyMode, Bundle pageArgsIn)
    {
        // openRechargePanel only starts an asynchronous load, so the args below are copied before
        // any recharge click can read them.
        this.openRechargePanel(goldPrice, buyMode);
        if (pageArgsIn != null)
        {
            // Args are replaced only when given. A null keeps the previous call's args, which
            // onItemClick still reads.
            this.pageArgs.clear();
            this.pageArgs.putAll(pageArgsIn);
        }
    }

    /**
     * The same token goes to PageTracker.onResume in applyPayConfig and to PageTracker.onPause in
     * hideRechargeLayoutAnim, pairing each display of the panel with its close.
     */
    private final Object pageTrackToken = new Object();

    /**
     * Attached to the slide-out started by hideRechargeLayoutAnim; only the end callback does
     * anything.
     */
    Animator.AnimatorListener rechargeCloseListener = new Animator.AnimatorListener()
    {
        @Override
        public void onAnimationEnd(Animator animation)
        {
            // The child layout is hidden only once the slide has finished. onRechargeDataReady,
            // the subclass hook, runs after rechargeShown has been cleared.
            signleBuyChildLayout.setVisibility(View.GONE);
            rechargeShown = false;
            onRechargeDataReady();
        }

        @Override
        public void onAnimationCancel(Animator animation)
        {
        }

        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }

        @Override
        public void onAnimationStart(Animator animation)
        {
        }
    };

    /**
     * Rebuilds the recharge levels for the current payType. Example: a balance of 30 gold and 10
     * coupons gives hctGold 40. With goldPrice 100, a level of 50 coins plus 10 bonus coupons
     * reaches 50 + 10 + 40 = 100 and is kept, while a level of 40 coins plus 10 reaches only 90
     * and is dropped.
     */
    private void fillRechargeItems(RechargeConfig pc)
    {
        rechargeAdapter.clearItems();
        UserInfo userInfo = AppPreferences.getUserInfo();
        int gold = 0;
        int coupon = 0;
        if (userInfo != null)
        {
            gold = (int) userInfo.getAndroidGoldNum();
            coupon = userInfo.getCoupon();
        }
        int hctGold = gold + coupon;

        // Levels are filtered by channel, so switching payType changes the list. If hw_pay yields
        // no levels, the wxpay levels are shown instead.
        List<RechargeItem> items = R1Activity.filterLevels(pc, payType);

        if((items == null || items.size() == 0)&&payType==PayChannel.hw_pay)
        {
            items = R1Activity.filterLevels(pc, PayChannel.wxpay);
        }

        // When the channel has no levels at all, the adapter is left cleared and no notify or
        // scroll happens.
        if(items == null || items.size() == 0){return;}

        Discount rdInfo=AppPreferences.getRdInfo();

        for (RechargeItem item : items)
        {
            // A valid Discount from preferences turns the price filter off, so every level of the
            // channel is listed.
            if(rdInfo!=null&&rdInfo.isValid())
            {
                rechargeAdapter.addItem(item, new ToggleStateHolder(false));
            }else {
                if (goldPrice > 0)
                {
                    // Only levels that cover the price together with the current balance
                    int couponT = buyMode == 4 ? 0 : item.getCoupon();
                    // In buyMode 4 the level's bonus coupons are not counted toward the price.
                    int hctGoldCoupon = couponT + hctGold;
                    if (item.getCoin() + hctGoldCoupon >= goldPrice)
                    {
                        rechargeAdapter.addItem(item, new ToggleStateHolder(false));
                    }
                } else
                {
                    rechargeAdapter.addItem(item, new ToggleStateHolder(false));
                }
            }
        }
        // When the filter removes every level, the last level of the channel list is added on its
        // own with its toggle already enabled, so a non-empty channel list never leaves the panel
        // empty.
        if (rechargeAdapter.getItemCount() == 0)
        { // No recharge level can be displayed
            rechargeAdapter.addItem(items.get(items.size() - 1), new ToggleStateHolder(true));
        }
        rechargeAdapter.notifyDataSetChanged();
        scrollToTop();
    }

    /**
     * Builds the extra intent data attached to the promo jump target. It holds the calling class
     * name and the page history JSON from this screen's intent, plus the behavior extras
     * serialized as JSON, but only when such extras exist.
     */
    private Map<String,String> getActivity2()
    {
        Map<String,String> data=new HashMap<String,String>();
        data.put("_s_from_m_address_e_", this.getClass().getName());
        data.put("KEY_FROM_PAGE_HISTORY", buildPageHistoryJson(getIntent(), null));
        Map<String, Object> extras = getBehaviorExtras();
        if(extras!=null&&extras.size()>0){
            data.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(extras));
        }
        return data;
    }

    @Override
    public void onClick(View v)
    {
        // Each view has its own branch. Every branch except the two panel-closing ones also writes
        // a click StatRecord through buildTrackEvent.
        if (v == rechargeHuoDongText)
        {// Recharge event
            if (promo != null)
            {
                try
                {
                    // Any exception from routing the promo or from building its stat record is
                    // printed and swallowed, so the panel stays as it is.
                    JumpTarget jumpTarget = promo.getLand();
                    jumpTarget.setTempIntentData(getActivity2());
                    LandRouter.dispatchLand(this, jumpTarget);

                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("title", promo.getTitle());
                    if (promo.getLand() != null)
                    {
                        data.put("land", promo.getLand());
                    }
                    StatUploader.addToDB(this.buildTrackEvent(ActionType.click, data, "充值活动文案_button"));
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        } else if (v == rechargeHelpText)
        {// Recharge help
            showRechargeHelpDialog();
            StatUploader.addToDB(this.buildTrackEvent(ActionType.click, null, "充值帮助_button"));
        } else if (v == rechargeProtocolText)
        {// Recharge Agreement
            try
            {
                // Opens the agreement address from the Umeng config with the IS_USER_AGREE_MENT
                // flag set; any exception here is only printed.
                Intent intentA = BarHasSharedWebActivity.createIntent(this, "用户协议", AppPreferences.getUmengConfig().getUserAgreement(), false);
                intentA.putExtra("IS_USER_AGREE_MENT", true);
                this.startActivity(intentA);
                StatUploader.addToDB(this.buildTrackEvent(ActionType.click, null, "用户协议_button"));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } else if (v == payTypeNameText)
        {
            // checkPhoneBinding swaps the level list for the pay-method list and loads the methods
            // first if the adapter is empty.
            checkPhoneBinding();
            StatUploader.addToDB(this.buildTrackEvent(ActionType.click, null, "支付方式_button"));
            DroidUtil.reportEventByName("Recharge_Method_Click");
        } else if (v == signleBuyChildLayout)
        {
            // Taps on the outer include view and on the child layout both close the panel, but
            // only while it is visible; closeRechargeLayout repeats the same visibility check.
            if (signleBuyChildLayout.getVisibility() == View.VISIBLE)
            {
                closeRechargeLayout();
            }
        } else if (v == signleBuyIncludeView)
        {
            if (signleBuyChildLayout.getVisibility() == View.VISIBLE)
            {
                closeRechargeLayout();
            }
        }
    }

    /**
     * Creates a fresh pay-type adapter and wires it to the list. Called from onCreate, and again
     * from checkPhoneBinding only when the adapter is null.
     */
    private void checkSelfValid()
    {
        payTypeAdapter = new R1PayTypeAdapter(this);
        payTypeListView.setOnItemClickListener(this);
        payTypeListView.setAdapter(payTypeAdapter);

    }

    private void checkPhoneBinding()
    {

        if (payTypeAdapter == null)
        {
            checkSelfValid();
        }

        // Methods are loaded only while the adapter is empty. After that the cached rows are shown
        // with their last toggle states.
        if (payTypeAdapter.getCount() == 0)
        {
            loadPayTypeList();
        }

        payTypeLayout.setVisibility(View.VISIBLE);
        rechargeListLayout.setVisibility(View.GONE);

    }

    /**
     * Maps a PayChannel enum name to its display label. A null or empty name falls into the first
     * branch and gets the same label as alipay. An unknown name is returned unchanged, because it
     * is appended to an empty label.
     */
    public static String getPayTypeLabel(String payTypeName)
    {
        String payTypeLabel = "";
        if (StringUtil.isEmpty(payTypeName) || payTypeName.equals(PayChannel.alipay.name()))
        {
            payTypeLabel = "支付宝";
        } else if (payTypeName.equals(PayChannel.wxpay.name()))
        {
            payTypeLabel = "微信";
        } else if (payTypeName.equals(PayChannel.paypal.name()))
        {
            payTypeLabel = "PayPal";
        } else if (payTypeName.equals(PayChannel.qq_pay.name()))
        {
            payTypeLabel = "QQ钱包";
        } else if (payTypeName.equals(PayChannel.union_pay.name()))
        {
            payTypeLabel = "银行卡";
        }else if(payTypeName.equals(PayChannel.credit_pay.name()))
        {
            payTypeLabel = "信用卡";
        }else if(payTypeName.equals(PayChannel.yun_pay.name()))
        {
            payTypeLabel = "云闪付";
        }else if (payTypeName.equals(PayChannel.hw_pay.name()))
        {
            payTypeLabel = "Huawei Pay";
        }else{
            payTypeLabel = payTypeLabel + payTypeName;
        }
        return payTypeLabel;
    }

    /**
     * Persists the chosen channel so onCreate restores it next time, and switches from the
     * pay-method list back to the level list. Only rows of the chosen type stay enabled. The
     * levels are refilled because they are filtered per channel.
     */
    private void selectPayMethod(PayTypeItem selectItem)
    {
        payType = selectItem.getType();
        AppPreferences.setLastPayType(payType);
        payTypeNameText.setText(getPayTypeLabel(payType.name()));

        payTypeLayout.setVisibility(View.GONE);
        rechargeListLayout.setVisibility(View.VISIBLE);
        for (AdapterItem<PayTypeItem, ToggleStateHolder> item : payTypeAdapter.getItems())
        {
            ToggleStateHolder state = item.getState();
            PayTypeItem data = item.getData();
            // Rows missing their data or state are skipped rather than toggled.
            if (state == null || data == null) continue;
            state.setEnabled(data.getType() == payType);
        }
        payTypeAdapter.notifyDataSetChanged();
        StatUploader.addToDB(this.buildTrackEvent(ActionType.click, null, "支付方式_item").addParamForAction("paymentMethod", selectItem.getText()));
        fillRechargeItems(payConfig);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // This overload serves the pay-method ListView; recharge levels arrive through the
        // RecyclerView overload below.
        if (parent == payTypeListView)
        {
            if (position >= payTypeAdapter.getCount())
            {
                return;
            }
            PayTypeItem item = payTypeAdapter.getItem(position).getData();
            selectPayMethod(item);
        }
    }

    @Override
    public void onItemClick(View view, int position){
        // Clicks before the adapter exists, or outside 0 to itemCount − 1, are ignored.
        if(rechargeAdapter==null||position>=rechargeAdapter.getItemCount()||position<0){return;}
        AdapterItem<RechargeItem, ToggleStateHolder> item = rechargeAdapter.getItem(position);
        RechargeItem rechargeItem = item.getData();

        StatUploader.addToDB(this.buildTrackEvent(ActionType.click, rechargeItem, "支付档位_item"));
        // The recharge stat is built through the concrete subclass's own factory method. A screen
        // of none of the three types writes only the generic click record above.
        if (this instanceof SignleBuyActivity)
        {
            StatRecord statRecord_recharge = ((SignleBuyActivity) this).createStatRecord(ActionType.recharge, null, "金币充值");
            statRecord_recharge.addParamForAction("money", rechargeItem.getMoney());
            StatUploader.addToDB(statRecord_recharge);
            DroidUtil.reportEventWithKeyValue("Read_Single_Recharge", rechargeItem.getMoney() + "");
        } else if (this instanceof SignlePurchaseActivity)
        {
            StatRecord statRecord_recharge = ((SignlePurchaseActivity) this).createStatRecord(ActionType.recharge, null, "金币充值");
            statRecord_recharge.addParamForAction("money", rechargeItem.getMoney());
            StatUploader.addToDB(statRecord_recharge);
            DroidUtil.reportEventWithKeyValue("Read_Single_Recharge", rechargeItem.getMoney() + "");
        } else if (this instanceof R2bActivity)
        {
            StatRecord statRecord_recharge = ((R2bActivity) this).buildStatRecord(ActionType.recharge, null, "金币充值");
            statRecord_recharge.addParamForAction("money", rechargeItem.getMoney());
            // Single-buy recharges started from the audio player are reported under the single-buy page
            String clsName = null;
            String buyType = null;

            // With empty pageArgs both values stay null, so the page override below is skipped.
            if (pageArgs.size() > 0)
            {
                clsName = pageArgs.getString(clsNameKey);
                buyType = pageArgs.getString(buyTypeKey);
            }

            // Example: a CLS_NAME equal to AudioPlayActivity's class name and a BUY_TYPE of
            // signle_buy, both compared ignoring case, relabel the record's page as signle_buy.
            if (AudioPlayActivity.class.getName().equalsIgnoreCase(clsName) && BuyType.signle_buy.name().equalsIgnoreCase(buyType))
            {
                statRecord_recharge.setPage(PageName.signle_buy.name());
            }

            StatUploader.addToDB(statRecord_recharge);
            DroidUtil.reportEventWithKeyValue("Read_Batch_Recharge", rechargeItem.getMoney() + "");
        }

        // Levels with zero or negative money are logged but never paid, and the selection toggles
        // are left untouched for them.
        if (rechargeItem.getMoney() <= 0) return;

        List<AdapterItem<RechargeItem, ToggleStateHolder>> gsList = rechargeAdapter.getItems();
        for (AdapterItem<RechargeItem, ToggleStateHolder> adapterItem : gsList)
        {
            // Selection is matched by money, so every level sharing the clicked amount shows as
            // selected.
            adapterItem.getState().setEnabled(adapterItem.getData().getMoney() == rechargeItem.getMoney());
        }
        rechargeAdapter.notifyDataSetChanged();
        payWithItem(rechargeItem);
    }

    @Override
    protected AlertDialog showProgressDialog(String msg)
    {
        // Both overloads attach a dismiss listener that reapplies the immersive status bar. A
        // dialog holds one dismiss listener, so this one takes that slot.
        AlertDialog dialog = super.showProgressDialog(msg);
        if (dialog != null)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    applyImmersiveStatusBar();
                }
            });
        }
        return dialog;
    }

    @Override
    protected AlertDialog showProgressDialog(String msg, boolean cancelable)
    {
        AlertDialog dialog = super.showProgressDialog(msg, cancelable);
        if (dialog != null)
        {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss(DialogInterface dialog)
                {
                    applyImmersiveStatusBar();
                }
            });
        }
        return dialog;
    }

    /**
     * Trigger payment with the recharge details selected
     *
     * @param rechargeItem
     */
    private void payWithItem(RechargeItem rechargeItem)
    {
        // Preconditions are a level with positive money and a logged-in user id. If either is
        // missing the method returns, and it shows a login toast only when the user id is missing.
        if (rechargeItem == null || rechargeItem.getMoney() <= 0)
        {
            return;
        }
        String userId = SupperApplication.getUserID();
        if (TextUtils.isEmpty(userId))
        {
            ToastUtil.show(this, "请先登录");
            return;
        }
        // A config that asks for the web flow for this channel takes priority over every native
        // route. Only alipay and wxpay have native routes; any other payType does nothing past
        // this point.
        if(payConfig!=null&&payConfig.useWap(payType)){
            payByWebView(rechargeItem,payType);
            return;
        }
        if (payType == PayChannel.alipay)
        {
            payByAlipay(rechargeItem, userId);
        } else if (payType == PayChannel.wxpay)
        {
            if (!R1Activity.checkSelfValid() && payConfig.useWap(payType))
            {
                if (isWeixinInstalled())
                {
                    payByWebView(rechargeItem,payType);
                } else
                {
                    ToastUtil.show(this, "微信未安装~");
                }
            } else
            {
                payByWeixin(rechargeItem);
            }
        }
    }

    /**
     * Returns true, and marks one request as pending, only when none is pending. A second call
     * within the next four seconds returns false with no side effects. The check and the increment
     * run under the static lock, so two screens cannot both pass at once.
     */
    protected final boolean tryBeginRequest(String err)
    {
        synchronized (lock)
        {
            int i = pendingCount.get();
            boolean valid = (i == 0);
            if (valid)
            {
                onError2(err);
            }
            return valid;
        }
    }

    /**
     * Marks a request as pending and clears the mark after 4 seconds.
     * @param err
     */
    private void onError2(String err)
    {
        // The delayed reset sets the counter to 0 instead of decrementing, which reopens the gate
        // whatever the count has reached.
        pendingCount.incrementAndGet();
        BackgroundTask.getTaskHandler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                pendingCount.set(0);
            }
        }, 4000L);
    }

    /**
     * Label sent with payment reports. modeSingle and modeFull map to their own labels, with
     * modeFull split further by batchCount. Literal mode 3 has its own label, and every other
     * mode, including 4, falls to the catch-all.
     */
    private String getBuyModeName()
    {
        if (buyMode == modeSingle)
        {
            return "单章购买";
        }
        if (buyMode == modeFull)
        {
            if (batchCount == 10 || batchCount == 40 || batchCount == 100)
            {
                return "批量购买";
            } else
            {
                return "自定义购买";
            }
        }

        if (buyMode == 3)
        {
            return "整本购买";
        }

        return "其它";
    }

    /**
     * Start a new task based on user id and recharge details to acquire payment parameters
     *
     * @param item
     */
    private void payByAlipay(final RechargeItem item, String userId)
    {
        // AlipayRechargeTask gets the price and coin count from the level and the book from
        // getBookInfo(). The overrides wrap it in a progress dialog and interpret its string
        // result.
        new AlipayRechargeTask(this, item, item.getMoney(), item.getCoin(), userId)
        {
            @Override
            protected void onSuccess(Object t) throws Exception
            {
                handlePayResult((String) t);
            }

            @Override
            protected void onPreExecute() throws Exception
            {
                super.onPreExecute();
                showProgressDialog("");
            }

            protected void handlePayResult(String result) throws Exception
            {
                // Result codes are compared as strings. 9000 reports success, sends an order event
                // with the task's order id and may open BindMobileActivity through onStart2. 8000
                // only shows a toast saying the result is being confirmed, and any other value,
                // including null, shows a failure toast.
                if ("9000".equals(result))
                {
                    PayChannel channel = PayChannel.alipay;
                    ToastUtil.show(R2aActivity.this, "支付成功");
                    R1Activity.reportRechargeSuccess(getPrice(), getCoinCount(), channel, R2aActivity.this.className, getBuyModeName());
                    MainActivity.sendOrderEvent(BaseApplication.getDefaultMessageSender(), R2aActivity.this.getLocation(), EventScope.any, getOrderId2());
                    onStart2();
                } else if ("8000".equals(result))
                {
                    ToastUtil.show(R2aActivity.this, "支付结果确认中");
                } else
                {
                    ToastUtil.show(R2aActivity.this, "支付失败");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                closeProgressDialog();

                // Notify failed recharges as well
                if (!"9000".equals(getPayResult()))
                {
                    // 8000 also counts as not 9000 here, so a payment still being confirmed sends
                    // the login event too, after the dialog has been closed.
                    MainActivity.sendLoginEvent(BaseApplication.getDefaultMessageSender(), R2aActivity.this.getLocation(), EventScope.any);
                }

            }
        }.setMBook(getBookInfo()).execute();
    }

    /**
     * Start a new task based on user id and recharge details to acquire payment parameters
     *
     * @param rechargeItem
     */
    private void payByWeixin(final RechargeItem rechargeItem)
    {
        // Only the progress dialog is handled here; this override has no success callback, so the
        // wxpay result is not read in this class.
        new WXPayTask(this, rechargeItem, rechargeItem.getMoney(), rechargeItem.getCoin(), this.className, this.getBuyModeName())
        {

            @Override
            protected void onPreExecute() throws Exception
            {
                super.onPreExecute();
                showProgressDialog("订单处理中...");

            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                closeProgressDialog();
            }

        }.setMBook(getBookInfo()).execute();
    }

    /**
     * The base implementation supplies no book. A subclass can override it to attach one to every
     * payment task through setMBook.
     */
    protected Book getBookInfo()
    {
        return null;
    }

    @Override
    protected void onDestroy()
    {
        if (rechargeAdapter != null)
        {
            rechargeAdapter.destroy();
        }
        if (payTypeAdapter != null)
        {
            payTypeAdapter.destory();
        }
        super.onDestroy();
    }

    /**
     * Runs after a successful alipay payment. A temporary user with no phone number is sent to
     * BindMobileActivity; anyone else sees nothing more.
     */
    private void onStart2()
    {
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null && userInfo.isTempUser() && StringUtil.isEmpty(userInfo.getTel()))
        {
            Intent intent = BindMobileActivity.createIntent(this);
            startActivity(intent);
        }
    }

    /**
     * A cached config with at least one entry is reused directly. Otherwise a LoadPayTypeTask
     * fetches one, stores it in payConfig for later callers and fills the pay-type rows.
     */
    private void loadPayTypeList()
    {
        if (payConfig != null && payConfig.getConfigs() != null && payConfig.getConfigs().size() > 0)
        {
            fillPayTypes(payConfig, payTypeAdapter);
            return;
        }

        LoadPayTypeTask loadPayTypeTask = new LoadPayTypeTask(this, "R2aActivity->loadPayTypeTask()")
        {

            @Override
            protected void onSuccess(Object t) throws Exception
            {
                handleConfig((RechargeConfig) t);
            }

            protected void handleConfig(RechargeConfig pc) throws Exception
            {
                super.onSuccess(pc);
                payConfig = pc;
                fillPayTypes(payConfig, payTypeAdapter);
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                closeProgressDialog();
                scrollToTop();
            }

        };
        loadPayTypeTask.execute();

    }

    /**
     * Adds one row per platform integer in the config, in config order. Example: platforms mapping
     * to alipay, qq_pay and wxpay give three rows only when SettingService.getAppType() is 0;
     * otherwise the qq_pay row is left out. A channel with no PayTypeItem is skipped, and the row
     * matching payType starts enabled.
     */
    private void fillPayTypes(RechargeConfig pc, R1PayTypeAdapter adapter)
    {
        if (pc == null)
        {
            return;
        }

        adapter.clearItems();
        List<Integer> pfList = pc.getPlatforms();
        for (Integer pf : pfList)
        {
            PayChannel channel = PayChannel.fromPlatform(pf);
            PayTypeItem item = RechargeItem.getPayType(channel);
            if (item != null && (item.getType()!=PayChannel.qq_pay||SettingService.getAppType()==0))
            {
                adapter.addItem(item, new ToggleStateHolder(payType == item.getType()));
            }

        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The scroll is posted on the scroll view with a 300 ms delay instead of running at once.
     * Reapplying the status bar styling in the same runnable may throw; the exception is printed
     * and ignored.
     */
    private void scrollToTop()
    {
        rechargeScrollView.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                rechargeScrollView.scrollTo(0, 0);
                try
                {
                    applyImmersiveStatusBar();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }, 300);
    }

    /**
     * Sizes the level grid for two columns, where an odd count adds one row. Example: 5 levels
     * give 3 rows and a height of 3 × 87 dp + 2 × 15 dp = 291 dp, converted to pixels. A failure
     * while setting the height is printed, and the panel still opens.
     */
    private void adjustRechargeListHeight()
    {
        try
        {
            int op = 87;
            int gap = 15;
            int height = DensityUtil.dip2px(this, op);
            int gapHeight = DensityUtil.dip2px(this, gap);

            int rows  = 0;
            if (rechargeAdapter.getItemCount()%2==0)
            {
                rows = rechargeAdapter.getItemCount()/2;
            } else
            {
                rows = rechargeAdapter.getItemCount()/2+1;
            }

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) rechargeRecyclerView.getLayoutParams();
            layoutParams.height = rows * height + (rows - 1) * gapHeight;

            rechargeRecyclerView.setLayoutParams(layoutParams);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The measurement is posted so it runs after the layout pass requested above. Only then is
        // rootLayout's height known and used as the slide distance, and the panel is made visible
        // and animated in.
        rechargeRecyclerView.post(new Runnable()
        {
            @Override
            public void run()
            {

                totalViewHeight = rootLayout.getHeight();
                Logger.e("R2aA","totalViewHeight="+totalViewHeight);
                signleBuyIncludeView.setVisibility(View.VISIBLE);
                signleBuyChildLayout.setVisibility(View.VISIBLE);
                showRechargeList();
            }
        });

    }

    /**
     * Loads the recharge config, then refills the panel and, depending on hMode, shows it. hMode 0
     * from openRechargePanel fills and animates. modeFull, which onResume passes as 2, only
     * refreshes data and balance. modeSingle shows an already measured panel without the slide-in.
     */
    private void loadData2(final int hMode)
    {
        LoadPayTypeTask loadPayTypeTask = new LoadPayTypeTask(this, "R2aActivity->loadData(" + hMode + ")")
        {

            @Override
            protected void onSuccess(Object t) throws Exception
            {
                handleConfig((RechargeConfig) t);
            }

            @Override
            protected Object run() throws Exception
            {
                // run goes through loadPayTypes, so the minimum-duration wrapper below applies to
                // the fetch.
                return loadPayTypes();
            }

            @Override
            protected RechargeConfig loadPayTypes() throws Exception
            {
                long t1 = System.currentTimeMillis();
                RechargeConfig config = super.loadPayTypes();
                long cost = System.currentTimeMillis() - t1;
                // Keep the progress dialog visible for a minimum time
                if (cost < 1000)
                {
                    // Example: a 200 ms fetch sleeps 1000 − 500 = 500 ms, so the task lasts about
                    // 700 ms. An 800 ms fetch sleeps 200 ms, for about 1000 ms. Fetches of 1000 ms
                    // or more never sleep.
                    Thread.sleep(1000 - Math.max(cost, 500));
                }
                return config;
            }

            @Override
            protected boolean isOpened()
            {
                return false;
            }

            @Override
            protected void onPreExecute() throws Exception
            {
                super.onPreExecute();
                showProgressDialog("");
            }

            protected void handleConfig(RechargeConfig pc) throws Exception
            {
                super.onSuccess(pc);
                payConfig = pc;
                applyPayConfig(pc);
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                refreshGoldInfo();
                closeProgressDialog();

                // The balance text and the dialog are handled for every mode before this return,
                // so the refresh from onResume updates the numbers without re-animating.
                if (modeFull == hMode)
                {
                    return;
                }

                // When the panel is unmeasured, its views become INVISIBLE rather than VISIBLE:
                // they take up space for measuring without being seen. adjustRechargeListHeight
                // then measures and slides the panel in.
                if (totalViewHeight <= 0)
                {
                    if (signleBuyIncludeView.getVisibility() == View.GONE)
                    {
                        signleBuyIncludeView.setVisibility(View.INVISIBLE);
                    }
                    signleBuyChildLayout.setVisibility(View.INVISIBLE);
                    adjustRechargeListHeight();
                } else
                {
                    signleBuyIncludeView.setVisibility(View.VISIBLE);
                    signleBuyChildLayout.setVisibility(View.VISIBLE);

                    // When the panel is already measured, its views are shown directly, and the
                    // slide-in runs only for modes other than modeSingle.
                    if (modeSingle != hMode)
                    {
                        showRechargeList();
                    }
                }
            }

        };
        loadPayTypeTask.execute();
    }

    /**
     * A null config changes nothing. On a legacy platform payType is forced back to hw_pay before
     * filling, as in onCreate. Each displayed level then gets a view StatRecord; a failure while
     * logging is printed and does not undo the fill.
     */
    private void applyPayConfig(RechargeConfig pc)
    {
        if (pc == null)
        {
            return;
        }
        if(DroidUtil.isLegacyPlatform()){
            payType=PayChannel.hw_pay;
        }

        // Starts page timing with pageTrackToken; the matching pause is in hideRechargeLayoutAnim.
        PageTracker.onResume(pageTrackToken);
        fillRechargeItems(pc);
        if (rechargeAdapter != null)
        {
            try
            {
                for (int i = 0, j = rechargeAdapter.getItemCount(); i < j; i++)
                {
                    AdapterItem<RechargeItem, ToggleStateHolder> item = rechargeAdapter.getItem(i);
                    RechargeItem rechargeItem = item.getData();
                    StatUploader.addToDB(this.buildTrackEvent(ActionType.view, rechargeItem, "支付档位_item"));
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the level list instead of the pay-method list, fades the child in and slides
     * rootLayout by totalViewHeight. Exceptions from the animations are printed.
     */
    private void showRechargeList()
    {
        try
        {
            payTypeLayout.setVisibility(View.GONE);
            rechargeListLayout.setVisibility(View.VISIBLE);

            ViewAnimations.fadeIn(signleBuyChildLayout,null);
            ViewAnimations.slideInY(rootLayout, totalViewHeight,null);
            rechargeShown = false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Calculate the amount of payment
     *
     * @param chapters The selected chapters
     * @param coin     The gold price of the selected chapters
     * @param book     Book object
     * @return
     */
    public static int calcPayNum(List<BookChapter> chapters, int coin, Book book)
    {
        // Returns only the pay number; buildPayInfo shows how it is derived.
        return calcBatchPayInfo(chapters, coin, book).getPayNum();
    }

    /**
     * Applies bulk tiers by chapter count, checked from the largest down: 100 or more ×0.8, 40 to
     * 99 ×0.9, 10 to 39 ×0.95, fewer unchanged. Results are rounded up. Example: 15 chapters
     * costing 101 give ceil(95.95) = 96 with discount 0.95. A null or empty list returns coin
     * untouched and sets no discount.
     */
    private static int applyBulkDiscount(List<BookChapter> chapters, int coin, PurchaseInfo payInfo)
    {
        if (chapters == null || chapters.size() == 0)
        {
            return coin;
        }
        int cSize = chapters.size();
        if (cSize >= 100)
        {
            coin = (int) Math.ceil(coin * 0.8f);
            payInfo.setDiscount(0.8f);
        } else if (cSize >= 40)
        {
            coin = (int) Math.ceil(coin * 0.9f);
            payInfo.setDiscount(0.9f);
        } else if (cSize >= 10)
        {
            coin = (int) Math.ceil(coin * 0.95f);
            payInfo.setDiscount(0.95f);
        }
        return coin;
    }

    /**
     * Whole-book pricing uses an empty chapter list, with the book score × 100 as the coin amount;
     * the cast drops any fraction.
     */
    public static PurchaseInfo calcBookPayInfo(Book book)
    {
        List<BookChapter> cs = new ArrayList<BookChapter>();
        int gcPrice = (int) (book.getBookScore() * 100);
        return calcBatchPayInfo(cs, gcPrice, book);
    }

    /**
     * A null chapter, or one whose coin is 0, returns the free label without calling buildPayInfo,
     * and its pay number is never set here. Otherwise pf is used as the coin amount of a
     * one-chapter list.
     */
    public static PurchaseInfo calcChapterPayInfo(BookChapter chapter, int pf, Book book)
    {
        if (chapter == null || chapter.getCoin() == 0)
        {
            PurchaseInfo payInfo = new PurchaseInfo();
            payInfo.setFetchDesc("定价免费");
            return payInfo;
        }
        List<BookChapter> list = new ArrayList<BookChapter>();
        list.add(chapter);
        return calcBatchPayInfo(list, pf, book);
    }

    public static PurchaseInfo calcBatchPayInfo(List<BookChapter> chapters, int coin, Book book)
    {
        return buildPayInfo(chapters, coin, book);
    }

    /**
     * Decisions run in order. With no book, coin is returned as is. Global free gives 0. Books
     * needing full purchase replace coin with score × 100. Promotion branches keyed by bookTag and
     * hasDiscount may return early. Otherwise VIP time (vipFreeTime > 0) makes VIP books free and
     * other books ×0.8, and without VIP time the bulk tiers apply. The free label set for zero
     * chapter coin survives only if no later branch overwrites it.
     */
    private static PurchaseInfo buildPayInfo(List<BookChapter> chapters, int coin, Book book)
    {
        PurchaseInfo payInfo = new PurchaseInfo();

        int cNum = 0;
        if (chapters != null)
        {
            cNum = chapters.size();
        }
        payInfo.setBuyCount(cNum);

        int gc = 0;
        if (cNum > 0)
        {
            for (BookChapter chapter : chapters)
            {
                gc += chapter.getCoin();
            }
        }

        if (gc <= 0)
        {
            payInfo.setFetchDesc("定价免费");
        }

        if (book == null)
        {
            payInfo.setPayNum(coin);
            return payInfo;
        }

        if (UserInfo.hasGlobalFree())
        {
            payInfo.setPayNum(0);
            payInfo.setFetchDesc("全场免费");
            return payInfo;
        }

        // From here on, every later branch that reads coin sees the whole-book price instead of
        // the argument.
        if (book.isNeedBuyAll())
        {
            coin = (int) (book.getBookScore() * 100);
        }

        if (book.hasYouHui())
        {
            if (UserInfo.hasGlobalFree())
            {
                payInfo.setPayNum(0);
                payInfo.setFetchDesc("全场免费");
                return payInfo;
            }

            int bookTag = book.getBookTag();
            boolean isEnd = false;

            if (bookTag == 3)
            {// Limited-time free
                payInfo.setPayNum(0);
                payInfo.setFetchDesc("限时免费");
                return payInfo;
            } else if (bookTag == 4)
            {// Whole-book price
                // Example: a score of 3.5 gives 350. With vipFreeTime > 0, a non-VIP book pays
                // ceil(280.0) = 280, while a VIP book pays 0 and only gets a label. Without VIP
                // time the pay number is 350.
                int bookPrice = (int) Math.ceil(book.getBookScore() * 100);
                coin = 0;
                VipInfo vipInfo = AppPreferences.getVipInfo();
                isEnd = vipInfo != null && vipInfo.getVipFreeTime() > 0;
                if (isEnd)
                {
                    if (!book.isVip())
                    {
                        int d = (int) Math.ceil(bookPrice * ((float) 8 / 10));
                        payInfo.setDiscount(0.8f);
                        coin = d;
                        payInfo.setFetchDesc("VIP8折");
                    } else
                    {
                        payInfo.setFetchDesc("VIP免广告");
                    }
                } else
                {
                    payInfo.setFetchDesc((int) book.getBookScore() + "元一本");
                    coin = bookPrice;
                }
                payInfo.setPayNum(coin);
                return payInfo;

            } else if (book.hasDiscount())
            {
                // hasDiscount is tested before tags 5 to 8, so any promoted book that reports a
                // discount pays its discount number whatever its tag, and the chapter count is not
                // multiplied in.
                int youHui = book.getDiscountGoldNum();
                payInfo.setPayNum(youHui);
                payInfo.setFetchDesc(youHui + "分一章");
                return payInfo;

            } else if (bookTag == 5)
            {// Priced per thousand words
                coin = 0;
                if (cNum == 0)
                {
                    payInfo.setPayNum(coin);
                    return payInfo;
                }
                long words = 0L;
                for (BookChapter chapter : chapters)
                {
                    words += chapter.getWords();
                }
                // Example: chapters totalling 4500 words at a price of 3 give floor(4.5 × 3) = 13
                // coins. An empty list has already returned 0 above.
                float xc = words / 1000f;
                coin = (int) Math.floor(xc * book.getPreferentialChapterPrice());
                payInfo.setPayNum(coin);
                payInfo.setFetchDesc("千字" + book.getPreferentialChapterPrice() + "金币");
                return payInfo;
            } else if (bookTag == 6)
            {// First chapters free
                if (cNum == 0)
                {
                    payInfo.setPayNum(0);
                    return payInfo;
                }

                // Only chapters whose index is beyond the free count are summed; an exception
                // inside the loop keeps the partial sum.
                int cc = 0;
                int bookFreeChapterNum = book.getFreeChaperNum();
                try
                {
                    for (BookChapter chapter : chapters)
                    {
                        if (chapter.getChapterIndex() > bookFreeChapterNum)
                        {
                            cc += chapter.getCoin();
                        }
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                VipInfo vipInfo = AppPreferences.getVipInfo();
                isEnd = vipInfo != null && vipInfo.getVipFreeTime() > 0;
                // Under VIP time a VIP book costs 0 and any other book pays 80% of the coin
                // argument. Without VIP time, the summed paid chapters go through the bulk tiers.
                if (isEnd)
                {
                    if (book.isVip())
                    {
                        payInfo.setPayNum(0);
                        payInfo.setFetchDesc("vip看vip书");
                    } else
                    {
                        coin = (int) Math.ceil(coin * 0.8f);
                        payInfo.setDiscount(0.8f);
                        payInfo.setPayNum(coin);
                        payInfo.setFetchDesc("VIP8折");
                    }
                } else
                {
                    coin = applyBulkDiscount(chapters, cc, payInfo);
                    payInfo.setFetchDesc("前" + bookFreeChapterNum + "免费");
                    payInfo.setPayNum(coin);
                }
                return payInfo;
            } else if (bookTag == 7)
            {
                coin = book.getPreferentialBookGoldNum();
                payInfo.setPayNum(coin);
                payInfo.setFetchDesc(coin + "金币一本");
                return payInfo;

            } else if (bookTag == 8)
            {
                // Example: a score of 2.0 and a discount of 80 give ceil(160.0) = 160 coins and a
                // stored discount of 0.8.
                coin = (int) Math.ceil(book.getBookScore() * book.getDiscount());
                payInfo.setDiscount(book.getDiscount() / 100.0f);
                payInfo.setPayNum(coin);
                payInfo.setFetchDesc("全本" + book.getDiscount() + "折");
                return payInfo;
            }
        }

        // Reached when the book has no promotion or its tag matched none of the branches above;
        // the flag is true while vipFreeTime is positive.
        VipInfo vipInfo1 = AppPreferences.getVipInfo();
        boolean expired = vipInfo1 != null && vipInfo1.getVipFreeTime() > 0;
        if (expired)
        {
            boolean isVip = book.isVip();
            if (isVip)
            {// The Vip Book Purchase is Free
                payInfo.setFetchDesc("vip看vip书");
                payInfo.setPayNum(0);
            } else
            {
                int cc = (int) Math.ceil(coin * 0.8f);
                payInfo.setDiscount(0.8f);
                payInfo.setFetchDesc("VIP8折");
                payInfo.setPayNum(cc);
            }
        } else
        {
            payInfo.setPayNum(applyBulkDiscount(chapters, coin, payInfo));
            payInfo.setFetchDesc("正常付费");
        }
        return payInfo;
    }

    /**
     * Short price label. Outside an active promotion, or once the end date has passed, it falls
     * back to VIP-aware formatting. During a promotion, whole-purchase books show score × 100 per
     * book and other books show p with the unit suffix.
     */
    public static String formatPriceLabel(Book book, int p)
    {
        long ct = System.currentTimeMillis();
        long et = DateUtil2.getMillonsByDateStr(book.getEndDate(), "yyyy-MM-dd HH:mm:ss");
        int gcPrice = (int) Math.ceil(book.getBookScore() * 100);
        if (ct >= et || !book.hasYouHui())
        {
            return formatPriceFallback(book, p);

        } else
        {// Promotion still running
            if (book.isNeedBuyAll())
            {
                return gcPrice + "金币/本";
            }
            return p + getGoldUnitSuffix(book);
        }
    }

    /**
     * Follows the same tag order as buildPayInfo while the end date lies ahead, but checks only
     * the date, not hasYouHui. A tag with no branch, or a past end date, uses formatPriceFallback.
     */
    public static String formatPriceDetail(Book book, int p)
    {
        long ct = System.currentTimeMillis();
        long et = DateUtil2.getMillonsByDateStr(book.getEndDate(), "yyyy-MM-dd HH:mm:ss");
        int gcPrice = (int) Math.ceil(book.getBookScore() * 100);

        if (ct < et)
        {
            int bookTag = book.getBookTag();
            if (bookTag == 3)
            {
                return "限免";
            } else if (bookTag == 4)
            {
                return gcPrice + " 金币/本";
            } else if (book.hasDiscount())
            {
                int youHui = book.getDiscountGoldNum();
                String unit = " 分/章";
                if (book.isCartoonBook())
                {
                    unit = " 分/话";
                } else if (book.isMp3Book())
                {
                    unit = " 分/集";
                }
                return youHui + unit;
            } else if (bookTag == 5)
            {// Priced per thousand words
                return book.getPreferentialChapterPrice() + getGoldUnitSuffix(book);
            } else if (bookTag == 6)
            {// First chapters free
                String unit = " 章免费";
                if (book.isCartoonBook())
                {
                    unit = " 话免费";
                } else if (book.isMp3Book())
                {
                    unit = " 集免费";
                }
                return "前 " + book.getFreeChaperNum() + unit;
            } else if (bookTag == 7)
            {
                return book.getPreferentialBookGoldNum() + " 金币/本";
            }  else if (bookTag == 8)
            {
                // Example: a gcPrice of 200 with discount 80 gives ceil(200 × 80 / 100) = 160 per
                // book.
                int youHui = (int) Math.ceil(gcPrice * book.getDiscount() / 100f);
                return youHui + " 金币/本";
            }
        }
        return formatPriceFallback(book, p);
    }

    /**
     * Cartoon and mp3 books get their own unit text, and other books get the per-thousand-words
     * text; a null book yields an empty suffix.
     */
    public static String getGoldUnitSuffix(Book book)
    {
        if (book == null) return "";
        String unit = " 金币/千字";
        if (book.isCartoonBook())
        {
            unit = " 金币/话";
        } else if (book.isMp3Book())
        {
            unit = " 金币/集";
        }
        return unit;
    }

    /**
     * Under VIP time (vipFreeTime > 0), a VIP book reads as free and a whole-purchase book shows
     * 80% of score × 100, rounded up. Otherwise whole-purchase books show the full per-book price,
     * and others show p with the unit suffix.
     */
    private static String formatPriceFallback(Book book, int p)
    {
        VipInfo vipInfo = AppPreferences.getVipInfo();
        boolean expired = vipInfo != null && vipInfo.getVipFreeTime() > 0;
        int gcPrice = (int) Math.ceil(book.getBookScore() * 100);
        if (expired)
        {
            if (book.isVip())
            {
                return "免费";
            } else if (book.isNeedBuyAll())
            {
                int ss = (int) Math.ceil(gcPrice * (0.8f));
                return ss + "金币/本";
            } else
            {
                return p + getGoldUnitSuffix(book);
            }
        } else
        {
            if (book.isNeedBuyAll())
            {
                return gcPrice + "金币/本";
            } else
            {
                return p + getGoldUnitSuffix(book);
            }
        }
    }

    /**
     * Shows exactly one of the four header layouts for modes 1 to 4. Any other mode is still
     * stored but leaves the current visibility as it is.
     */
    private void updateModeView(int buyMode)
    {
        resetBuyViews();

        this.buyMode = buyMode;

        if (modeSingle == buyMode)
        {
            topRt1Layout.setVisibility(View.VISIBLE);
            topRt2Layout.setVisibility(View.GONE);
            topRt3Layout.setVisibility(View.GONE);
            rt4Layout.setVisibility(View.GONE);
        } else if (modeFull == buyMode)
        {
            topRt2Layout.setVisibility(View.VISIBLE);
            topRt1Layout.setVisibility(View.GONE);
            topRt3Layout.setVisibility(View.GONE);
            rt4Layout.setVisibility(View.GONE);
        } else if (buyMode == 3)
        {
            topRt3Layout.setVisibility(View.VISIBLE);
            topRt2Layout.setVisibility(View.GONE);
            topRt1Layout.setVisibility(View.GONE);
            rt4Layout.setVisibility(View.GONE);
        } else if (buyMode == 4)
        {
            rt4Layout.setVisibility(View.VISIBLE);
            topRt3Layout.setVisibility(View.GONE);
            topRt2Layout.setVisibility(View.GONE);
            topRt1Layout.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the balance sentence into the single-chapter header; with no user info, the same
     * sentence is written with zeros.
     */
    public void refreshBalanceText()
    {
        resetBuyViews();
        UserInfo userInfo = AppPreferences.getUserInfo();
        int gold = 0;
        int couple = 0;
        if (userInfo != null)
        {
            gold = (int) userInfo.getAndroidGoldNum();
            couple = userInfo.getCoupon();
            top1Tv2Text.setText(String.format(Locale.getDefault(), "你当前有%d金币 + %d代金券，充值后自动购买", gold, couple));
        } else
        {
            top1Tv2Text.setText(String.format(Locale.getDefault(), "你当前有%d金币 + %d代金券，充值后自动购买", gold, couple));
        }
    }

    /**
     * Fills the batch header; chapters must not be null, since its size is read first. Example: 20
     * chapters listed at 101 coins, with no promotion or VIP time, pay ceil(95.95) = 96, so 101 is
     * shown struck through and 96 is shown as the new price.
     */
    public void updateSelectedBatch(List<BookChapter> chapters, int chapterGoldNum, Book book)
    {
        resetBuyViews();
        int selectedChapterSize = chapters.size();
        int payNum = calcPayNum(chapters, chapterGoldNum, book);
        UserInfo userInfo = AppPreferences.getUserInfo();
        int gold = 0;
        int couple = 0;
        if (userInfo != null)
        {
            gold = (int) userInfo.getAndroidGoldNum();
            couple = userInfo.getCoupon();
        }
        rt2BuyCountText.setText(String.format(Locale.getDefault(), "已选：%d章", selectedChapterSize));

        VipInfo vipInfo = AppPreferences.getVipInfo();
        boolean expired = vipInfo != null && vipInfo.getVipFreeTime() > 0;
        // A book is shown as free when it is a VIP book and VIP time remains, or when its score is
        // 0. In those cases the pay number is forced to 0 whatever buildPayInfo returned.
        boolean isFreeBook = (book != null && book.isVip() && expired) || (book != null && book.getBookScore() == 0);

        String oldPrice = "" + chapterGoldNum;
        if (isFreeBook) payNum = 0;
        // The struck-through original price appears only when the pay number differs from it; the
        // strike flag is OR-ed into the existing paint flags.
        if (chapterGoldNum == payNum)
        {
            rt2BuyPriceLayout.setVisibility(View.GONE);
        } else
        {
            rt2BuyPriceLayout.setVisibility(View.VISIBLE);
            Paint p = rt2BuyPriceText.getPaint();
            p.setFlags(p.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            rt2BuyPriceText.setText(oldPrice);
            rt2BuyPriceText.setTextColor(getResources().getColor(R.color.col_919191));
        }
        // hasVip is true only when VIP time remains and the price actually changed;
        // BuyView.setStyleText receives it along with the price view.
        boolean hasVip = expired && (payNum != chapterGoldNum);
        rt2BuyPriceNewText.setText(String.format(Locale.getDefault(), "%d金币", payNum));
        BuyView.setStyleText(hasVip, rt2BuyPriceNewText, book);
        refreshGoldInfo();
    }

    /**
     * Updates both the batch balance line and the single-chapter sentence. It runs after every
     * loadData2 and, through refreshViews, after each gold sync.
     */
    protected void refreshGoldInfo()
    {
        try
        {
            UserInfo userInfo = AppPreferences.getUserInfo();
            int gold = 0;
            int couple = 0;
            if (userInfo != null)
            {
                gold = (int) userInfo.getAndroidGoldNum();
                couple = userInfo.getCoupon();
            }
            rt2FreeGoldNumText.setText(String.format(Locale.getDefault(), "余额：%d 金币 + %d 代金券", gold, couple));
            top1Tv2Text.setText(String.format(Locale.getDefault(), "你当前有%d金币 + %d代金券，充值后自动购买", gold, couple));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Whole-book header. The original price is score × 100 rounded to the nearest integer, and the
     * pay number comes from calcBookPayInfo. The old price is struck through only when the two
     * differ.
     */
    public void updateBookBuyInfo(Book book)
    {
        resetBuyViews();
        int bookGoldNum = Math.round(book.getBookScore() * 100f);
        int payNum = calcBookPayInfo(book).getPayNum();
        UserInfo userInfo = AppPreferences.getUserInfo();
        int gold = 0;
        int couple = 0;
        if (userInfo != null)
        {
            gold = (int) userInfo.getAndroidGoldNum();
            couple = userInfo.getCoupon();
        }

        rt3BuyCountText.setText("购买：《" + book.getBookTitle() + "》");
        VipInfo vipInfo = AppPreferences.getVipInfo();
        if (book.isVip() && vipInfo != null)
        {
            vipInfo.getVipFreeTime();
        }
        boolean isExpired = vipInfo != null && vipInfo.getVipFreeTime() > 0;

        String bookCoinM = "" + bookGoldNum;
        if (bookGoldNum == payNum)
        {
            rt3BuyPriceLayout.setVisibility(View.GONE);
        } else
        {
            rt3BuyPriceLayout.setVisibility(View.VISIBLE);
            Paint p = rt3BuyPriceText.getPaint();
            p.setFlags(p.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            rt3BuyPriceText.setText(bookCoinM);
            rt3BuyPriceText.setTextColor(getResources().getColor(R.color.col_919191));
        }

        boolean hasVip = isExpired && (payNum != bookGoldNum);
        rt3BuyPriceNewText.setText(String.format(Locale.getDefault(), "%d金币", payNum));
        BuyView.setStyleText(hasVip, rt3BuyPriceNewText, book);

        rt3FreeGoldNumText.setText(String.format(Locale.getDefault(), "余额：%d 金币 + %d 代金券", gold, couple));
    }

    /**
     * An empty book name or description keeps the previous text. The balance line shows gold only,
     * without coupons, and is always refreshed.
     */
    public void updateRewardInfo(String bookName, int unit, String desc)
    {
        if (StringUtil.isNotEmpty(bookName))
        {
            rt4BookNameText.setText(String.format("《%s》", bookName));
        }
        if (StringUtil.isNotEmpty(desc))
        {
            rt4RewardDescText.setText(String.format("打赏：%d 金币（%s）", unit, desc));
        }
        UserInfo userInfo = AppPreferences.getUserInfo();
        int gold = 0;
        if (userInfo != null)
        {
            gold = (int) userInfo.getAndroidGoldNum();
        }
        rt4BalanceText.setText(String.format("余额：%d 金币", gold));
    }

    protected int getCoinPrice(String pp)
    {
        return 0;
    }

    private void resetBuyViews()
    {
    }

    private WebView webView;

    /**
     * Created once and appended to the root layout with zero height, so the payment page loads
     * without taking visible space. The root view must be a LinearLayout for the cast to succeed.
     */
    private void ensureWebView(){
        if(webView!=null) return;
        webView=new WebView(this);
        LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        webView.setLayoutParams(layoutParams);
        ((LinearLayout) findViewById(R.id.act_r2a_root_layout)).addView(webView);
    }
    /**
     * Stops payByWebView from starting a second order while one is loading; the task's onFinally
     * clears it whatever the outcome.
     */
    private boolean isLoadingWeb=false;

    /**
     * Requests the order HTML for the level and loads it into the hidden WebView. The
     * WebViewClient then turns payment URLs into SDK calls or app launches.
     */
    private void payByWebView(RechargeItem rechargeItem,PayChannel payChannel)
    {
        if(isLoadingWeb) return;
        ensureWebView();
        isLoadingWeb=true;
        RechargeOrderTask rechargeOrderTask = new RechargeOrderTask(this, rechargeItem)
        {
            @Override
            protected void onSuccess(Object t) throws Exception
            {
                handleOrderHtml((String) t);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException
            {
                super.onException(e);
                closeProgressDialog();
            }

            @Override
            protected void onPreExecute() throws Exception
            {
                super.onPreExecute();
                showProgressDialog("");
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                isLoadingWeb=false;
            }

            protected void handleOrderHtml(String orderHtml) throws Exception
            {
                super.onSuccess(orderHtml);
                if (StringUtil.isEmpty(orderHtml))
                {
                    return;
                }
                // Settings are applied before loading: no cache, and file access, JavaScript and
                // script-opened windows enabled. The HTML is then loaded with a null base URL.
                WebSettings webSettings = webView.getSettings();
                webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                webSettings.setAllowFileAccess(true);
                webSettings.setJavaScriptEnabled(true);
                webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
                webView.loadDataWithBaseURL(null, orderHtml, "text/html", "utf-8", null);
                webView.setWebViewClient(new WebViewClient()
                {

                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        //先做url拦截//
                        SXPay sxPayByZFB;
                        // URLs are intercepted in order: the SXPay interceptor first, then
                        // WebViewActivity.handleAlipayUrl, then any URL starting with weixin is
                        // sent out as an Intent. Everything else loads normally. If no SXPay
                        // instance can be obtained, its step is skipped.
                        try
                        {
                            sxPayByZFB = PayUtil.getSXPayByZFB(R2aActivity.this);
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            sxPayByZFB = null;
                        }
                        if(sxPayByZFB!=null){
                            // The listener is set again for every intercepted URL. On success the
                            // string of the returned object is loaded through runOnUiThread, so
                            // the WebView is touched only on the UI thread.
                            sxPayByZFB.setListener(new PayListener()
                            {
                                @Override
                                public void onPaySuc(Object obj) {
                                    final String pUrl= obj.toString();
                                    runOnUiThread(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            webView.loadUrl(pUrl);
                                        }
                                    });
                                }

                                @Override
                                public void onPayFail(Object obj) {
                                }
                            });
                            boolean isIntercraptor = (Boolean) sxPayByZFB.payInterceptorWithUrl(url);
                            if(isIntercraptor){
                                return true;
                            }
                        }


                        if (WebViewActivity.handleAlipayUrl(view, url))
                        {
                            return true;
                        }
                        // Returning true keeps the WebView from loading the weixin URL. The system
                        // handles the Intent instead, and the progress dialog is closed here.
                        if (url.startsWith("weixin"))
                        {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            closeProgressDialog();
                            return true;
                        } else
                        {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
                    {
                        // Page errors close the progress dialog shown by onPreExecute.
                        super.onReceivedError(view, request, error);
                        closeProgressDialog();
                    }
                });
            }

        };
        rechargeOrderTask.setMBook(getBookInfo()).execute();

    }

    private boolean isWeixinInstalled(){
        // Asks the Umeng share API whether the SHARE_MEDIA.WEIXIN client is installed.
        return UMShareAPI.get(R2aActivity.this).isInstall(R2aActivity.this,  SHARE_MEDIA.WEIXIN);
    }

    /**
     * Builds a new dialog on each call and keeps it in rechargeDialog so the back-key listener can
     * dismiss it. setView receives another layout, but setContentView runs after show() and
     * replaces the window content with the help view.
     */
    private void showRechargeHelpDialog()
    {
        rechargeDialog = ShieldBackDialog.create(this);
        View view = LayoutInflater.from(this).inflate(R.layout.layout_rec_help, null);
        TextView textView = (TextView) view.findViewById(R.id.layout_rec_help_desc);
        textView.setText(R1Activity.getActivity2());

        ((ShieldBackDialog) rechargeDialog).setOnKeyDownBackListener(new ShieldBackDialog.BackKeyListener()
        {
            @Override
            public boolean onBack()
            {
                dismissHelpDialog();
                return true;
            }
        });
        rechargeDialog.setView(getLayoutInflater().inflate(R.layout.layout_app_update, null));
        rechargeDialog.show();
        rechargeDialog.getWindow().setContentView(view);

    }

    private void dismissHelpDialog()
    {
        if (rechargeDialog != null)
        {
            rechargeDialog.dismiss();
        }
    }

    private AlertDialog rechargeDialog;

    /**
     * A cached promo is reused, and only its title is set again; visibility stays as the first
     * load left it. Otherwise the loaded banner, or null, is stored: null hides the text, while a
     * banner shows its title and logs a view record.
     */
    private void loadHuoDongPromo()
    {
        if (promo != null)
        {
            rechargeHuoDongText.setText(promo.getTitle());
            return;
        }

        new LoadRechargeHuoDongTask(this)
        {
            @Override
            protected void onSuccess(BannerItem t) throws Exception
            {
                handleHuoDong(t);
            }

            protected void handleHuoDong(BannerItem banner) throws Exception
            {
                super.onSuccess(banner);
                promo = banner;
                if (promo != null)
                {
                    rechargeHuoDongText.setText(promo.getTitle());
                    rechargeHuoDongText.setVisibility(View.VISIBLE);
                    Map<String, Object> data = new HashMap<String, Object>();
                    data.put("title", promo.getTitle());
                    if (promo.getLand() != null)
                    {
                        data.put("land", promo.getLand());
                    }
                    StatUploader.addToDB(R2aActivity.this.buildTrackEvent(ActionType.view, data, "充值活动文案_button"));
                } else
                {
                    rechargeHuoDongText.setVisibility(View.GONE);
                }
            }
        }.execute();
    }

    /**
     * Every panel record uses the recharge_dialog page, with this screen's page key as parent and
     * its behavior extras attached. data, when given, is stored as JSON action params.
     */
    public final StatRecord buildTrackEvent(ActionType action, Object data, String module)
    {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setPage(PageName.recharge_dialog.name());
        statRecord.setParentPage(getPageKey());
        statRecord.addParamForPage(getBehaviorExtras());
        if (data != null)
        {
            statRecord.setActionParams(JsonUtil.getGson().toJson(data));
        }
        statRecord.setAction(action.name());
        statRecord.setTarget(module);
        return statRecord;
    }

    private volatile boolean isRefreshing = false;

    /**
     * Only one sync runs at a time per screen, and calls made while one is in flight return at
     * once. On success refreshViews repaints the balance. The flag clears in onFinally, success or
     * not.
     */
    protected final void refreshUserGold(String userId)
    {
        if (isRefreshing)
        {
            return;
        }
        isRefreshing = true;

        new SyncUserGoldTask(this, userId, "R2aActivity->refreshUserGoldNum()")
        {

            @Override
            protected void onSuccess(Object t) throws Exception
            {
                handleUserInfo((UserInfo) t);
            }

            protected void handleUserInfo(UserInfo userInfo) throws Exception
            {
                super.onSuccess(userInfo);
                refreshViews();
            }

            @Override
            protected void onFinally() throws RuntimeException
            {
                super.onFinally();
                isRefreshing = false;
            }

        }.withConfigSync(true).execute();

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (signleBuyChildLayout != null && signleBuyChildLayout.getVisibility() == View.VISIBLE)
        {
            // If the panel is visible on return, the config is reloaded with mode 2, which
            // refreshes data without replaying the slide-in. A logged-in user's gold is synced
            // below as well.
            loadData2(2);
        }
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null && StringUtil.isNotEmpty(userInfo.getUserID()))
        {
            refreshUserGold(userInfo.getUserID());
        }
    }

    /**
     * Called at the end of the close animation, after the panel has been hidden and rechargeShown
     * set to false.
     */
    protected abstract void onRechargeDataReady();

    protected void refreshViews()
    {
        refreshGoldInfo();
    }

    private boolean onSkip(String from)
    {
        return false;
    }

    /**
     * The first back press (repeat count 0) closes a visible panel and is consumed; otherwise the
     * key goes to the base class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
        {
            if (signleBuyChildLayout != null && signleBuyChildLayout.getVisibility() == View.VISIBLE)
            {
                closeRechargeLayout();
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only the first optional argument is read, and it is empty when none is given. onSkip returns
     * false, so a visible panel is always closed. The value 1 also calls getCoinPrice, which
     * returns 0 here and can be overridden.
     */
    public final void closeRechargeLayout(String... str)
    {
        if (signleBuyChildLayout != null && signleBuyChildLayout.getVisibility() == View.VISIBLE)
        {
            try
            {
                String s = "";
                if (str != null && str.length > 0)
                {
                    s = str[0];
                }
                if (onSkip(s))
                {
                    Logger.e("HW_PAY_TAG_DEBUG", "R2aActivity.closeRechargeLayoutAnim(),handOnKeyDown==true");
                    return;
                }

                if ("1".equals(s))
                {
                    getCoinPrice(s);
                }

                hideRechargeLayoutAnim();

            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Pauses page timing with the token from applyPayConfig, fades the child out and slides root
     * out by the measured height. rechargeCloseListener hides the layout later, when the slide
     * ends.
     */
    protected final void hideRechargeLayoutAnim(){
        if (signleBuyChildLayout != null && signleBuyChildLayout.getVisibility() == View.VISIBLE)
        {
            try
            {
                PageTracker.onPause(pageTrackToken,PageTracker.get_act_sr(PageName.recharge_dialog.name(),getBehaviorExtras()));
                ViewAnimations.fadeOut(signleBuyChildLayout, null);
                ViewAnimations.slideOutY(rootLayout, totalViewHeight,rechargeCloseListener);
                // Reset after the slide starts, so the next loadData2 measures the panel again
                // through adjustRechargeListHeight.
                totalViewHeight = 0;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected int getContentView()
    {
        return R.layout.act_r2a;
    }

    /**
     * The base implementation reports no running task.
     */
    protected TaskBase getRunningTask()
    {
        return null;
    }
}
