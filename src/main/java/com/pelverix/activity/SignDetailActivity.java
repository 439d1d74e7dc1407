/*
 * Shows a sign-in and welfare page built on a pull-to-refresh, load-more list whose header views
 * hold the SignPresenter sign panel, three top entrance cards and a sideways-snapping "today's
 * activity" strip, and whose main adapter holds a welfare-task block followed by recommended
 * cards. loadData pages cards through BaseLoadTask: page 1 rebuilds the adapter rows, and later
 * pages append card and divider pairs, with isLoading, dataEnd and currentPage gating refresh and
 * load-more. Tapping a welfare row dispatches on its welfare code, and several handlers set
 * needRefresh so onResume re-fetches the welfare list and splices it into the block that starts at
 * choiceWelfareStartPositon. Before the adapters are destroyed, view records are written for every
 * card and welfare row still in the main adapter.
 */
package com.pelverix.activity;

import app.sign.SignCallback;
import app.sign.SignErrorCode;
import app.sign.SignEvent;
import app.sign.SignPresenter;

import app.api.ApiClient;
import app.api.ConfigManager;

import app.data.Card;
import app.data.UrlInfo;

import ads.CardFeed;

import app.stats.StatUploader;
import app.stats.TimedCode;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PagerSnapHelper;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.pelverix.R;
import com.pelverix.adapter.SignDetailAdapter;
import com.pelverix.adapter.SignDetailCardAdapter;
import com.pelverix.adt.AdvProxyByRewardVideo;
import com.pelverix.adt.AdvProxyByRewardVideoByWelfare;
import com.pelverix.ah3.RecyclerViewAdapter;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.DebugMode;
import com.pelverix.model.Divider;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.PlaceholderModel;
import com.pelverix.model.PunchPrize;
import com.pelverix.model.PunchWeekInfo;
import com.pelverix.model.RewardInfo;
import com.pelverix.model.SectionHeader;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.model.WelfareItem;
import com.pelverix.service.SettingService;
import com.pelverix.task.BaseLoadTask;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.CheckLoginTask;
import com.pelverix.task.GetBeanWelfaresTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.widget.PtrRefreshHeader;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import roboguice.inject.InjectView;

/**
 *  签到详情activity
 */
public class SignDetailActivity extends SupperActivity implements WrapRecyclerView.LoadMoreListener, WrapRecyclerView.ItemClickListener, PtrHandler{

    /**
     * Container passed to showErrorView when the first page fails to load.
     */
    @InjectView(R.id.act_sign_detail_root)
    FrameLayout rootLayout;
    /**
     * Pull-to-refresh frame whose content view is the WrapRecyclerView; every load's onFinally
     * calls refreshComplete on it, whether the load succeeded or failed.
     */
    @InjectView(R.id.act_sign_detail_ptr)
    PtrFrameLayout ptrLayout;
    /**
     * Main list. The sign panel, dividers, entrance row and activity strip are added with
     * addHeaderView rather than as adapter items, and addTop3Tag and addActiveTag stop a page-1
     * reload from adding them again.
     */
    private WrapRecyclerView recyclerView;
    /**
     * Created once by initWelfareHelper. The null checks in onResume, onRetryClick,
     * onActivityResult and onKeyDown cover the time before it exists.
     */
    private SignPresenter sh;
    /**
     * Window decor view. The balance and repair helper views are added here, so they sit above the
     * whole page, not inside the list.
     */
    private ViewGroup decorView;
    private SignDetailCardAdapter adapter;
    /**
     * Adapter for the activity strip. It stays null until addTodayActivity runs, and
     * releaseAdapter skips a null adapter.
     */
    private SignDetailAdapter adapter_active;
    /**
     * Last welfare list shown. loadWelfares compares its size with a fresh list to decide whether
     * to rebuild the block.
     */
    private List<WelfareItem> welfares;// 福利任务列表
    /**
     * Running sum of vertical dy from the scroll listener. Pull-to-refresh is allowed only while
     * the sum is 0, which is the list's starting offset.
     */
    private int scrollY=0;// 页面滑动距离
    /**
     * needRefresh is set by task handlers before they open another page and is consumed in
     * onResume. dataEnd comes from the feed's end flag. isLoading allows only one loadData task at
     * a time.
     */
    private boolean needRefresh,dataEnd,isLoading;
    /**
     * currentPage is the last page that returned cards, and load-more requests currentPage+1.
     * Example: on page 1 the adapter is cleared and the section header becomes item 0, so
     * choiceWelfareStartPositon becomes 1.
     */
    private int currentPage=1,choiceWelfareStartPositon=-1;
    private static final String TAG_WATCH_REWARD_VIDEO = "LOG_WATCH_REWARD_VIDEO";
    /**
     * Built in onCreate and handed to watchRewardVideo when welfare code 8 is tapped.
     */
    private AdvProxyByRewardVideo ad;// 激励视频
    /**
     * These event names are passed to DroidUtil.reportEventWithKeyValue for welfare and activity
     * views and clicks.
     */
    private static String qd_gqb_event="Sign_Task_PV";
    private static String qd_gqb_click_event="Sign_Task_Click";
    private static String qd_jrhd_event="Sign_Activity_PV";
    private static String qd_jrhd_click_event="Sign_Activity_Click";
    /**
     * loadWelfareStatus stops welfare fetches from overlapping. showVideo is set to true just
     * before a reward video is shown.
     */
    private boolean loadWelfareStatus,showVideo;
    /**
     * Each flag makes its header-adding method run at most once per activity instance.
     */
    private boolean addTop3Tag=false,addActiveTag=false;
    private static final String NO_MORE_DATA = "没有更多啦～";
    private final Map<String,String> params=new HashMap<String, String>();

    /**
     * Intent with no extras, so the from field stays null on that launch.
     */
    public static Intent createIntent(Context context){
        Intent intent=new Intent(context,SignDetailActivity.class);
        return intent;
    }

