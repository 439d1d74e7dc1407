/*
 * Shows the user's gold-bean balance, an invite banner and a paged list of bean records inside a
 * pull-to-refresh RecyclerView. onCreate wires the refresh layout, list, adapter, header and
 * footer, then starts three independent async loads: balance, invite banner and the first page of
 * records. More pages come through onLoadMore, and reload resets the paging state and bumps
 * loadGeneration so that callbacks from an older list are dropped. needRefresh is set before
 * leaving for pages that may change the balance, and onResume reloads while it is true. Sharing
 * runs a login check, fetches the share text and then opens the share dialog, with stats events
 * recorded along the way.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ConfigManager;

import app.bookmodel.LandInfo;

import app.data.UrlInfo;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.GoldBeansBalanceAdapter;
import com.pelverix.ah3.ListDividerDecoration;
import com.pelverix.ah3.WrapRecyclerView;
import com.pelverix.base.SupperActivity;
import com.pelverix.common.ShareListener;
import com.pelverix.model.BeanAccount;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.LandBanner;
import com.pelverix.model.ShareInfo;
import com.pelverix.model.SignedAmountRecord;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.GetInviteInfoTask;
import com.pelverix.task.GetUserGoldBeanTask;
import com.pelverix.task.PagedInfoTask;
import com.pelverix.task.ShareInfoTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.pelverix.util.ValueUtil;
import com.pelverix.widget.PtrRefreshHeader;
import com.pelverix.widget.RoundImageView;
import com.pelverix.widget.VerticalImageSpan;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

/**
 * 我的金豆Activity
 */
public class MyGoldBeansActivity extends SupperActivity implements  View.OnClickListener, WrapRecyclerView.LoadMoreListener, PtrHandler {

    /**
     * Error views from a failed balance load are shown in this group.
     */
    @InjectView(R.id.act_my_gold_beans_container)
    ViewGroup container;

    /**
     * onCreate casts its header view to PtrRefreshHeader and its content view to WrapRecyclerView,
     * so the layout must supply those types.
     */
    @InjectView(R.id.act_my_gold_beans_ptr)
    PtrFrameLayout ptrLayout;

    /**
     * Set in initBalanceHeader from the inflated list header rather than injected, so it is null
     * until that method runs.
     */
    TextView shareBalanceView;

    WrapRecyclerView recyclerView;

    @InjectView(R.id.act_my_gold_beans_earn_gb)
    Button earnButton;

    /**
     * Its tag holds the Integer last shown, which getCurrentCount reads back for stats.
     */
    TextView currentCountView;

    /**
     * Its tag holds the Integer grand total, which getGrandTotal reads back for the share stats.
     */
    TextView grandTotalView;

    /**
     * Once a banner has loaded, its tag holds the JumpTarget. reload checks for a null tag to
     * decide whether to fetch the invite info again.
     */
    RoundImageView bannerView;

    GoldBeansBalanceAdapter balanceAdapter;

    /**
     * A single TextView reused for the end-of-list messages. It is created lazily in
     * showFooterText.
     */
    private TextView footerView;

    /**
     * Sum of every dy since creation, reset when the list is reloaded. Pull-to-refresh is allowed
     * only while it is 0, meaning the list is back at its top.
     */
    private int scrollY = 0;
    /**
     * True while a records page request is in flight. loadRecords, onLoadMore and onRefreshBegin
     * all check it.
     */
    private boolean loading = false;
    /**
     * reload increments this. Each records request captures the value, and its callbacks act only
     * if it still matches.
     */
    private int loadGeneration = 0;
    /**
     * Set by onEmpty and onComplete to stop onLoadMore, and cleared by reload.
     */
    private boolean noMoreData = false;
    /**
     * The next page number to request. It starts at 1 and grows by one for each page of items
     * received in the current generation.
     */
    private int pageIndex = 1;
    private ShareHelper shareHelper = null;
    /**
     * When true, onResume calls reload. It is set before opening pages that may change the
     * balance.
     */
    private boolean needRefresh = false;

