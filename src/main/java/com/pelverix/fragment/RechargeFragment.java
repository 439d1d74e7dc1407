/*
 * Runs a recharge screen shown as a tab of the main activity. It loads a recharge configuration,
 * picks a payment channel, lists the purchase tiers for that channel and starts a payment when a
 * tier is tapped. The channel comes from the last-used one, else WeChat Pay, and can be changed in
 * a drop-down popup; each change is saved and runs refreshPayTypes again. Payment goes through a
 * native Alipay task, a native WeChat task, or a hidden WebView that loads an HTML pay page. For
 * the web route, the gold-plus-coupon total is saved before paying and compared after a sync on
 * the next resume; if it has not grown, a discount offer is fetched, and flags keep each async
 * task from overlapping.
 */
package com.pelverix.fragment;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import app.stats.StatUploader;

import app.ui.holder.ToggleStateHolder;

import order.OrderType;

import app.dialog.ShieldBackDialog;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import recharge.Discount;
import recharge.RechargeConfig;
import recharge.RechargeItem;

import android.app.Activity;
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
import android.util.TypedValue;
import android.view.LayoutInflater;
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
import com.pelverix.activity.BarHasSharedWebActivity;
import com.pelverix.activity.BindMobileActivity;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.R1Activity;
import com.pelverix.activity.R2aActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.adapter.R1PayTypeAdapter;
import com.pelverix.adapter.R1RechargeAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.CarouselItem;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.PayTypeItem;
import com.pelverix.model.UserInfo;
import com.pelverix.pay.AlipayRechargeTask;
import com.pelverix.pay.PayChannel;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadPayTypeTask;
import com.pelverix.task.LoadRechargeHelpDataTask;
import com.pelverix.task.RechargeOrderTask;
import com.pelverix.task.RefreshUserInfoTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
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
 * Serves as the click listener for its own views, the item listener for both the pay-type popup
 * list and the tier list, and a tab-change listener registered with MainActivity between
 * onViewCreated and onDestroyView.
 */