    /**
     * onCreate reads the "from" extra, and the share task compares it against two activity class
     * names.
     */
    public static Intent createIntentFrom(Context context,String from){
        Intent intent=createIntent(context);
        intent.putExtra("from",from);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("福利中心");
    }

    /**
     * Stays null when the activity is launched without the extra; it is checked with isNotEmpty
     * before use.
     */
    private String from;

    @Override
    protected int getContentView() {
        return R.layout.act_sign_detail;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // ptrLayout is used right after super.onCreate, so the injected views must already be in
        // place by then.
        super.onCreate(savedInstanceState);
        if(this.getIntent()!=null){
            this.from=this.getIntent().getStringExtra("from");
        }
        // The header view is cast to PtrRefreshHeader and registered as a UI handler, so it
        // follows the pull state.
        PtrRefreshHeader prhMsg = (PtrRefreshHeader) ptrLayout.getHeaderView();
        ptrLayout.setPtrHandler(this);
        // Horizontal drags do not start a pull, which leaves sideways scrolling to the activity
        // strip.
        ptrLayout.disableWhenHorizontalMove(true);
        ptrLayout.addPtrUIHandler(prhMsg);
        recyclerView = (WrapRecyclerView) ptrLayout.getContentView();
        recyclerView.setOnLoadMoreListener(this);
        recyclerView.setOnItemClickListener(this);
        adapter=new SignDetailCardAdapter(this);
        recyclerView.setAdapter(adapter);
        // Feeds scrollY, which checkCanDoRefresh reads to decide whether a pull may begin.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollY+=dy;
            }
        });

        // The load-more footer is in place before the first page is requested.
        setupLoadMoreView();//添加加载更多面板
        // Adds the sign panel and its divider as the first headers. The entrance and activity
        // headers are added later, when page 1 arrives.
        initWelfareHelper();
        // The reward video that the welfare task 8 plays, from the welfare centre's ad positions.
        ad = new AdvProxyByRewardVideoByWelfare(this, "福利中心激励视频", PageName.qian_dao, ApiClient.buildDeviceParams());

        // First page, with the progress dialog shown.
        loadData(true,1);
        DroidUtil.reportEventByName("Sign_PV");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The flag is cleared after the fetch starts, so each return from a task page triggers at
        // most one re-fetch.
        if (needRefresh){
            loadWelfares();
            needRefresh = false;
        }

        // The repair helper is stopped on every resume; the EVENT_OPEN_REPAIR and EVENT_SIGNING
        // branches resume it.
        if (null != sh)
            sh.stopRepairHelper();
    }

    /**
     * 自校验接口，若有变化时，刷新数据
     */
    private void loadWelfares() {

        // Returns at once while a fetch is running; onFinally clears the flag.
        if (loadWelfareStatus) return;
        loadWelfareStatus = true;

        new GetBeanWelfaresTask(this){
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The task result is cast to a welfare list and handed to the splice routine
                // below.
                applyWelfareList((List<WelfareItem>) o);
            }

            protected void applyWelfareList(List<WelfareItem> welfareItemList) throws Exception {
                // The base handler runs first, before the list is checked.
                super.onSuccess(welfareItemList);
                // A null or empty result keeps the current list.
                if (null == welfareItemList || welfareItemList.size() == 0)
                    return;
                // Only a change in count triggers a rebuild. Example: 5 items shown and 5 fetched
                // leaves the rows as they are, even if the contents differ.
                if (welfareItemList.size() == welfares.size()) return;

                // The block spans the rows actually shown, from the start index up to the
                // placeholder row that closes it.
                while (choiceWelfareStartPositon < adapter.getItemCount()
                        && !(adapter.getItem(choiceWelfareStartPositon).getData() instanceof PlaceholderModel)){
                    // Each removal is made at the same index, because the following rows shift up
                    // until the placeholder reaches that index.
                    adapter.removeItemAt(choiceWelfareStartPositon);
                    adapter.notifyItemRemoved(choiceWelfareStartPositon);
                }

                // Stored before insertion, so the next size comparison uses this list.
                welfares = welfareItemList;

                // pos is the insertion cursor. It starts at the block start and moves past each
                // inserted row.
                int pos = choiceWelfareStartPositon;
                for (int i = 0;i < welfareItemList.size();i++){
                    WelfareItem item = welfareItemList.get(i);
                    // Hidden items are skipped with the same rules as the first load.
                    if (null == item || isWelfareHidden(item)) continue;
                    // insertItem places rows at explicit indexes, so the block is rebuilt in place
                    // above the placeholder and the recommended cards below it.
                    adapter.insertItem(pos++,item,null);
                    if (i < welfareItemList.size() - 1)
                    adapter.insertItem(pos++, new Divider(), null);
                }

                // This count matches the rows inserted above.
                adapter.notifyItemRangeInserted(choiceWelfareStartPositon, pos - choiceWelfareStartPositon);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Cleared in onFinally, so the next fetch is allowed after success or failure
                // alike.
                loadWelfareStatus = false;
            }
        }.execute();
    }

    /**
     * Returns true for rows to hide. For a VIP (vipFreeTime > 0), code 8 is hidden. Otherwise,
     * when hasAdvertGdt is true, nothing is hidden. When it is false, code 8 is hidden and so is
     * any row whose name contains "视频". Example: a non-VIP with the flag false sees a code 3 row
     * named with "视频" hidden.
     */
    private boolean isWelfareHidden(WelfareItem item) {
        VipMembership vipMembership = AppPreferences.getVipInfo();
        boolean isVIPUser = null != vipMembership && vipMembership.getVipFreeTime() > 0;
        if (isVIPUser && item.getWelfare() == 8) return true;
        if (AppPreferences.hasAdvertGdt()) return false;
        if (item.getWelfare() == 8) return true;
        String itemName = item.getName();
        return StringUtil.isNotEmpty(itemName) && itemName.contains("视频");
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first, then both adapters are released.
        super.onDestroy();
        // Only the main adapter writes view records here. Strip cards are recorded while
        // scrolling, through recordFlowExposure.
        releaseAdapter(adapter,true);
        releaseAdapter(adapter_active,false);
    }

    /**
     * 释放adapter内存
     * @param adapter 要释放的adapter
     * @param reportMainFlow 是否上报列表曝光
     */
    private void releaseAdapter(RecyclerViewAdapter adapter,boolean reportMainFlow){
        // The items are read for reporting before destroy is called on the adapter.
        if(adapter!=null){
            if(reportMainFlow){
                List<AdapterItem> allItems=adapter.getItems();
                if(allItems!=null&&allItems.size()>0){
                    for(AdapterItem ai:allItems){
                        Object o=ai.getData();
                        // Card rows are recorded as "信息流_item" and welfare rows as "任务_item".
                        // Headers, dividers and placeholders are skipped.
                        if(o instanceof Card){
                            Card card=(Card)o;
                            DroidUtil.reportEventWithKeyValue("Sign_Flow_Card_PV",card.getTitle());
                            String userParam= "信息流_item";
                            StatRecord sr=this.buildTrackEvent(ActionType.view,userParam,this.getPageKey(),card);
                            StatUploader.addToDB(sr);
                        }else  if(o instanceof WelfareItem){//福利
                            WelfareItem wi=(WelfareItem)o;
                            DroidUtil.reportEventWithKeyValue(qd_gqb_event,wi.getName());
                            String userParam= "任务_item";
                            StatRecord sr=this.buildTrackEvent(ActionType.view,userParam,this.getPageKey(),wi);
                            StatUploader.addToDB(sr);
                        }
                    }
                }
            }

            adapter.destroy();
        }
    }

    @Override
    protected void onRetryClick() {
        loadData(true,1);
        if (null != sh)
            sh.resetState();
        else
            initWelfareHelper();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the results of requests 996 to 999, started by the sign callback, to the
        // presenter.
        super.onActivityResult(requestCode, resultCode, data);
        if (null != sh)
            sh.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the balance helper reports that it is showing, back is consumed and the helpers
        // are destroyed instead of the default key handling running.
        if (keyCode == KeyEvent.KEYCODE_BACK && null != sh && null != sh.getBalanceHelper()){
            if (sh.getBalanceHelper().isShowing()) {
                sh.destroyHelpers();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 构建跳转时附带的来源参数
     */
    private Map<String,String> buildFromParams(){
        // A new map is built on each call, so every landing target gets its own parameters,
        // including the page history taken from this activity's intent.
        Map<String,String> params=new HashMap<String, String>();
        params.put("_s_from_m_address_e_",PageName.qian_dao.name());
        String pageHistoryJson=SupperActivity.buildPageHistoryJson(this.getIntent(),null);
        params.put("KEY_FROM_PAGE_HISTORY",pageHistoryJson);
        Map<String, Object> userParams=this.getBehaviorExtras();
        // Extras are serialized with Gson only when the map is non-null and non-empty.
        if(userParams!=null&&userParams.size()>0){
            String userParamJson=JsonUtil.getGson().toJson(userParams);
            params.put("KEY_FROM_URL_PARAMS",userParamJson);
        }
        return params;
    }

    /**
     * 初始化签到帮助类
     */
    private void initWelfareHelper() {
        // Returns at once if the presenter already exists, so the sign panel is never added as a
        // header twice.
        if(sh!=null) return;

        decorView = (ViewGroup) getWindow().getDecorView();

        sh = SignPresenter.newInstance(SignDetailActivity.this);
        // The page type is set before the sign helper's view is styled and added as a header.
        sh.setCurrentPage(SignPresenter.PageType.WELFARE_CENTER);
        sh.getSignHelper().getView().setBackgroundColor(Color.WHITE);
        recyclerView.addHeaderView(sh.getSignHelper().getView());
        addDividerHeader();

        // Maps sign events to navigation, progress dialogs and helper views on the decor view.
        sh.setListener(new SignCallback() {
            @Override
            public void onSignEvent(SignEvent event) {
                // 签到
                switch (event) {
                    case EVENT_COUPON:
                        startActivity(MyVouchersActivity.createIntent(SignDetailActivity.this, true));
                        break;

                    case EVENT_DRAWER:
                        // Request codes: 999 for the draw, 998 for recharge, 997 for VIP and 996
                        // for login. onActivityResult passes their results back to sh.
                        startActivityForResult(BarHasSharedWebActivity.createIntent(SignDetailActivity.this,"抽奖",sh.getWeekendPrizeUrl(), true), 999);
                        break;

                    case EVENT_RECHARGE:
                        // The recharge page opens only when hasNotchWithFlags returns false; 998
                        // is passed to it as well.
                        boolean withNotch = DroidUtil.hasNotchWithFlags(SignDetailActivity.this, 998);
                        if (!withNotch)
                            startActivityForResult(R1Activity.createIntent(SignDetailActivity.this, SignDetailActivity.class.getName()),998);
                        break;

                    case EVENT_OPEN_VIP:
                        startActivityForResult(OpenVipActivity.createIntent(SignDetailActivity.this, SignDetailActivity.class.getName()), 997);
                        break;

                    case EVENT_OPEN_REPAIR:
                        // The helpers are destroyed before their views are added to the decor
                        // view, and the repair helper is resumed last.
                        sh.destroyHelpers();
                        decorView.addView(sh.getBalanceHelper().getView());
                        decorView.addView(sh.getRepairHelper().getView());
                        sh.resumeRepairHelper();
                        break;

                    case EVENT_SIGNING:
                        // The dialog opened here and in EVENT_REPAIR is closed by onSignError or
                        // onAwardReceived.
                        showProgressDialog("");
                        sh.destroyHelpers();
                        sh.signToday();
                        decorView.addView(sh.getRepairHelper().getView());
                        sh.resumeRepairHelper();
                        break;

                    case EVENT_REPAIR:
                        showProgressDialog("");
                        sh.repairSign();
                        break;

                    case EVENT_RELOAD_INFO:
                        sh.loadSignData(false);
                        break;

                    case EVENT_SHARE:
                        startActivity(BarHasSharedWebActivity.createIntent(SignDetailActivity.this, "签到抽大奖", sh.getWeekendPrizeUrl(), true));
                        break;

                    case EVENT_JUMP_LOGIN:
                        startActivityForResult(LoginActivityNew.createLoginIntentWithResult(SignDetailActivity.this,true),996);
                        break;

                    default:
                        break;
                }
            }

            @Override
            public void onSignError(SignErrorCode signErrorCode, Exception e) {
                // A sign error only closes the dialog; no message is shown here.
                closeProgressDialog();
            }

            @Override
            public void onAwardReceived(RewardInfo rewardInfo) {
                // The toast text is the coupon value followed by the voucher label.
                ToastUtil.show(SignDetailActivity.this, rewardInfo.getCoupon() + "代金券");
                closeProgressDialog();
            }

            @Override
            public void onRecommendUpdated(PunchWeekInfo punchWeekInfo, boolean b) {}

            @Override
            public void onRepairResult(PunchPrize punchPrize) {}

        });

        // The page view is recorded once, when the presenter is created, together with the
        // behavior path.
        StatRecord sqd=sh.buildTrackEvent(ActionType.view,PageName.page_self.name(),getPageKey());
        StatUploader.addToDB(sqd.addPageHistoryMap(this.getBehaviorPath()));

    }

    /**
     * 增加分割线头
     */
    private void addDividerHeader() {
        // initInflater makes sure the inflater field is ready. The inflated divider follows each
        // header block.
        initInflater();
        View view=inflater.inflate(R.layout.layout_5dp_divider,recyclerView,false);
        recyclerView.addHeaderView(view);
    }


    /**
     * 构建顶部入口及其点击事件
     * @param position 入口位置
     * @param c 入口数据
     */
    private void addTop3(int position,Card c,  LinearLayout root){
        // Weights are 3 for position 0 and 2 for the others. With weightSum 7 the three entrances
        // take 3/7, 2/7 and 2/7 of the row.
        float realWeight=1;
        boolean setpaddingleft=false;
        if(position==0){
            realWeight=3;
        }else{
            realWeight=2;
            setpaddingleft=true;
        }

        final Card card=c;
        LinearLayout linearLayout=new LinearLayout(this);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT,realWeight);
        linearLayout.setLayoutParams(lp);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        if(setpaddingleft){
            // Entrances after the first are centered horizontally.
            linearLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        int dp15=DensityUtil.dip2px(this,15);
        linearLayout.setPadding(dp15,dp15,dp15,dp15);

        ImageView icon_activity_type=new ImageView(this);
        LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                DensityUtil.dip2px(this,17));
        icon_activity_type.setLayoutParams(lp2);
        // If building the URL or loading the image throws, the default drawable is shown instead;
        // the large image below does the same.
        try
        {
            String icon=card.getIcon();
            String url= ApiClient.toGoodBooksUrl(icon);
            ImageLoaderUtil.displayDefaultImage(url,icon,icon_activity_type,R.drawable.ic_book_default_hor);
        }catch(Exception e)
        {
            icon_activity_type.setImageResource(R.drawable.ic_book_default_hor);
        }
        final String description=card.getDescription();
        TextView tv_desc=new TextView(this);
        tv_desc.setPadding(0,DensityUtil.dip2px(this,5),0,DensityUtil.dip2px(this,6));
        tv_desc.setMaxLines(1);
        tv_desc.setEllipsize(TextUtils.TruncateAt.END);
        tv_desc.setGravity(Gravity.CENTER);
        tv_desc.setTextColor(0xFFA2A2A2);
        tv_desc.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        tv_desc.setText(description);


        ImageView v3=new ImageView(this);
        LinearLayout.LayoutParams lp3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                DensityUtil.dip2px(this, 82));
        v3.setLayoutParams(lp3);
        v3.setScaleType(ImageView.ScaleType.CENTER_CROP);
        try
        {
            String icon=card.getImg();
            String url= ApiClient.toGoodBooksUrl(icon);
            ImageLoaderUtil.displayDefaultImage(url,icon,v3,R.drawable.ic_book_default_hor);
        }catch(Exception e)
        {
            v3.setImageResource(R.drawable.ic_book_default_hor);
        }

        linearLayout.addView(icon_activity_type);//小图标
        linearLayout.addView(tv_desc);
        linearLayout.addView(v3);//大图标

        // The title map is attached when the entrance is built, but the from-params are built at
        // click time.
        final JumpTarget land=card.getLand();
        land.setSf(TimedCode.createTitleMap("009",card.getTitle()));
        linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Map<String, String> params = buildFromParams();
                land.setTempIntentData(params);
                LandRouter.dispatchLand(SignDetailActivity.this, land);
                DroidUtil.reportEventWithKeyValue("Sign_Entrance_Click", description);
                // The click parameter is assembled by string concatenation, so it is passed to
                // buildTrackEvent as a raw String.
                String userParam= "{title:"+description+",landType:"+land.getLandType()+"}";
                StatRecord sr=SignDetailActivity.this.buildTrackEvent(ActionType.click,"顶部入口_button",SignDetailActivity.this.getPageKey(),userParam);
                StatUploader.addToDB(sr);
            }
        });
        root.addView(linearLayout);

        // Separators follow positions 0 and 1 only, so three entrances get two 0.5dp lines.
        if(position<2){
            View v_split_v=new View(this);
            LinearLayout.LayoutParams lp_v_split_v=new LinearLayout.LayoutParams(DensityUtil.dip2px(this,0.5f), LinearLayout.LayoutParams.MATCH_PARENT);
            lp_v_split_v.setMargins(0,dp15,0,dp15);
            v_split_v.setLayoutParams(lp_v_split_v);
            v_split_v.setBackgroundColor(0xFFF6F6F6);
            root.addView(v_split_v);
        }
    }

    /**
     * Created lazily on the first call and reused afterwards.
     */
    private TextView textView_nomore;
    /**
     *  显示底部已到达最底部文本
     */
    private void showNoMoreTips() {
        // Any footer present is removed before the tip is added again, so repeated calls from
        // loadData and onFinally do not stack copies.
        if(textView_nomore!=null){
            if(this.recyclerView.getFooterViewCount()>0){
                this.recyclerView.removeFooterView(textView_nomore);
            }
        }

        if (null == textView_nomore) {
            textView_nomore = new TextView(this);
            RecyclerView.LayoutParams llp = new RecyclerView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    DensityUtil.dip2px(this, 48));
            textView_nomore.setLayoutParams(llp);
            textView_nomore.setGravity(Gravity.CENTER);
            textView_nomore.setText(NO_MORE_DATA);
            textView_nomore.setTextColor(0xFFA2A2A2);
        }
        this.recyclerView.addFooterView(textView_nomore);
    }

    /**
     * 初始化加载更多View
     */
    private void setupLoadMoreView() {

        // Both branches force the footer to full width and 45dp height.
        initInflater();
        View footerView=inflater.inflate(R.layout.refresh_footer_2,this.recyclerView,false);
        ViewGroup.LayoutParams llp = footerView.getLayoutParams();
        int defaultHeight = DensityUtil.dip2px(this, 45);
        if (llp == null) {
            llp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defaultHeight);
            footerView.setLayoutParams(llp);
        } else {
            llp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            llp.height = DensityUtil.dip2px(this, 45);
        }
        // The wrapper only stores the loading flag that WrapRecyclerView sets; it does not change
        // the footer view itself.
        this.recyclerView.setOnLoadMoreView(new LoadMoreFooterView(footerView));
    }

    /**
     * 增加顶部3个福利入口
     * @param cards
     */
    private void addTop3Entrance(List<Card> cards){
        // The caller passes at least three cards; only the first three are used.
        if(addTop3Tag==true){
            return;
        }
        LinearLayout vg_root=new LinearLayout(this);
        vg_root.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        // 7 is the sum of the weights 3, 2 and 2 set in addTop3.
        vg_root.setWeightSum(7);
        vg_root.setOrientation(LinearLayout.HORIZONTAL);
        for(int i=0;i<3;i++){
            addTop3(i,cards.get(i),vg_root);
        }
        recyclerView.addHeaderView(vg_root);
        addDividerHeader();
        addTop3Tag=true;
    }

    /**
     * 增加今日活动
     */
    private void addTodayActivity(List<Card> flowCards_activity){
        // Runs once per activity; later page-1 loads keep the first strip and its adapter.
        if(addActiveTag==true){
            return;
        }
        initInflater();
        // The subtitle's first child is expected to be a TextView.
        LinearLayout header=(LinearLayout)inflater.inflate(R.layout.layout_sign_detail_active,this.recyclerView,false);
        LinearLayout mLlSubTitle=(LinearLayout)header.findViewById(R.id.layout_sign_detail_active_subtitle);
        TextView mTvSubTitle_t=(TextView)mLlSubTitle.getChildAt(0);

        WrapRecyclerView vp_hui=(WrapRecyclerView) header.findViewById(R.id.layout_sign_detail_active_recycler);

        mTvSubTitle_t.setText("今日活动");
        boolean onlyOne = false;

        // With one card the adapter is told so, and no 7dp spacers are added at the ends.
        if (flowCards_activity.size() == 1) {
            onlyOne = true;
        }
        adapter_active=new SignDetailAdapter(this, onlyOne);
        // The snap helper lets each fling settle on a single card.
        PagerSnapHelper pagerSnapHelper = new PagerSnapHelper();
        pagerSnapHelper.attachToRecyclerView(vp_hui);
        for(Card c:flowCards_activity){
            adapter_active.addItem(c,null);
        }

        vp_hui.setAdapter(adapter_active);
        if (!onlyOne) {
            vp_hui.addHeaderView(createSpaceItemView());
            vp_hui.addFooterView(createSpaceItemView());
        }

        vp_hui.setOnItemClickListener(new WrapRecyclerView.ItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // getItem is called with the raw click position inside try, so any exception is
                // only printed.
                if (adapter_active!=null&&adapter_active.getItemCount()>0){
                    try{
                        AdapterItem adapterItem = adapter_active.getItem(position);

                        Object object = adapterItem.getData();

                        if (object instanceof Card){
                            Card card = (Card) object;
                            SignDetailActivity.this.openFlowCard(card, "今日活动_item");
                            DroidUtil.reportEventWithKeyValue(qd_jrhd_click_event, card.getTitle());
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        // Records a view for at most one card per scroll event: the first completely visible card,
        // or else the last.
        vp_hui.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (adapter_active==null||adapter_active.getItemCount()==0){
                    return;
                }

                RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
                if (layoutManager instanceof LinearLayoutManager){
                    try{
                        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) layoutManager;

                        int first = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                        int last = linearLayoutManager.findLastCompletelyVisibleItemPosition();

                        Object firstObject = null;
                        Object lastObject = null;

                        // The layout manager returns -1 when no item is completely visible, so
                        // both indexes are checked against the adapter count.
                        if (first>=0&&first<adapter_active.getItemCount()){
                            firstObject = adapter_active.getItem(first).getData();
                        }

                        if (last>=0&&last<adapter_active.getItemCount()){
                            lastObject = adapter_active.getItem(last).getData();
                        }

                        Card card = null;

                        if (firstObject instanceof Card){
                            card = (Card) firstObject;
                            SignDetailActivity.this.recordFlowExposure(card);
                        }else if (lastObject instanceof Card){
                            card = (Card) lastObject;
                            SignDetailActivity.this.recordFlowExposure(card);
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });

        this.recyclerView.addHeaderView(header);
        addDividerHeader();

        addActiveTag=true;
    }

    /**
     * 记录曝光
     * @param card
     */
    private void recordFlowExposure(Card card){
        // Each card is recorded at most once per activity, by Card equality in the HashSet.
        if (!this.needReportHistory.contains(card)){
            this.needReportHistory.add(card);
            StatUploader.addToDB(this.buildTrackEvent(ActionType.view,"今日活动_item",this.getPageKey(),card));
            DroidUtil.reportEventWithKeyValue(qd_jrhd_event,card.getTitle());
        }
    }

    private Set<Card> needReportHistory=new HashSet<>();

    /**
     * 7dp-wide spacer used as a header and a footer of the activity strip.
     */
    private View createSpaceItemView() {
        View v = new View(SignDetailActivity.this);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(DensityUtil.dip2px(SignDetailActivity.this, 7), ViewGroup.LayoutParams.MATCH_PARENT);
        v.setLayoutParams(lp);
        return v;
    }

    /**
     * 加载数据
     * @param isRefresh true时显示加载框
     * @param page 页码
     */
    private void loadData(boolean isRefresh,int page){
        // Negative pages are ignored.
        if(page<0){
            return;
        }

        // Once the feed has ended, the tip is shown and no request is made; onRefreshBegin clears
        // the flag before reloading.
        if(this.dataEnd){
            showNoMoreTips();
            return;
        }

        // The flag is set here and cleared only in onFinally.
        if(isLoading){
            return;
        }
        isLoading=true;
        // isRefresh only controls the dialog. A pull refresh passes false because the pull header
        // already shows progress.
        if(isRefresh){
            showProgressDialog("");
        }

        new BaseLoadTask(this,page)
        {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The result is cast to CardFeed. dataEnd is updated after super.onFeedLoaded
                // returns.
                onFeedLoaded((CardFeed) o);
            }

            @Override
            protected void onFeedLoaded(CardFeed cardFeed) throws Exception {
                super.onFeedLoaded(cardFeed);
                dataEnd=cardFeed.isEnd();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException
            {
                super.onException(e);
                // Only a failed first page replaces the screen with the error view; a failed later
                // page only stops loading.
                if(getPage()==1)
                    showErrorView(rootLayout,e);
                closeProgressDialog();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Clears isLoading, completes both refresh indicators, closes the dialog and shows
                // the end tip when the feed has ended.
                super.onFinally();
                isLoading=false;
                ptrLayout.refreshComplete();
                recyclerView.refreshLoadMoreComplete();
                closeProgressDialog();
                if(dataEnd==true){
                    showNoMoreTips();
                }
            }

            @Override
            protected void onFirstPageLoaded(List<Card> flowCards,List<Card> flowCards_activity,List<Card> flowCards_recommend,List<WelfareItem> welfares) {
                // A first page rebuilds the adapter from empty, so a refresh does not keep old
                // rows.
                removeErrorView();
                if(adapter.getItemCount()>0){
                    adapter.clearItems();
                }
                currentPage=getPage();

                //增加顶部3个福利入口
                if(flowCards!=null&&flowCards.size()>2){
                    addTop3Entrance(flowCards);
                }
                //增加顶部3个福利入口

                //增加今日活动
                if(flowCards_activity!=null&&flowCards_activity.size()>0){
                    addTodayActivity(flowCards_activity);
                }
                //增加今日活动

                //今日福利
                if(welfares!=null&&welfares.size()>0){
                    SignDetailActivity.this.welfares = welfares;

                    adapter.addItem(new SectionHeader("做任务 领福利", "金豆可用于提现"), null);
                    // Records the adapter index just after the section header, where the first
                    // welfare row goes. loadWelfares later removes and inserts rows starting at
                    // this index. It stays -1 until a welfare list has been shown.
                    choiceWelfareStartPositon = adapter.getItemCount();

                    for (int i = 0; i < welfares.size(); i++) {
                        WelfareItem item = welfares.get(i);
                        if (null == item || isWelfareHidden(item)) continue;
                        adapter.addItem(item, null);
                        if (i < welfares.size() - 1)
                            adapter.addItem(new Divider(), null);
                    }
                    // The placeholder marks where loadWelfares stops removing rows.
                    adapter.addItem(new PlaceholderModel(), null);
                }
                //今日福利

                //更多精彩
                if(flowCards_recommend!=null&&flowCards_recommend.size()>0){
                    // On the first page the recommended cards follow their header with no
                    // dividers; later pages add a divider after each card.
                    adapter.addItem(new SectionHeader("更多精彩"), null);
                    for(Card c:flowCards_recommend){
                        adapter.addItem(c, null);
                    }
                }
                //更多精彩
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onMorePageLoaded(List<Card> flowCards_recommend) {
                // An empty later page returns without moving currentPage, so the next load-more
                // requests the same page.
                if (flowCards_recommend==null||flowCards_recommend.size()==0){
                    return;
                }

                currentPage=getPage();

                for(Card c:flowCards_recommend){
                    adapter.addItem(c,null);
                    adapter.addItem(new Divider(), null);
                }

                // Each card added two rows. Example: 4 cards give 8 rows, and if the count is now
                // 20 the inserted range starts at 12.
                int insertedCount=flowCards_recommend.size()*2;
                adapter.notifyItemRangeInserted(adapter.getItemCount()-insertedCount,insertedCount);
            }

        }.execute();
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only when the list is at its starting offset.
        return scrollY==0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // Returns without reloading while a load runs. Otherwise it clears the end state and tip
        // and reloads page 1 without the dialog.
        if(isLoading) return;
        this.dataEnd=false;
        if(this.recyclerView.getFooterViewCount()>0&&this.textView_nomore!=null){
            this.recyclerView.removeFooterView(this.textView_nomore);
        }
        loadData(false,1);
    }

    @Override
    public boolean onLoadMore() {
        // Returns false when no load was started, so the view is told nothing is loading.
        if(dataEnd||isLoading) return false;
        loadData(false,currentPage+1);
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        if(adapter!=null){
            // The click position is used directly as the main adapter index.
            AdapterItem adapterItem=  adapter.getItem(position);
            Object object=adapterItem.getData();
            if(object instanceof  Card) {//信息流
                openFlowCard((Card) object, "信息流_item");
            }else if(object instanceof WelfareItem){//福利
                WelfareItem wi = (WelfareItem) object;
                // The action runs first; the click record and event are written after it.
                eventPrepaid(wi);

                String userParam= "任务_item";
                StatRecord sr=this.buildTrackEvent(ActionType.click,userParam,this.getPageKey(),wi);
                StatUploader.addToDB(sr);

                DroidUtil.reportEventWithKeyValue(qd_gqb_click_event,"任务点击数");
            }
        }

    }

    /**
     * 任务事件处理
     *
     * @param mWelfare  任务
     */
    private void eventPrepaid(WelfareItem mWelfare) {

        if (null == mWelfare) return;

        // Only codes 0 to 5 and 8 have actions; any other code does nothing.
        switch (mWelfare.getWelfare()) {
            case 0: //邀请收徒
                inviteFriends();
                break;

            case 1: // 金豆明细
                goToGoldBeans();
                break;

            case 2: // 绑定手机
                checkBindMobile();
                break;

            case 3: // 关注微信公众号
                followWechat();
                break;

            case 4: // 时长兑换代金券
                exchangeReadTime();
                break;

            case 5: // 分享
                UserInfo2 u = AppPreferences.getUserInfo();
                // Temporary or missing users see a toast, but the share flow still goes on.
                if(u==null||u.isTempUser()){
                    ToastUtil.show(SignDetailActivity.this,"登录后分享才能获得金豆！");
                }

                // When the page was opened from the gold-beans or vouchers page, an AppEvent is
                // sent to the MainActivity location first.
                if(StringUtil.isNotEmpty(this.from)&& (this.from.equalsIgnoreCase(MyGoldBeansActivity.class.getName())||(this.from.equalsIgnoreCase(MyVouchersActivity.class.getName())))){
                    AppEvent sysMessage=new AppEvent(this.findLocation(MainActivity.class),SettingService.WHAT_AL);
                    this.sendEvent(sysMessage);
                }

                // Opens main tab 1 after a 500ms delay posted on the list.
                this.recyclerView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(MainActivity.createIntentForTab(SignDetailActivity.this,1));
                    }
                },500l);

                break;

            case  8:// 激励视频
                // The login check must succeed before the reward video flow runs, with type 6.
                new CheckLoginHighTask(SignDetailActivity.this) {
                    @Override
                    protected void onSuccess(Object t) throws Exception {
                        super.onSuccess((Void) t);
                        watchRewardVideo(ad, 6);
                    }
                }.execute();

                break;
        }

    }

    /**
     * 观看激励视频
     *
     * @param ad  广告对象
     */
    private void watchRewardVideo(AdvProxyByRewardVideo ad, int type) {

        // VIP users (vipFreeTime > 0) get the code 8 row removed and no video. Other users get the
        // video if the daily count allows it.
        VipMembership vipMembership = AppPreferences.getVipInfo();

        if (null != vipMembership && vipMembership.getVipFreeTime() > 0) {
            //VIP用户：移除激励视频任务
            if (DebugMode.isDebugModel())
                ToastUtil.show(getApplicationContext(),"检查到用户信息不匹配！");

            if (null != adapter) {
                List<AdapterItem> adapterItemList = adapter.getItems();
                // The loop stops at the first code 8 row, so at most one row is removed.
                for (AdapterItem adapterItem : adapterItemList) {
                    Object object = adapterItem.getData();
                    if (!(object instanceof WelfareItem)) continue;
                    WelfareItem item = (WelfareItem) object;
                    if (item.getWelfare() == 8) {
                        adapter.removeItem(adapterItem);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        } else {
            // The user id, when present, goes into the ad's extra bundle and is also stored in
            // preferences.
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            Bundle extra = new Bundle();
            if (null != userInfo2) {
                String userID = userInfo2.getUserID();
                extra.putString("userID", userID);
                AppPreferences.setReadTimeCurrentUserId(userID);
            }

            // For type 6 a count of 0 or less blocks the video. Example: a count of 0 shows the
            // toast and returns before show is called.
            int advertNumber = AppPreferences.getWelfareRewardAdNumber();
            if (null != ad) {
                if (type == 6 && advertNumber <= 0) {
                    ToastUtil.show(getApplicationContext(), "今日次数已用完，请明天再来");
                    return;
                }

                showVideo = true;

                ad.setExtra(extra);
                // The extra bundle is attached before the ad is shown.
                ad.show(null, null);
            } else {
                if (type == 6 && advertNumber <= 0) {
                    ToastUtil.show(getApplicationContext(), "今日次数已用完，请明天再来");
                }
                Logger.e(TAG_WATCH_REWARD_VIDEO, "handWatchAD(),adRunnable is null");
            }
        }
    }

    /**
     * 邀请朋友
     */
    private void inviteFriends() {
        // Needs a successful login check. needRefresh is set so the welfare list is re-fetched on
        // return. The invitation URL comes from the config, or the built-in default when the
        // config is null.
        new CheckLoginHighTask(SignDetailActivity.this) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                super.onSuccess((Void) t);
                needRefresh = true;
                UrlInfo urlInfo = ConfigManager.getUrlInfo();
                String url = "https://h.reader.example/invite?hostsdk=fullscreen";
                if (null != urlInfo)
                    url = urlInfo.getInvitation();

                startActivity(WebViewActivity.createIntent(SignDetailActivity.this, "邀请收徒", url, false));
            }
        }.execute();
    }

    /**
     * 跳转金豆明细页面
     */
    private void goToGoldBeans() {
        // Needs a successful login check, and sets needRefresh before opening the gold-beans page.
        new CheckLoginHighTask(this) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                super.onSuccess((Void) t);
                needRefresh = true;
                startActivity(MyGoldBeansActivity.newIntent(SignDetailActivity.this, "福利中心"));
            }
        }.execute();
    }

    /**
     * 绑定手机
     */
    private void checkBindMobile() {
        UserInfo2 userInfo2 = AppPreferences.getUserInfo();

        // Does nothing when no user is stored.
        if (null == userInfo2) return;

        bindMobileIfNeeded(userInfo2);
    }

    /**
     * 绑定手机
     * @param userInfo2 UserInfo
     */
    private void bindMobileIfNeeded(final UserInfo2 userInfo2) {
        // The click is always reported. Binding goes on only when the stored user has no phone
        // number.
        DroidUtil.reportEventWithKeyValue("Task_Center_Click", "绑定手机");
        if (StringUtil.isEmpty(userInfo2.getTel())) {
            requestBindMobile(userInfo2);
        }
    }

    /**
     * 检测登录
     * @param userInfo2 UserInfo
     */
    private void requestBindMobile(final UserInfo2 userInfo2) {
        // After the login check, the phone number of the captured userInfo2 is checked again
        // before the bind page opens.
        new CheckLoginTask(SignDetailActivity.this, false) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                onLoginChecked((String) o);
            }

            protected void onLoginChecked(String userID) throws Exception {
                super.onSuccess(userID);

                if (null != userInfo2) {
                    if (StringUtil.isEmpty(userInfo2.getTel())) {
                        startActivity(BindMobileActivity.createIntent(SignDetailActivity.this));
                        needRefresh = true;
                    }
                }
            }
        }.execute();
    }

    /**
     * 关注微信公众号
     */
    private void followWechat() {
        // No login check here. needRefresh is set, and the URL falls back to the built-in default
        // when the config is null.
        needRefresh = true;
        DroidUtil.reportEventWithKeyValue("Task_Center_Click", "关注微信");
        String url_gra = ConfigManager.getUrlInfo() != null ?
                ConfigManager.getUrlInfo().getFollowWX() : "http://act.reader.example/concernWechatNew?hostsdk=unshareable";
        startActivity(BarHasSharedWebActivity.createIntent(SignDetailActivity.this, "关注流程" ,url_gra, false));
    }

    private static final String TIME_EXCHANGE_EVENT_ID = "Task_Center_Click";
    /**
     * 阅读时长兑换代金券
     */
    private void exchangeReadTime() {
        // Needs a successful login check. It sets needRefresh, opens the exchange page and then
        // reports the click.
        new CheckLoginHighTask(this) {
            @Override
            protected void onSuccess(Object t) throws Exception {
                super.onSuccess((Void) t);
                SignDetailActivity.this.needRefresh = true;
                SignDetailActivity.this.startActivity(ReadTimeExChangeActivity.createIntent(SignDetailActivity.this));
                DroidUtil.reportEventWithKeyValue(TIME_EXCHANGE_EVENT_ID, "时长兑换代金券");
            }
        }.execute();
    }


    /**
     * 业务埋点
     * @return
     */
    @Override
    public Map<String, Object> getBehaviorExtras() {
        // This returns null as written, so buildFromParams adds no KEY_FROM_URL_PARAMS entry.
        return null;
    }

    /**
     * Uses the same routing as the top entrances: title map, from-params, dispatch, then a click
     * event and record.
     */
    private void openFlowCard(Card card,String userParam){
        JumpTarget land=card.getLand();
        land.setSf(TimedCode.createTitleMap("009",card.getTitle()));
        Map<String,String> params=buildFromParams();
        land.setTempIntentData(params);
        LandRouter.dispatchLand(this,land);
        DroidUtil.reportEventWithKeyValue("Sign_Flow_Card_Click",card.getTitle());
        StatRecord eventTrack=buildTrackEvent(ActionType.click,userParam,this.getPageKey(),card);
        StatUploader.addToDB(eventTrack);
    }

    /**
     * 构建埋点
     * @param actionType 行为类型
     * @param trackEvent 目标
     * @param prePage 上级页面
     * @param actionParams 行为参数
     * @return 埋点记录
     */
    public StatRecord buildTrackEvent(ActionType actionType, String trackEvent, String prePage, Object actionParams){
        // The page is always qian_dao. A String parameter is stored as is, any other object is
        // serialized with Gson, and null leaves the action parameters unset.
        StatRecord eventTrack = StatRecord.getNewInstance();
        eventTrack.setPage(PageName.qian_dao.name());
        eventTrack.setParentPage(prePage);
        if (null != actionParams)
            if (actionParams instanceof String)
                eventTrack.setActionParams((String) actionParams);
            else
                eventTrack.setActionParams(JsonUtil.getGson().toJson(actionParams));

        eventTrack.setAction(actionType.name());
        eventTrack.setTarget(trackEvent);
        return eventTrack;
    }

    /**
     * Holds the footer view and a loading flag that WrapRecyclerView reads and sets.
     */
    static class LoadMoreFooterView implements WrapRecyclerView.LoadMoreView{
        private final View view;
        private boolean isLoading;

        LoadMoreFooterView(View view) {
            this.view = view;
        }

        @Override
        public boolean isLoading() {
            return isLoading;
        }

        @Override
        public void setLoading(boolean loading) {
            this.isLoading = loading;
        }

        @Override
        public View getView() {
            return this.view;
        }
    }
}