    /**
     * The page_from extra is checked in onCreate and onNewIntent, and the value "福利中心" starts the
     * share flow at once.
     */
    public static Intent newIntent(Context context, String pageFrom) {
        Intent intent =new Intent(context, MyGoldBeansActivity.class);
        intent.putExtra("page_from",pageFrom);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Records a page view together with the navigation history.
        StatUploader.addToDB(createEventLog(ActionType.view,PageName.page_self.name(),null).addPageHistoryMap(getBehaviorPath()));
        shareHelper=new ShareHelper(this);
        shareHelper.setTaskType(1);
        shareHelper.setShareListener(new ShareListener() {
            @Override
            public void onSuccess(SHARE_MEDIA platform, ShareHelper helper) {
                Map<String,Object> params=new HashMap<String, Object>();
                params.put("GBTotal",getGrandTotal());
                params.put("sharePlatform",platform.toString());

                StatUploader.addToDB(createEventLog(ActionType.click,"晒金豆完成",params));
            }
            @Override
            public void onFailed(ShareHelper helper) {
            }
        });
        String pageFrom=getIntent().getStringExtra("page_from");
        // When opened from 福利中心, the share flow starts right away after a login check.
        if(ValueUtil.isStringNotEmpty(pageFrom)&&pageFrom.equals("福利中心")) {
            shareAfterLoginCheck();
        }
        earnButton.setOnClickListener(this);
        // The header is also registered as a UI handler so it receives the refresh state changes
        // it draws.
        PtrRefreshHeader header= (PtrRefreshHeader) ptrLayout.getHeaderView();
        ptrLayout.setPtrHandler(this);
        ptrLayout.addPtrUIHandler(header);
        // Must be assigned before initBalanceHeader and addLoadMoreFooter, which both use
        // recyclerView.
        recyclerView= (WrapRecyclerView) ptrLayout.getContentView();
        // The divider uses col_f6f6f6 with a 1dp size and two 10dp dimensions, and
        // setDrawLastDivider(false) skips the line after the final item.
        ListDividerDecoration dividerDecoration=new ListDividerDecoration(ContextCompat.getColor(this,R.color.col_f6f6f6), DensityUtil.dip2px(this,1),DensityUtil.dip2px(this,10),DensityUtil.dip2px(this,10));
        dividerDecoration.setDrawLastDivider(false);
        recyclerView.addItemDecoration(dividerDecoration);
        recyclerView.setOnLoadMoreListener(this);
        // scrollY is a running sum of dy. For example, scrolling down 300 and back up 300 returns
        // it to 0, which allows pull-to-refresh again.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollY+=dy;
            }
        });
        balanceAdapter=new GoldBeansBalanceAdapter(this);
        recyclerView.setAdapter(balanceAdapter);
        // The load-more footer and the balance header must exist before the loads start, because
        // the load callbacks write into their views.
        addLoadMoreFooter();
        initBalanceHeader();
        loadGoldBeanInfo();
        loadInviteInfo();
        // pageIndex is still 1 here, so the first page is requested.
        loadRecords(pageIndex);

    }

    @Override
    protected void onResume() {
        super.onResume();
        if(needRefresh){
            reload();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Covers a new intent delivered to an existing instance, so the 福利中心 entry point still
        // triggers the share flow.
        super.onNewIntent(intent);
        String pageFrom=intent.getStringExtra("page_from");
        if(ValueUtil.isStringNotEmpty(pageFrom)&&pageFrom.equals("福利中心")) {
            shareAfterLoginCheck();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the result to UMShareAPI so the share SDK can finish its callback after the
        // target app returns.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);

    }

    /**
     * When login succeeds, this marks the page for reload on the next resume and then fetches the
     * share info. It does nothing further if the check does not succeed.
     */
    private void shareAfterLoginCheck(){
        new CheckLoginHighTask(this){
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                needRefresh=true;
                loadShareInfo();
            }
        }.execute();
    }
    @Override
    protected ActionBarConfig onActionBarCreate() {
        ActionBarConfig actionBarConfig = new ActionBarConfig("我的金豆");
        // The help icon is the only right-side item, and its click is handled in onActionBarClick.
        ActionBarConfig.ActionBarItem actionBarItem = new ActionBarConfig.ActionBarItem(createMenuIcon(this, R.drawable.icon_help_black));
        actionBarItem.setClickable(true);
        List<ActionBarConfig.ActionBarItem> rightActionBarItems = new ArrayList<ActionBarConfig.ActionBarItem>();
        rightActionBarItems.add(actionBarItem);
        actionBarConfig.setItems(rightActionBarItems);
        return actionBarConfig;
    }

    @Override
    public void onActionBarClick(View view) {
        super.onActionBarClick(view);
        UrlInfo urlInfo = ConfigManager.getUrlInfo();
        // Falls back to a fixed about URL when ConfigManager has no UrlInfo.
        startActivity(WebViewActivity.createIntent(this,"关于金豆",urlInfo==null ? "https://h.bookapp.example/about?hostsdk=fullscreen" : urlInfo.getAbout(),false));
        StatUploader.addToDB(createEventLog(ActionType.click,"关于金豆_button",null));
    }

    @Override
    protected void onRetryClick() {
        super.onRetryClick();
        loadGoldBeanInfo();
        loadInviteInfo();
    }

    @Override
    public void onClick(View view) {
        // The earn button is injected, while the withdraw and share views live in the list header
        // and are wired in initBalanceHeader.
        if (view.getId() == R.id.act_my_gold_beans_earn_gb) {
            // Set before leaving so that the balance and list reload when the user comes back.
            needRefresh = true;
            startActivity(SignDetailActivity.createIntentFrom(this,MyGoldBeansActivity.class.getName()));
            StatUploader.addToDB(createEventLog(ActionType.click,"赚取金豆_button",null));
        } else if (view.getId() == R.id.act_my_gold_beans_withdraw) {//兑换现金
            needRefresh = true;
            openExchangePage();

            Map<String,Object> params=new HashMap<String, Object>();
            // Logs the balance currently shown, taken from the header tag.
            params.put("GBBalance",getCurrentCount());
            StatUploader.addToDB(createEventLog(ActionType.click,"兑换提现_button",params));
        } else if (view.getId() == R.id.act_my_gold_beans_share_balance) {//晒金豆
            shareAfterLoginCheck();
            StatUploader.addToDB(createEventLog(ActionType.click,"晒金豆_button",null));
        }
    }

    private void openExchangePage() {
        new CheckLoginHighTask(this){
            @Override
            protected void onSuccess(Void aVoid) throws Exception {
                super.onSuccess(aVoid);
                UrlInfo urlInfo = ConfigManager.getUrlInfo();
                // Uses a fixed exchange URL when no UrlInfo is configured.
                String url = urlInfo == null ? "https://h.bookapp.example/exchange?hostsdk=fullscreen" : urlInfo.getExchange();
                startActivity(WebViewActivity.createIntent(MyGoldBeansActivity.this, "兑换提现", url, false));
            }
        }.execute();
    }

    private void setContentVisible(boolean visible) {
        // While a pull-refresh is in progress, visibility is left alone so the list stays on
        // screen under the refresh header.
        if (ptrLayout.isRefreshing()) return;
        ptrLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        earnButton.setVisibility(!visible ? View.INVISIBLE : View.VISIBLE);
    }

    private void initBalanceHeader() {
        if (inflater == null) initInflater();
        // The view is inflated against recyclerView without attaching it, so its layout params are
        // resolved before it is added as the header at index 0.
        View view = inflater.inflate(R.layout.header_act_my_gold_beans_balance, recyclerView, false);
        view.findViewById(R.id.act_my_gold_beans_withdraw).setOnClickListener(this);
        shareBalanceView = (TextView) view.findViewById(R.id.act_my_gold_beans_share_balance);
        currentCountView = (TextView) view.findViewById(R.id.act_my_gold_beans_current_count);
        grandTotalView = (TextView) view.findViewById(R.id.act_my_gold_beans_grand_total);
        bannerView = (RoundImageView) view.findViewById(R.id.act_my_gold_beans_banner);
        shareBalanceView.setOnClickListener(this);
        bannerView.setBorderRadius(DensityUtil.dip2px(this, 6));
        bannerView.setImageResource(R.drawable.ic_advert_default);
        bannerView.setScaleType(ImageView.ScaleType.CENTER);
        recyclerView.addHeaderView(0, view);
        // Starting at 0 and 0 hides the share button and stores Integer tags before any data
        // arrives.
        showBalance(0, 0);
    }

    private void showBalance(Integer current, Integer grandTotal) {
        // The share button is shown only once the grand total is positive.
        shareBalanceView.setVisibility(grandTotal > 0 ? View.VISIBLE : View.GONE);
        currentCountView.setText(buildCurrentCountText(String.valueOf(current)));
        currentCountView.setTag(current);
        grandTotalView.setText(buildGrandTotalText(String.valueOf(grandTotal)));
        grandTotalView.setTag(grandTotal);
    }

    private Integer getCurrentCount() {
        try {
            // Returns whatever Integer the tag holds. The catch returns 0 if the tag is some other
            // type.
            return (Integer) currentCountView.getTag();
        } catch (Exception e) {
            return 0;
        }
    }

    private Integer getGrandTotal() {
        try {
            return (Integer) grandTotalView.getTag();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Builds the intent data handed to the banner's landing page: this class name as the source,
     * the page history JSON, and the behavior extras as JSON only when there are any.
     */
    private Map<String, String> buildPageParams() {
        Map<String, String> pageParams = new HashMap<String, String>();
        String pageFrom = MyGoldBeansActivity.class.getName();
        pageParams.put("_s_from_m_address_e_", pageFrom);
        pageParams.put("KEY_FROM_PAGE_HISTORY", SupperActivity.buildPageHistoryJson(getIntent(), null));
        Map<String, Object> urlParams = getBehaviorExtras();
        if (urlParams != null && urlParams.size() > 0) {
            pageParams.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(urlParams));
        }
        return pageParams;
    }

    private void loadInviteBanner(String img, final JumpTarget jumpTarget) {
        // Shows ic_book_default_hor while the image loads or if it fails.
        ImageLoaderUtil.displayPubImageRes(img, bannerView, R.drawable.ic_book_default_hor);
        // Setting the tag marks the banner as loaded, so reload will not fetch it again.
        bannerView.setTag(jumpTarget);
        // The page params are attached before any click, so LandRouter receives them with the
        // target.
        jumpTarget.setTempIntentData(buildPageParams());
        bannerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LandRouter.dispatchLand(MyGoldBeansActivity.this, jumpTarget);
                StatUploader.addToDB(createEventLog(ActionType.click,"邀请收徒_button",null));
            }
        });
    }

    private void reload() {
        // The balance reloads on every call, and the invite info reloads only if no banner has
        // loaded yet.
        loadGoldBeanInfo();
        if (bannerView.getTag() == null) loadInviteInfo();
        noMoreData = false;
        pageIndex = 1;
        // Bumping the generation orphans any request still in flight. For example, if page 3 is
        // loading under generation 0, this makes it 1, and that request's callbacks see 0 != 1 and
        // do nothing.
        loadGeneration++;
        // Cleared here because the orphaned request's onFinally will no longer reset it, which
        // would otherwise block the new page 1 request.
        loading = false;
        balanceAdapter.clearItems();
        balanceAdapter.notifyDataSetChanged();
        // The list is emptied and back at its top, so the scroll sum starts again from 0.
        scrollY = 0;
        loadRecords(pageIndex);
    }

    private void loadGoldBeanInfo() {
        new GetUserGoldBeanTask(this) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                // Hides the list and the earn button while loading, unless a pull-refresh is
                // showing.
                setContentVisible(false);
                showProgressDialog("正在加载...");
            }
            @Override
            protected void onSuccess(Object result) throws Exception {
                BeanAccount account = (BeanAccount) result;
                super.onSuccess(account);
                removeErrorView();
                setContentVisible(true);
                // A null account keeps the numbers already shown.
                if (account != null) showBalance(account.getBean(), account.getTotalBean());
            }
            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // On failure the error view goes into the container. onRetryClick then reloads
                // balance and banner.
                showErrorView(container,e);
            }
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Ends any pull-refresh animation whether the load succeeded or failed.
                ptrLayout.refreshComplete();
                closeProgressDialog();
            }
        }.execute();
    }

    private void loadInviteInfo() {
        new GetInviteInfoTask(this) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                LandBanner banner = (LandBanner) result;
                super.onSuccess(banner);
                if (banner != null) {
                    // Copies four landing fields into a new JumpTarget. If land is null, an empty
                    // JumpTarget is still attached to the banner.
                    JumpTarget jumpTarget = new JumpTarget();
                    LandInfo land = banner.land;
                    if (land != null) {
                        jumpTarget.setLandType(land.getLandType());
                        jumpTarget.setParam1(land.getParam1());
                        jumpTarget.setParamCount(land.getParamCount());
                        jumpTarget.setLandType_help(land.getLandType_help());
                    }
                    loadInviteBanner(banner.img, jumpTarget);
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // On failure the default image is restored and the tag stays unset, so the next
                // reload tries again.
                bannerView.setImageResource(R.drawable.ic_advert_default);
            }
        }.execute();
    }


    private void loadShareInfo() {
        // Passes 1 as the task's second argument, the same value given to shareHelper.setTaskType.
        new ShareInfoTask(this,1){
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("加载中...");
            }

            @Override
            protected void onSuccess(ShareInfo info) throws Exception {
                super.onSuccess(info);
                if(info!=null){
                    if(ValueUtil.isStringNotEmpty(info.intro)){
                        // The intro becomes the share description, with its first spaced number
                        // highlighted.
                        shareHelper.setShareDescription(highlightNumber(info.intro));
                    }
                    //重新赋值shareInfo
                    shareHelper.setShareInfo(StringUtil.replaceTrim_R_N(info.title), StringUtil.replaceTrim_R_N(info.description), StringUtil.replaceTrim_R_N(info.url),
                            StringUtil.replaceTrim_R_N(info.icon));
                    // The dialog opens only when share info arrived, and it uses the text just
                    // set.
                    shareHelper.showShareDialog();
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
     * Builds "当前\n" + number + "[icon]". For text "25", desc is 11 characters long: the label
     * [0,3) is 17dp, the number [3,5) is 40dp, and "[icon]" [5,11) is replaced by a 20dp bean
     * drawable.
     */
    private SpannableString buildCurrentCountText(String text) {
        String head = "当前\n";
        String foot = "[icon]";
        int height = DensityUtil.dip2px(this, 4);
        String desc = head + text + foot;
        SpannableString ss = new SpannableString(desc);
        AbsoluteSizeSpan subText = new AbsoluteSizeSpan(DensityUtil.dip2px(this, 17));
        ss.setSpan(subText, 0, head.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        AbsoluteSizeSpan numText = new AbsoluteSizeSpan(DensityUtil.dip2px(this, 40));
        ss.setSpan(numText, head.length(), desc.length() - foot.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_gold_bean);
        d.setBounds(0, 0, DensityUtil.dip2px(this, 20), DensityUtil.dip2px(this, 20));
        VerticalImageSpan span = new VerticalImageSpan(d, -100, height, 0);
        ss.setSpan(span, desc.length() - foot.length(), desc.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    /**
     * Same layout as buildCurrentCountText with smaller sizes: a 12dp label, a 14dp number and a
     * 10dp icon.
     */
    private SpannableString buildGrandTotalText(String text) {
        String head = "累计获得\n";
        String foot = "[icon]";
        int height = DensityUtil.dip2px(this, 4);
        String desc = head + text + foot;
        SpannableString ss = new SpannableString(desc);
        AbsoluteSizeSpan subText = new AbsoluteSizeSpan(DensityUtil.dip2px(this, 12));
        ss.setSpan(subText, 0, head.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

        AbsoluteSizeSpan numText = new AbsoluteSizeSpan(DensityUtil.dip2px(this, 14));
        ss.setSpan(numText, head.length(), desc.length() - foot.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        Drawable d = ContextCompat.getDrawable(this, R.drawable.icon_gold_bean);
        d.setBounds(0, 0, DensityUtil.dip2px(this, 10), DensityUtil.dip2px(this, 10));
        VerticalImageSpan span = new VerticalImageSpan(d, 1, height, 0);
        ss.setSpan(span, desc.length() - foot.length(), desc.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return ss;
    }

    //调用返回富文本 返回数字金豆高亮
    private CharSequence highlightNumber(String text){
        // Only the first match is colored, and the span includes the surrounding whitespace. For
        // "获得 120 金豆" it covers " 120 ". For "获得120金豆" nothing matches and the text is returned
        // uncolored.
        SpannableString ss = new SpannableString(text);
        Pattern p = Pattern.compile("\\s\\d+\\s");
        Matcher m = p.matcher(text);
        if (m.find()) {
            int start = m.start();
            int end = m.end();
            //设置ForegroundColorSpan
            ss.setSpan(new ForegroundColorSpan(Color.parseColor("#ff5a37")), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        return ss;
    }

    private void loadRecords(final int page) {
        // Only one page request per list generation is in flight at a time. The flag is cleared in
        // onFinally.
        if (loading) return;
        loading = true;
        // Captured so every callback below can tell whether reload has started a newer list since
        // this request began.
        final int generation = loadGeneration;
        new PagedInfoTask(this, page) {
            @Override
            protected void onItems(List<SignedAmountRecord> records) {
                super.onItems(records);
                // Items from an outdated request are dropped. Otherwise each record is appended
                // and the page counter advances, so after page 1 the next request is for page 2.
                if (generation != loadGeneration) return;
                for (SignedAmountRecord record : records) {
                    balanceAdapter.addItem(record, null);
                }
                balanceAdapter.notifyDataSetChanged();
                pageIndex += 1;
            }

            @Override
            protected void onEmpty() {
                super.onEmpty();
                // An empty page ends paging and shows the empty message in the footer.
                if (generation != loadGeneration) return;
                noMoreData = true;
                showFooterText("暂无记录  (仅保留近7天记录)");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                if (generation != loadGeneration) return;
                // Shows the same message as onEmpty but leaves noMoreData unset, so a later
                // load-more can try this page again.
                showFooterText("暂无记录  (仅保留近7天记录)");
            }

            @Override
            protected void onComplete() {
                super.onComplete();
                if (generation != loadGeneration) return;
                // Marks the end of paging, tells the list its load-more has finished, and shows
                // the no-more footer.
                noMoreData = true;
                MyGoldBeansActivity.this.recyclerView.refreshLoadMoreComplete();
                showFooterText("没有更多了  (仅保留近7天记录)");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The flag is cleared only for the current generation, since after a reload it
                // belongs to the newer request.
                if (generation == loadGeneration) loading = false;
                // Ends a pull-refresh that was left running while this page loaded.
                if (ptrLayout.isRefreshing()) ptrLayout.refreshComplete();
            }
        }.execute();
    }

    private void showFooterText(String text) {
        // Empty text falls back to the no-more message.
        if (TextUtils.isEmpty(text)) text = "没有更多了 (仅保留近7天记录)";
        // Detaches the old footer before adding it again, so repeated calls replace the message
        // instead of stacking footers.
        if (footerView != null && recyclerView.getFooterViewCount() > 0) recyclerView.removeFooterView(footerView);
        if (footerView == null) {
            footerView = new TextView(this);
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(this, 48));
            footerView.setLayoutParams(lp);
            footerView.setGravity(Gravity.CENTER);
            footerView.setTextColor(0xFFA2A2A2);
        }
        footerView.setText(text);
        recyclerView.addFooterView(footerView);
    }

    private void addLoadMoreFooter() {
        initInflater();
        // This local footerView is the load-more spinner view and is separate from the text footer
        // field.
        View footerView = inflater.inflate(R.layout.refresh_footer_2, recyclerView, false);
        ViewGroup.LayoutParams params = footerView.getLayoutParams();
        int defHeight = DensityUtil.dip2px(this, 45.0f);
        // Forces full width and a 45dp height, whether or not the inflated view came with layout
        // params.
        if (params == null) {
            footerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, defHeight));
        } else {
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = DensityUtil.dip2px(this, 45.0f);
        }
        // Wraps the view with SignDetailActivity.LoadMoreFooterView for the list's load-more
        // display.
        recyclerView.setOnLoadMoreView(new SignDetailActivity.LoadMoreFooterView(footerView));
    }

    @Override
    public boolean onLoadMore() {
        // Returns false without requesting when a page is in flight or paging has ended. True
        // means a request for pageIndex was started.
        if (loading || noMoreData) return false;
        loadRecords(pageIndex);
        return true;
    }

    @Override
    public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
        // Pull-to-refresh is allowed only while the summed scroll offset is 0.
        return scrollY == 0;
    }

    @Override
    public void onRefreshBegin(PtrFrameLayout frame) {
        // While a page is loading, no reload starts, and that request's onFinally ends the
        // refresh.
        if (loading) return;
        // The text footer is removed so that the reloaded list starts without a stale end message.
        if (recyclerView.getFooterViewCount() > 0 && footerView != null) recyclerView.removeFooterView(footerView);
        reload();
    }

    @Override
    protected int getContentView() {
        return R.layout.act_my_gold_beans;
    }

    /**
     * Every event gets the fixed wo_de_jin_dou page and this activity's page key as parent. Extras
     * are serialized to JSON only when non-null.
     */
    private StatRecord createEventLog(ActionType actionType, String target, Object extras) {
        StatRecord statRecord = StatRecord.getNewInstance();
        statRecord.setAction(actionType.name());
        statRecord.setTarget(target);
        statRecord.setParentPage(getPageKey());
        if (extras!=null) {
            statRecord.setActionParams(JsonUtil.getGson().toJson(extras));
        }
        statRecord.setPage(PageName.wo_de_jin_dou.name());
        return statRecord;
    }
}