public class RechargeFragment extends SuperFragment implements
		android.view.View.OnClickListener, AdapterView.OnItemClickListener,
		MainActivity.TabChangeListener, com.pelverix.ah3.WrapRecyclerView.ItemClickListener {

    private static final String TAG = RechargeFragment.class.getSimpleName();

    /**
     * Created lazily by ensureWebView with zero height, so the pay page runs without taking
     * visible space.
     */
    private WebView webView;

    private Animation showAnimation;

    private Animation hideAnimation;

    /**
     * Caches the help text after the first successful load, so later help clicks skip the network.
     */
    private String helpText;

    private AlertDialog helpDialog;


    @InjectView(R.id.act_goldcoin_recharge_huo_dong_tv)
    TextView activityInfoText;

    @InjectView(R.id.act_r1_recharge_protocol_tv)
    TextView protocolText;

    @InjectView(R.id.act_r1_balance_bu_zu_layout)
    View balanceLayout;

    /**
     * Only read by onClick; while it is null, taps on the activity text do nothing.
     */
    CarouselItem activityItem;

    @InjectView(R.id.act_goldcoin_recharge_lv)
    com.pelverix.ah3.WrapRecyclerView rechargeList;

    /**
     * Recreated each time the popup is inflated and compared by identity in onItemClick to tell
     * popup clicks apart.
     */
    ListView payTypeListView;

    @InjectView(R.id.act_r1_pay_type_selected_layout)
    View payTypeSelectedLayout;

    @InjectView(R.id.act_r1_pay_type_selected_iv)
    ImageView payTypeIcon;

    @InjectView(R.id.act_r1_pay_type_selected_tv)
    TextView payTypeText;

    @InjectView(R.id.act_r1_pay_type_selected_arrow_iv)
    ImageView payTypeArrow;

    private R1RechargeAdapter rechargeAdapter;

    /**
     * Read from the host activity's intent in initRechargeList and passed to the success report
     * and the WeChat task.
     */
    private volatile String sourceFrom;

    R1PayTypeAdapter payTypeAdapter=null;

    /**
     * Lets showDiscountDialog record its view event only the first time it runs in this fragment
     * instance.
     */
    private final AtomicInteger discountShownCount=new AtomicInteger(0);

    /**
     * Set in loadPayTypeConfig's onFinally whether or not loading worked, and checked by
     * loadDiscountInfo3 before it redraws the tier list.
     */
    private final AtomicBoolean initialLoaded=new AtomicBoolean(false);

    /**
     * Stays null until the first config load succeeds; refreshPayTypes returns early and
     * startRecharge skips the web check while it is null.
     */
    volatile RechargeConfig rechargeConfig=null;

    /**
     * Null until applyPayType runs. Its levels hold the tiers for the current channel, recomputed
     * on every refresh.
     */
    private PayTypeItem selectedPayType =null;

    /**
     * True from the start of a web payment until queryWapPayResult sees the balance grow; a failed
     * check leaves it set, so the next resume checks again.
     */
    private final AtomicBoolean wapPayPending=new AtomicBoolean(false);

    /**
     * The tier last passed to startRecharge; its coin and money go into the success event sent
     * after a web payment.
     */
    private volatile RechargeItem pendingRecharge=null;

    /**
     * Holds the gold-plus-coupon total read when a payment starts. queryWapPayResult treats any
     * later total above it as a completed payment.
     */
    private final AtomicInteger wapPayStartSeconds=new AtomicInteger(0);

    /**
     * Blocks a second RechargeOrderTask while one is running; cleared in that task's onFinally.
     */
    private boolean wapPaying=false;

    private boolean helpLoading=false;


    /**
     * Keys of view events already recorded by buildStatistic; the value is a placeholder and only
     * key presence matters.
     */
    private final Map<String,String> eventKeys=new HashMap<>();


    /**
     * 0 before any discount fetch, 1 while takeRechargeDiscount is running, 2 after it finishes.
     * Only state 1 makes handleBackKey return early.
     */
    private final AtomicInteger discountState=new AtomicInteger(0);

    boolean discountLoading=false;


    /**
     * Keeps queryWapPayResult from starting a second gold sync while one is still running.
     */
    private final AtomicBoolean orderQueryRunning=new AtomicBoolean(false);

    @Override
    protected ActionBarConfig onActionBarCreate() {

        // Builds a title bar with one clickable text item; a tap on it lands in onActionBarClick.
        ActionBarConfig actionBarConfig=new ActionBarConfig("充值中心");
        ActionBarConfig.ActionBarItem rightItem=new ActionBarConfig.ActionBarItem(createActionBarText("帮助",16,getActivity()));
        rightItem.setClickable(true);

        List<ActionBarConfig.ActionBarItem> items=new ArrayList<>();
        items.add(rightItem);
        actionBarConfig.setItems(items);
        return actionBarConfig;
    }

    /**
     * Inflates a TextView for the action bar and sizes it from a 5dp unit: height is six units and
     * the right margin two. For example, at a density of 3, padding is 15px, height 90px and
     * margin 30px. The tag string is set unchanged for the skinning code that reads it.
     */
    public static TextView createActionBarText(String text,int size,Activity activity) {
        TextView textView=(TextView)LayoutInflater.from(activity).inflate(R.layout.menu_edit_book_list,null);
        textView.setText(text);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,size);
        int padding=DensityUtil.dip2px(activity,5);

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,padding*6);

        params.rightMargin=padding*2;
        textView.setLayoutParams(params);

        textView.setTextColor(activity.getResources().getColor(R.color.skin_action_bar_title_col));
        textView.setTag("skin:skin_action_bar_title_col:textColor");
        return textView;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        // Either shows the cached help text at once or loads it first, then records the click.
        loadRechargeHelp();
        StatUploader.addToDB(buildStatistic(ActionType.click,null,"充值帮助_button"));
        DroidUtil.reportEventByName("Recharge_Help");
    }

    @Override
    public void onClick(View v) {
        // Three views share this handler, and each branch catches its own exceptions so one failed
        // tap cannot end the click handling.
        if(v==activityInfoText){
            if(this.activityItem!=null){
                try{
                    JumpTarget landConfig= activityItem.getLand();
                    // Attaches page-history and source data to the jump target before dispatching,
                    // so the opened page can report where it came from.
                    landConfig.setTempIntentData(buildStatParams());
                    LandOpener.dispatchLand(v.getContext(),landConfig);
                    Map<String,Object> map=new HashMap<>();
                    map.put("title",activityItem.getTitle());
                    if(this.activityItem.getLand()!=null){
                        map.put("land",this.activityItem.getLand());
                    }
                    StatUploader.addToDB(buildStatistic(ActionType.click,map,"充值活动文案_button"));
                    DroidUtil.reportEventWithKeyValue("Recharge_Event",landConfig.getParam1());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }else if(v==payTypeSelectedLayout){
            try{
                StatUploader.addToDB(buildStatistic(ActionType.click,null,"支付方式_button"));
                DroidUtil.reportEventByName("Recharge_Method_Click");
                // Opens the pay-type popup, or closes it with the slide-out animation if it is
                // already showing.
                showPayTypePopup();
            }catch (Exception e){
                e.printStackTrace();
            }
        }else if(v==protocolText){
            try{
                // Opens the user-agreement URL from the saved remote config in a web page with the
                // agreement flag set.
                String url= AppPreferences.getUmengConfig().getUserAgreement();
                Intent intent=BarHasSharedWebActivity.createIntent(this.getHostActivity(),"用户协议",url,false);
                intent.putExtra("IS_USER_AGREE_MENT",true);
                startActivity(intent);
                StatUploader.addToDB(buildStatistic(ActionType.click,null,"用户协议_button"));
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        Activity at=getHostActivity();
        if(at instanceof MainActivity){
            try{
                ((MainActivity)at).setStatusBarStyle(MainActivity.getStatusBarHeight(at),DroidUtil.getStatusBarColor(true));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        // Order matters here: both adapters must exist before loadPayTypeConfig runs, because
        // refreshPayTypes clears and fills them.
        R2aActivity.resetState();
        payTypeAdapter=new R1PayTypeAdapter(getHostActivity());
        trackComingSoon(SupperApplication.getInstance());

        activityInfoText.setOnClickListener(this);

        payTypeSelectedLayout.setOnClickListener(this);

        protocolText.setOnClickListener(this);

        DroidUtil.reportEventByName("Recharge_PV");

        // Also reads sourceFrom from the activity's intent, which must be done before any payment
        // can start.
        initRechargeList();

        loadPayTypeConfig(4);
        // Hides the low-balance block, which this fragment never shows again.
        balanceLayout.setVisibility(View.GONE);


        // Paired with the removal in onDestroyView, so the listener is not left registered after
        // the view is gone.
        MainActivity.addTabChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resume is the point where a user comes back from an external payment page or app, so the
        // web payment result is checked here, followed by a quiet user-info refresh.
        queryWapPayResult();
        loadDiscountInfo3("onResume()");
    }

    public Activity getHostActivity() {
        return getActivity();
    }

    /**
     * Fetches the channel switches and tier list while showing a progress dialog; rMode only goes
     * into the task's label string.
     */
    private void loadPayTypeConfig(final int rMode){
        /** 加载支付类型开关数据 **/
        new LoadPayTypeTask(getActivity(),"R1Activity->loadPayTypeTask(" + rMode + ")") {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onConfigLoaded((RechargeConfig) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            // Stores a non-null config and rebuilds both lists; a null result leaves the earlier
            // config and lists as they were.
            protected void onConfigLoaded(RechargeConfig drc) throws Exception {
                super.onSuccess(drc);
                if (drc != null) {
                    if (AppConfig2.isDebugModel()) {
                        Logger.e(TAG, "drc=" + JsonUtil.getGson().toJson(drc));
                    }
                    rechargeConfig = drc;
                    refreshPayTypes();

                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // Set even on failure, so discount refreshes can redraw the tier list once the
                // first attempt has finished.
                initialLoaded.set(true);
            }
        }.execute();

    }


    /**
     * 根据当前支付方式，刷新面板数据
     */
    private void refreshPayTypes() {


        // Nothing to build before the first successful config load.
        if (rechargeConfig == null) {
            return;
        }
        payTypeAdapter.clearItems();
        List<Integer> wxSetting = rechargeConfig.getPlatforms();
        PayChannel last = AppPreferences.getLastPayType();

        // When nothing is selected yet, the last-used channel wins if the config offers it.
        // Otherwise WeChat Pay is used if offered, else nothing is selected. An existing choice is
        // kept, and its tiers are recomputed from the current config.
        if (getSelectedPayType() == null) {
            PayTypeItem wxInstance = null;
            for (Integer platform : wxSetting) {
                PayChannel pt = PayChannel.fromPlatform(platform);
                PayTypeItem type = RechargeItem.getPayType(pt);
                // Platforms with no known pay-type item are skipped here and again in the popup
                // loop below.
                if (type == null) {
                    continue;
                }

                if (type.getType() == PayChannel.wxpay) {
                    wxInstance = type;
                }
                if (type.getType() == last) {
                    applyPayType(type, rechargeConfig);
                }
            }
            if (getSelectedPayType() == null) {
                if (wxInstance != null) {
                    applyPayType(wxInstance, rechargeConfig);
                }
            }
        } else {
            applyPayType(getSelectedPayType(), rechargeConfig);
        }
        // With no usable channel the popup list stays empty and the tier list is left as it was.
        if (getSelectedPayType() == null) {
            payTypeAdapter.notifyDataSetChanged();
            return;
        }

        // Fills the popup with every offered channel except the selected one. Only the first item
        // added gets a true toggle state, because the count is read before each add.
        for (Integer platform : wxSetting) {
            PayTypeItem type = RechargeItem.getPayType(PayChannel.fromPlatform(platform));
            if (type == null) {
                continue;
            }
            boolean selected = payTypeAdapter.getCount()==0;
            if (getSelectedPayType().getType() == type.getType()) {
                continue;
            }
            payTypeAdapter.addItem(type, new ToggleStateHolder(selected));
        }
        payTypeAdapter.notifyDataSetChanged();


        // Rebuilds the tier list from the selected channel's levels. The view event for each tier
        // goes through buildStatistic, so a given tier is recorded once per fragment instance.
        List<RechargeItem> currList = getSelectedPayType().getLevels();

        rechargeAdapter.clearItems();
        for (RechargeItem item : currList) {
            rechargeAdapter.addItem(item, new ToggleStateHolder(false));
            StatUploader.addToDB(buildStatistic(ActionType.view,item,"支付档位_item"));
        }
        notifyRechargeAdapter("1");

    }


    private void notifyRechargeAdapter(String from){
        if(rechargeAdapter!=null){
            Logger.e(TAG,"notifyAdapter(),from="+from);
            rechargeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 充值商品档位列表
     */
    public static List<RechargeItem> filterConfigsByPlatform(RechargeConfig rc, PayChannel pti) {
        if (rc == null) {
            return null;
        }
        List<RechargeItem> items = new ArrayList<>();
        for (RechargeItem item : rc.getConfigs()) {
            if ((item.getPlatform() & pti.platformFlag) > 0) {
                items.add(item);
            }
        }
        return items;
    }


    private void trackComingSoon(Context context) {
        MobclickAgent.onEvent(context, "recharge_comming");
    }

    /**
     * Updates the selected channel, its tiers and the selector's icon and label. An icon of 0
     * leaves the previous image in place.
     */
    private void applyPayType(PayTypeItem type, RechargeConfig rc) {
        selectedPayType = type;
        type.setLevels(filterConfigsByPlatform(rc, type.getType()));
        if (type.getIcon() != 0) {
            payTypeIcon.setImageResource(type.getIcon());
        }
        payTypeText.setText(type.getText());
    }

    private PayTypeItem getSelectedPayType() {
        return selectedPayType;
    }



    /**
     * Wires the tier list to this fragment, so taps come to onItemClick(View, int).
     */
    private void initRechargeList() {
        rechargeAdapter=new R1RechargeAdapter(getActivity());
        rechargeList.setAdapter(rechargeAdapter);
        rechargeList.setOnItemClickListener(this);
        sourceFrom= R1Activity.markNoReplaceKey(getActivity().getIntent());
    }


    @Override
    public void onItemClick(View view, int position) {

        if(rechargeAdapter==null){
            return;
        }

        // The tier list holds RechargeItem data with ToggleStateHolder states; both casts depend
        // on refreshPayTypes adding them that way.
        AdapterItem thisState=rechargeAdapter.getItemAt(position);
        RechargeItem thisItem=(RechargeItem)thisState.getData();
        StatUploader.addToDB(buildStatistic(ActionType.click,thisItem,"支付档位_item"));
        float money=thisItem.getMoney();

        // Tiers with zero or negative money are recorded as clicked but never highlighted or paid.
        if(money<=0){
            return;
        }

        // Highlights every row whose money and type match the tapped tier and clears the rest;
        // rows that are exact duplicates would all light up together.
        List<AdapterItem> adapterItems=rechargeAdapter.getItems();
        for (AdapterItem ai:adapterItems) {
            RechargeItem curr=(RechargeItem)ai.getData();
            ToggleStateHolder state=(ToggleStateHolder)ai.getState();
            boolean enabled=(curr.getMoney()==thisItem.getMoney()&&curr.getType()==thisItem.getType());
            state.setEnabled(enabled);
        }
        DroidUtil.reportEventWithKeyValue("Recharge_Grade",""+money);
        notifyRechargeAdapter("onItemClick()");
        startRecharge(thisItem);



    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //选择支付方式
        if(parent==payTypeListView){
            // Index 0 is the transparent spacer header added in showPayTypePopup. Taps on it are
            // ignored, and later positions shift by the header count, so position 1 maps to
            // adapter item 0.
            if(position<payTypeListView.getHeaderViewsCount()){
                return;
            }
            position=Math.max(0,position-payTypeListView.getHeaderViewsCount());
            AdapterItem ai=(AdapterItem)payTypeAdapter.getItem(position);
            PayTypeItem newSelectedPay=(PayTypeItem)ai.getData();
            onPayTypeChosen(newSelectedPay);
            return;
        }
    }

    /**
     * Saves the new channel as the last used, slides the popup away and rebuilds the popup and
     * tier lists around the new choice.
     */
    private void onPayTypeChosen(PayTypeItem newSelectedPay){
        applyPayType(newSelectedPay, rechargeConfig);
        AppPreferences.setLastPayType(newSelectedPay.getType());
        if(popupWindow!=null) slideOutView(popupWindow.getContentView());
        StatUploader.addToDB(buildStatistic(ActionType.click,null,"支付方式_item")
        .addParamForAction("paymentMethod",getSelectedPayType().getText()));
        refreshPayTypes();
    }

    /**
     * Payment requires a positive amount, a logged-in user ID and network access; each failure
     * shows a toast or returns silently.
     */
    private void startRecharge(RechargeItem payItem) {
        if (payItem == null || payItem.getMoney() <= 0) {
            return;
        }
        String userId = SupperApplication.getUserID();
        if (TextUtils.isEmpty(userId)) {
            ToastUtil.show(getHostActivity(), "请先登录");
            return;
        }

        if (!NetworkUtil.isAvailable(getHostActivity())) {
            ToastUtil.show(getHostActivity(), "网络不通，请检查网络！");
            return;
        }
        PayChannel currentPayType = getSelectedPayType().getType();


        // Records the tier and the current gold-plus-coupon total before any route starts, giving
        // queryWapPayResult its baseline.
        this.pendingRecharge = payItem;
        this.wapPayPending.set(false);
        wapPayStartSeconds.set(SupperActivity.getTotalGoldAndCoupon());

        if (rechargeConfig != null) {
            // A channel configured for web payment goes through the hidden WebView, whatever the
            // channel is.
            if (rechargeConfig.useWap(currentPayType)) {
                wapPayPending.set(true);
                startWapRecharge(payItem,currentPayType);
                return;
            }
        }
        // Channels other than Alipay and WeChat Pay start nothing here.
        if (currentPayType == PayChannel.alipay) {
            startAlipayRecharge(payItem, userId);
        } else if (currentPayType == PayChannel.wxpay) {



            if(!isLimitedPayChannel()&&rechargeConfig.useWap(currentPayType)){
                if(isWeixinInstalled()){
                    wapPayPending.set(true);
                    startWapRecharge(payItem,currentPayType);
                }else{
                    ToastUtil.show(getHostActivity(), "微信未安装~");
                }
                return;
            }
            // Falls through to the native WeChat order task.
            startWeChatRecharge(payItem);
        }

    }

    /**
     * Runs the native Alipay task behind a progress dialog and maps its string result to a toast.
     */
    private void startAlipayRecharge(RechargeItem payItem,String userId){
        new AlipayRechargeTask(getHostActivity(),payItem,payItem.getMoney(),payItem.getCoin(),userId){

            @Override
            protected void onSuccess(Object o) throws Exception {
                onPayResult((String)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            protected void onPayResult(String payResult) throws Exception {
                // Only "9000" takes the success path: report the sale, broadcast an order event
                // and prompt temporary users to bind a phone. "8000" shows a result-pending toast,
                // and any other value shows a failure toast.
                if ("9000".equals(payResult)) {
                    ToastUtil.show(getAppContext(),"支付成功");
                    R1Activity.reportRechargeSuccess(getPrice(),getCoinCount(),PayChannel.alipay,null,sourceFrom);
                    MainActivity.sendOrderEvent(BaseApplication.getDefaultMessageSender(), RechargeFragment.this.getLocation(), EventScope.any, getOrderId2());
                    bindMobileIfTempUser();
                } else if ("8000".equals(payResult)) {
                    ToastUtil.show(getAppContext(),"支付结果确认中");
                }else{
                    ToastUtil.show(getAppContext(),"支付失败");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // Every result other than "9000", including a pending one, sends a login event
                // from onFinally.
                if(!"9000".equals(getPayResult())){
                    MainActivity.sendLoginEvent(BaseApplication.getDefaultMessageSender(), RechargeFragment.this.getLocation(), EventScope.any);
                }
            }
        }.execute();
    }

    /**
     * Passes no user ID, unlike the Alipay task, and sourceFrom as its last argument; this
     * fragment handles no result from it.
     */
    private void startWeChatRecharge(RechargeItem payItem){
        new WXPayTask(getHostActivity(), payItem, payItem.getMoney(), payItem.getCoin(), null,sourceFrom) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("订单处理中...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logger.e(TAG,"onDestroyView()");
        // Releases both adapters when the view is torn down; a recreated view builds new ones in
        // onViewCreated.
        if(payTypeAdapter!=null) payTypeAdapter.destory();
        if(rechargeAdapter!=null) rechargeAdapter.destroy();

        MainActivity.removeTabChangeListener(this);
    }

    /**
     * After a successful Alipay payment, a temporary account with an empty phone number is sent to
     * the phone-binding screen.
     */
    private void bindMobileIfTempUser()
    {
        UserInfo userInfo = AppPreferences.getUserInfo();
        if(userInfo != null)
        {
            if(userInfo.isTempUser() && StringUtil.isEmpty(userInfo.getTel()))
            {
                Intent intent = BindMobileActivity.createIntent(this.getHostActivity());
                startActivity(intent);
            }
        }
    }


    /**
     * Adds the WebView once to the fragment's root view with zero height; later calls reuse it.
     */
    private void ensureWebView() {
        if (webView != null) {
            return;
        }
        webView=new WebView(getHostActivity());
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0);
        webView.setLayoutParams(lp);
        getGlobalView().addView(webView);
    }

    /**
     * Requests an HTML pay page for the tier and loads it in the hidden WebView. The client then
     * sends payment links to the SDK interceptor, the Alipay handler or a WeChat intent.
     */
    private void startWapRecharge(RechargeItem payItem, PayChannel payType) {
        if(wapPaying) return;
        ensureWebView();
        this.wapPaying = true;
        new RechargeOrderTask(getHostActivity(),payItem) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onPayPageLoaded((String)o);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                closeProgressDialog();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            protected void onPayPageLoaded(String s) throws Exception {
                super.onSuccess(s);
                Logger.e(TAG,"PayForWapTask->onSuccess(),s="+s);
                // An empty reply leaves the WebView untouched and only closes the progress dialog.
                if (StringUtil.isEmpty(s)) {
                    closeProgressDialog();
                    return;
                }
                // The returned HTML is loaded with a null base URL, so it relies on JavaScript
                // being enabled here and on being able to open windows by itself.
                WebSettings settings = webView.getSettings();
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setAllowFileAccess(true);
                settings.setJavaScriptEnabled(true);
                settings.setJavaScriptCanOpenWindowsAutomatically(true);
                webView.loadDataWithBaseURL(null, s, "text/html", "utf-8", null);
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Logger.e(TAG,"shouldOverrideUrlLoading(),1");
                        closeProgressDialog();

                        // The SDK lookup is wrapped so that an exception leaves sxPay null and the
                        // URL falls through to the later handlers.
                        SXPay sxPay=null;
                        try{
                            sxPay = PayUtil.getSXPayByZFB(getHostActivity());
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        if (sxPay != null) {
                            sxPay.setListener(new PayListener() {
                                @Override
                                public void onPaySuc(Object info) {
                                    // The listener may be called off the main thread, so the
                                    // returned URL is loaded through runOnUiThread.
                                    String url = info.toString();
                                    getHostActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            webView.loadUrl(url);
                                        }
                                    });
                                }

                                @Override
                                public void onPayFail(Object info) {

                                }
                            });
                            // Tries the handlers in order: SDK interceptor, Alipay URL handler,
                            // then any URL starting with "weixin", which is handed to the system
                            // as a view intent. Each one that handles the URL returns true so the
                            // WebView does not load it.
                            boolean isIntercept = (boolean)sxPay.payInterceptorWithUrl(url);
                            if (isIntercept) {
                                Logger.e(TAG,"shouldOverrideUrlLoading(),2");
                                return true;
                            }
                        }
                        if(WebViewActivity.handleAlipayUrl(view, url)){
                            Logger.e(TAG,"shouldOverrideUrlLoading(),3");
                            return true;
                        }
                        if (url.startsWith("weixin")) {
                            Logger.e(TAG,"shouldOverrideUrlLoading(),4");
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(url));
                            startActivity(intent);
                            return true;
                        }
                        Logger.e(TAG,"shouldOverrideUrlLoading(),5");
                        return super.shouldOverrideUrlLoading(view, url);
                    }

                    @Override
                    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                        super.onReceivedError(view, request, error);
                        // A load error closes the progress dialog so the screen is not left
                        // blocked.
                        closeProgressDialog();
                    }
                });
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                Logger.e(TAG,"PayForWapTask->onFinally()");
                // Cleared on success and on failure, so the next tier tap can start a new web
                // payment.
                wapPaying = false;
            }
        }.execute();
    }

    /**
     * Asks the share SDK whether WeChat is installed on the device.
     */
    private boolean isWeixinInstalled(){
        UMShareAPI api=UMShareAPI.get(getHostActivity());

        return api.isInstall(getHostActivity(), SHARE_MEDIA.WEIXIN);
    }

    /**
     * 是否是受限制的支付类型(按应用类型判断)
     */
    public static boolean isLimitedPayChannel(){
        // Returns true only for app types 0, 1, 4 and 9.
        int appType=SettingService.getAppType();
        if(appType == 0 ||
				appType == 1 ||
				appType == 4 ||
				appType == 9) {
            return true;
        }
        return false;
    }


    /**
     * 显示支付类型选择 VIEW
     */
    private void showPayTypePopup() {
        // Nothing to show when no alternative channel was added; in debug builds a toast says so.
        if(payTypeAdapter==null||payTypeAdapter.getCount()==0){
            if(AppConfig2.isDebugModel()) ToastUtil.show(getHostActivity(),"count == 0");
            return;
        }

        // A second tap on the selector while the popup is open acts as a close.
        if (popupWindow != null && popupWindow.isShowing()) {
            slideOutView(popupWindow.getContentView());
            return;
        }
        Activity huodongDialogActivity=getHostActivity();
        if(huodongDialogActivity==null||huodongDialogActivity.isFinishing()||huodongDialogActivity.isDestroyed()){
            return;
        }

        if(isSelfDestoryed()){
            return;
        }
        ensureLayoutInflater();
        //使用 LayoutInflater 的 inflate 方法将指定布局的 view 转化为View对象。
        View view= layoutInflater.inflate(R.layout.popup_pay_type_select,null);

        payTypeListView = (ListView)view.findViewById(R.id.act_goldcoin_recharge_pay_type_lv);

        // The spacer height is 100dp divided by 50, which is 2dp. At a density of 2, dip2px gives
        // 200px, so the header is 4px and the popup is pulled up by 2px.
        int headerHeight= DensityUtil.dip2px(getHostActivity(), 100) / 50;
        payTypeListView.addHeaderView(createHeaderSpacer(headerHeight));

        payTypeListView.setAdapter(payTypeAdapter);

        payTypeListView.setOnItemClickListener(this);

        int height= ViewGroup.LayoutParams.WRAP_CONTENT;
        // Matches the popup's width to the selector, so the list lines up under it.
        int width= payTypeSelectedLayout.getWidth();

        /**
         * 先关闭已打开的popup
         */
        if(popupWindow!=null){
            popupWindow.dismiss();
            popupWindow=null;
        }
        popupWindow=new PopupWindow(view,width, height,false);

        popupWindow.setOutsideTouchable(false);

        view.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                try{
                    slideOutView(popupWindow.getContentView());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        // A background drawable with a null bitmap gives the popup a transparent background.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(),(Bitmap)null));

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Turns off the window's own animation; the translate animations below run on the content
        // view instead.
        popupWindow.setAnimationStyle(0);

        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener(){
            @Override
            public void onDismiss() {
                try{
                    payTypeArrow.setImageResource(R.drawable.ic_arrow_new_down);
                    slideOutView(popupWindow.getContentView());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        });
        // The arrow points up while the list is open; the dismiss listener turns it back down.
        payTypeArrow.setImageResource(R.drawable.ic_arrow_new_up);
        popupWindow.showAsDropDown(payTypeSelectedLayout, 0, -headerHeight/2);

        view.startAnimation(getShowAnimation());



    }

    /**
     * A transparent spacer used as the popup list's header.
     */
    private View createHeaderSpacer(int height){
        View v=new View(getHostActivity());
        v.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,height));
        v.setBackgroundColor(Color.parseColor("#00000000"));
        return v;
    }




    private Animation getShowAnimation(){
        if(showAnimation==null){
            // Slides the content down from one full height above its position to its place in
            // 300ms.
            showAnimation=new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,-1.0f,Animation.RELATIVE_TO_SELF,0.0f);
            showAnimation.setInterpolator(new DecelerateInterpolator());
            showAnimation.setDuration(300);
        }
        return showAnimation;
    }

    private Animation getHideAnimation(){
        if(hideAnimation==null){
            // Slides the content up by its own height. A new listener is set on each call, and its
            // end closes the popup, so the popup only goes away after the animation finishes.
            hideAnimation=new TranslateAnimation(Animation.ABSOLUTE,0,Animation.ABSOLUTE,0,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,-1.0f);
            hideAnimation.setInterpolator(new DecelerateInterpolator());
            hideAnimation.setDuration(300);

        }
        hideAnimation.setAnimationListener(new Animation.AnimationListener(){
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


    private void slideOutView(View view) {
        if(view==null) return;
        view.startAnimation(getHideAnimation());
    }

    /**
     * Shows cached help at once. Otherwise it starts one load at a time, and the dialog opens in
     * onFinally whether or not the load worked.
     */
    private void loadRechargeHelp(){
        if(StringUtil.isNotEmpty(helpText)){
            showHelpDialog();
            return;
        }
        if(helpLoading){
            return;
        }
        helpLoading=true;
        new LoadRechargeHelpDataTask(getHostActivity()){

            @Override
            protected void onSuccess(String o) throws Exception {
                onHelpLoaded(o);
            }

            protected void onHelpLoaded(String s) throws Exception {
                super.onSuccess(s);
                helpText=s;
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                helpLoading=false;
                showHelpDialog();
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }


    private void showHelpDialog(){
        try{
            helpDialog= ShieldBackDialog.create(getHostActivity());
            View view= LayoutInflater.from(getHostActivity()).inflate(R.layout.layout_rec_help,null);
            TextView tv_link=(TextView)view.findViewById(R.id.layout_rec_help_desc);
            // Falls back to text from R1Activity when nothing was loaded.
            String text= StringUtil.isEmpty(helpText)?R1Activity.getActivity2():helpText;
            tv_link.setText(text);
            ((ShieldBackDialog)helpDialog).setOnKeyDownBackListener(new ShieldBackDialog.BackKeyListener(){

                @Override
                public boolean onBack() {
                    dismissHelpDialog();
                    return true;
                }

            });

            // Shows the dialog with a placeholder view first, then replaces the window's content
            // with the help view; the replacement needs the window that show creates.
            helpDialog.setView(getLayoutInflater().inflate(R.layout.layout_app_update,null));
            helpDialog.show();
            helpDialog.getWindow().setContentView(view);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void dismissHelpDialog(){
        if(helpDialog!=null) helpDialog.dismiss();
    }

    /**
     * View events are de-duplicated by action, target and the MD5 of the JSON params. A repeat
     * returns a bare record marked setTempValid(false) instead of a filled-in one. Click events
     * are always built in full.
     */
    private StatRecord buildStatistic(ActionType actionType,Object params,String target){
        if(actionType==ActionType.view){
            String key= ActionType.view.name()+"_"+target;
            if(params!=null){
                key+="_"+ Md5Util.toMd5(JsonUtil.getGson().toJson(params));
            }
            if(eventKeys.containsKey(key)){
                StatRecord sr=new StatRecord();
                sr.setTempValid(false);
                return sr;
            }else{
                eventKeys.put(key,"-");
            }
        }
        StatRecord statRecord= StatRecord.getNewInstance();
        statRecord.setPage(PageName.recharge.name());
        statRecord.setParentPage(getLaunchSource());
        statRecord.addParamForPage(getExtraParams());
        if(params!=null){
            statRecord.setActionParams(JsonUtil.getGson().toJson(params));
        }
        statRecord.setAction(actionType.name());
        statRecord.setTarget(target);
        return statRecord;
    }


    /**
     * Decides whether to fetch a discount offer. Returns true while a fetch is running or when it
     * starts one. Returns false when the daily flag is set or a valid discount is already stored.
     */
    private boolean handleBackKey(final String from) {
        int currst=this.discountState.get();
        if(1==currst){
            Logger.e(TAG,"handOnKeyDown(),from="+from+",st="+currst+",will return");
            return true;
        }
        if (AppPreferences.isRechargedToday()) {
            Logger.e(TAG,"handOnKeyDown(),from="+from+",已弹过");
            return false;
        }
        Discount rdInfo = AppPreferences.getRdInfo();
        if (rdInfo != null && rdInfo.isValid()) {
            Logger.e(TAG,"handOnKeyDown(),from="+from+",已领取过");
            return false;
        }
        takeRechargeDiscount(from);
        Logger.e(TAG,"handOnKeyDown(),from="+from+",开始领取折扣");
        return true;
    }

    private void setDiscountState(int discountState) {
        this.discountState.set(discountState);
    }


    /**
     * Sets state 1 for the whole fetch and state 2 when it ends, even on failure; a valid discount
     * opens the offer dialog.
     */
    private void takeRechargeDiscount(String from) {
        Logger.e(TAG,"takeRD(),from="+from);
        setDiscountState(1);
        new RefreshUserInfoTask(getHostActivity(), true) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onDiscountLoaded((Discount)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            protected void onDiscountLoaded(Discount srd) throws Exception {
                super.onSuccess(srd);
                if (srd != null && srd.isValid()) {
                    Logger.e(TAG,"takeRD()->onSuccess(),alertDialog()");
                    showDiscountDialog(srd);
                } else {
                    Logger.e(TAG,"takeRD()->onSuccess(),finish()");
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                setDiscountState(2);
                closeProgressDialog();
            }
        }.execute();
    }



    /**
     * A quiet user-info refresh with no progress dialog, skipped while another one is running.
     */
    private void loadDiscountInfo3(final String from) {
        if(discountLoading){
            return;
        }
        discountLoading=true;
        Logger.e(TAG,"loadDiscountInfo(),from="+from);
        new RefreshUserInfoTask(getHostActivity(), false) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                discountLoading=false;
                // Redraws the tier list only when it has rows and the first config load has
                // finished.
                if(rechargeAdapter!=null&&rechargeAdapter.getItemCount()>0){
                    if(initialLoaded.get()){
                        notifyRechargeAdapter("loadDiscountInfo()");
                    }
                }
            }
        }.execute();
    }

    /**
     * 折扣领取提示
     */
    private void showDiscountDialog(Discount srd) {
        long currentTimeInMillis = System.currentTimeMillis();

        // The offer's end time is now plus 24 × 60 × 60 × 1000 = 86,400,000 ms, one day ahead.
        long endTimes = currentTimeInMillis + 24 * 60 * 60 * 1000;
        Dialog dialog = RechargeDialogHelper.showRechargeActiveDialog(getHostActivity(), srd.getDiscount(), endTimes, "");
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Dismissing the offer sets the daily flag, so handleBackKey will not fetch again
                // while it stays set.
                AppPreferences.setRechargedToday(true);
            }
        });
        dialog.show();

        if(this.discountShownCount.get()==0){
            this.discountShownCount.incrementAndGet();
            StatRecord statRecord = buildStatistic(ActionType.view, null, PageName.page_self.name())
                    .addPageHistoryMap(getIntentParams());


            if (srd.isValid()) {
                statRecord.addParamForAction("discount", srd.getDiscount() + "折");
            }
            StatUploader.addToDB(statRecord);
        }
    }


     /**
      * Runs only while a web payment is pending and a user is saved. It syncs the gold total after
      * a delay, with a config sync for Card orders, then compares it to the saved baseline.
      */
     private void queryWapPayResult(){
         if(!wapPayPending.get()||pendingRecharge==null) return;
         final UserInfo currUser= AppPreferences.getUserInfo();
         if(currUser==null) return;

         if(this.orderQueryRunning.get()){
             return;
         }
         orderQueryRunning.set(true);
         new SyncUserGoldTask(getActivity(),currUser.getUserID(),tag){
             @Override
             protected void onPreExecute() throws Exception {
                 super.onPreExecute();
             }

             @Override
             protected void onFinally() throws RuntimeException {
                 super.onFinally();
                 orderQueryRunning.set(false);
                 try{
                     int currGold=SupperActivity.getTotalGoldAndCoupon();
                     // Any rise counts as success. For example, with a baseline of 100, a total of
                     // 130 passes and a total of 100 fails.
                     boolean payResult=currGold>wapPayStartSeconds.get();
                     // A failure with no year card falls through to the discount offer; year-card
                     // users always take the success branch.
                     if(!payResult&&!UserInfo.isYearCard()){
                         Logger.e(TAG,"onResume(),wap充值失败");
                         handleBackKey("checkWapPayResult()");
                     }else{
                         ToastUtil.show(SupperApplication.getInstance(),"充值成功",Toast.LENGTH_LONG);
                         wapPayPending.set(false);
                         Logger.e(TAG,"onResume(),wap充值成功");

                         AppEvent event=new AppEvent(EventScope.any,SettingService.WHAT_E);
                         Map<String,String> eventMap=new HashMap<>();
                         // The success event carries the tier's coin count under two keys and its
                         // money under a third.
                         eventMap.put("order_num",String.valueOf(pendingRecharge.getCoin()));
                         eventMap.put("_gold_",""+ pendingRecharge.getCoin());
                         eventMap.put("_money_",""+ pendingRecharge.getMoney());
                         event.setExtra(eventMap);
                         BaseApplication.getDefaultMessageSender().sendEvent(event);
                     }
                 }catch (Exception e){
                     e.printStackTrace();
                 }finally {
                     // Always closes the progress dialog, including after an exception in the
                     // check above.
                     closeProgressDialog();
                 }

             }
         }.withDelay()
          .withConfigSync(pendingRecharge.toRc2OrderType()== OrderType.Card)
          .execute();

    }


    /**
     * Builds the intent extras attached to the activity jump target: source page, URL parameters,
     * page history and this fragment's class name.
     */
    private Map<String,String> buildStatParams(){
        Map<String,String> map=new HashMap<>();
        map.put("_s_from_m_address_e_", PageName.shu_jia.name());
        map.put("KEY_FROM_URL_PARAMS",toUrlParamsJson());
        map.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getActivity().getIntent(),PageName.recharge_fragment.name()));
        map.put("_s_fragment_cls_name_",getClass().getName());
        return map;
    }

    @Override
    public int getTabIndex2() {
        // Asks the main activity where this fragment's tab sits; any other host gets 2.
        if (getActivity() instanceof MainActivity) {
            return ((MainActivity) getActivity()).getTabIndexByClass(com.pelverix.fragment.RechargeFragment.class);
        }
        return 2;
    }

    @Override
    public void onTabSelected(int index) {
    }

    @Override
    protected int getContentView() {
        return R.layout.act_r1;
    }

}
