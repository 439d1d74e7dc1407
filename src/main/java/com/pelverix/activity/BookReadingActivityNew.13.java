package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import permission.PermissionCallback;
import app.permission.PermissionManager;
import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import app.reader.Showable;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.PageName;
import ads.AdvConfigs;
import loader.LoadState;
import theme.ThemeManager;
import commonutil.DensityUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adt.AdvProxyByReadingBanner;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.PromoItem;
import com.pelverix.model.WatchResetState;
import com.pelverix.task.AdvFlagTask;
import com.pelverix.task.BackgroundInitTask;
import com.pelverix.task.LoadAdvertSelfTask;
import com.pelverix.util.AppPreferences;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();


    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;
    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View bottomMenuTopLeftLayout;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;
    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;
    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;
    @InjectView(R.id.act_book_reading_gdt_banner_default_layout)
    View bannerDefaultLayout;
    @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
    ViewGroup bannerCloseLayout;
    @InjectView(R.id.act_book_reading_adv_tips)
    TextView advTipsView;
    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpLayout;
    @InjectView(R.id.layout_reader_bottom_menu_yunyin)
    View bottomMenuYunyin;
    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    private String bookId;


    /**
     * Mirrors shouldShowAdvert() as of the last refreshAdvertVisibility call.
     */
    private final AtomicBoolean bannerVisible;

    private volatile int bannerAdState;//0为初始或失败,1为成功
    private volatile Adv_Type bannerAdvType;
    private long bannerChangeTime;
    private final AtomicBoolean bannerLoaded;
    private View bannerAdView;
    ADRunnable adRunnable;
    NativeAdResponse nativeAd;
    private final AtomicBoolean screenOn;
    /**
     * Time of the last successful banner swap, used by changeBannerView for throttling.
     */
    private final AtomicLong lastGdtChangeTime;
    private int chapterIndex;

    private final List<PromoItem> adItems;
    BookAdCallback adCallback2;
    private int selfAdvertState;//1-正在拉广告,2-结束拉广告

    PresentModel presentModel;
    FailModel failModel;



    private class AdClickCallback implements ADCallback{

        @Override
        public void onAdPresent(PresentModel extra) {

        }

        @Override
        public void onAdFailed(FailModel model) {

        }

        @Override
        public void onAdClick(ClickModel model) {
            handleChapterAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {
        }

    }

    private class ChapterAdCallback implements ADCallback{

        /**
         * This must be assigned before the callback fires. It is dereferenced on every click.
         */
        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel extra) {

        }

        @Override
        public void onAdFailed(FailModel model) {

        }

        @Override
        public void onAdClick(ClickModel model) {
            activity.handleBookAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {
        }
    }


    private static class PageLayoutConfig implements Serializable {
        private static final long serialVersionUID = 1L;
        /**
         * flag starts at 0 and is the only field that can change after construction.
         */
        private int flag = 0;
        private int backgroundColor;
        private int paddingTop;
        private int logoResId;
        private int borderResId;
        private int paddingGap;

        public PageLayoutConfig(int bk, int top, int logoRes, int borderRes, int pg) {
            this.backgroundColor = bk;
            this.paddingTop = top;
            this.logoResId = logoRes;
            this.borderResId = borderRes;
            this.paddingGap = pg;
        }

        public int getFlag() {
            return flag;
        }

        public void setFlag(int flag) {
            this.flag = flag;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getPaddingTop() {
            return paddingTop;
        }

        public int getLogoResId() {
            return logoResId;
        }

        public int getBorderResId() {
            return borderResId;
        }

        public int getPaddingGap() {
            return paddingGap;
        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only battery-change broadcasts are handled. The level extra is passed to batteryView
            // as is.
            if ("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())) {
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }


    private void refreshAdvertVisibility() {
        boolean showAdv = shouldShowAdvert();

        Logger.e(TAG, "showOrHideAdvert(),needShowAdvert=" + showAdv);

        bannerVisible.set(showAdv);

        if (AppPreferences.getUmengConfig().getA03() == 0) {
            vipAdvert.setVisibility(View.GONE);
        } else {
            vipAdvert.setVisibility(View.GONE);
        }

        if (advTipsView != null) {
            advTipsView.setText(AdvFlagTask.getTips2());
        }

        if (showAdv) {
            // A banner already shown or still loading is left alone, so refreshes on each page
            // turn do not start duplicate loads.
            if (getLoadStatus() == LoadState.SUC) {
                return;
            } else if (getLoadStatus() == LoadState.LOADING) {
                return;
            }

            showSdkBanner("showOrHideAdvert()");

            loadAdvertContent2();
        } else {
            closeAllBanners("showOrHideAdvert()");
        }
    }


    private boolean shouldShowAdvert() {
        Book book = getCurrentBook();
        // Every missing piece counts as "no ads", so callers can use this before the reader is
        // ready.
        if (book == null || readerView == null || readerView.getHelper() == null) {
            return false;
        }
        PageBuilder helper = readerView.getHelper();
        int chapterIndex = helper.getChapterIndexByPage(getCurrentPageIndex());
        int all = helper.getAdvertState(getCurrentBook(), chapterIndex);
        // -1024 and any positive value both mean ads are shown for this chapter. Zero and other
        // negatives mean none.
        return (all == -1024 || all > 0);
    }


    private void setAdvertTmpVisible(boolean flag) {
        if (advertTmpLayout != null) {
            advertTmpLayout.setVisibility(flag ? View.VISIBLE : View.GONE);
        }
    }


    private void loadUnlockConfig() {
        WatchResetState wrs = AppPreferences.getWatchVideoUnlockChapter();
        // The config is fetched only when nothing is stored yet or the stored state is marked for
        // reset.
        if (wrs != null && !wrs.isResetData()) {
            return;
        }
        new BackgroundInitTask(this) {

            @Override
            protected void onSuccess(Void result) throws Exception {
                super.onSuccess(result);
                Logger.e(tag, "loadWatchVideoUnlockChapterCof onSuccess");
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e(tag, "loadWatchVideoUnlockChapterCof onException : " + e.getMessage());
            }
        }.execute();
    }





    private void handleDeepLink(Uri uri) {

        if (uri == null) {
            Logger.e(TAG, "deep_link_hand(),uri is null");
            return;
        }

        String schema = uri.getScheme();
        if (StringUtil.isEmpty(schema)) {
            Logger.e(TAG, "deep_link_hand(),schema is null");
            return;
        }

        if (!"shuxiang".equalsIgnoreCase(schema)) {
            Logger.e(TAG, "deep_link_hand(),schema not equals shuxiang");
            return;
        }

        String path = uri.getPath();
        if (!StringUtil.toLowerCase(path).contains("bookreading")) {
            Logger.e(TAG, "deep_link_hand(),path not contains bookReading");
            return;
        }

        String bookId = uri.getQueryParameter("bookId");
        String chapterIndexStr = uri.getQueryParameter("chapterIndex");
        String promotion = uri.getQueryParameter("chn");

        if (StringUtil.isEmpty(bookId)) {
            showErrorAndFinish("deep_link_hand(),bookId is empty");
            return;
        }

        // bookId and chapterIndex are both required. The chn parameter is optional and only added
        // to the stat event when non-empty.
        if (StringUtil.isEmpty(chapterIndexStr)) {
            showErrorAndFinish("deep_link_hand(),chapter_index is empty");
            return;
        }

        try {
            // A non-integer index finishes the activity. chapterIndex keeps its previous value and
            // bookId is not set.
            chapterIndex = Integer.parseInt(chapterIndexStr);
        } catch (Exception e) {
            e.printStackTrace();
            showErrorAndFinish("deep_link_hand(),章节索引不是整数");
            return;
        }

        this.bookId = bookId;
        formatPriceFallback(null, 3);

        Map<String, Object> dd = new HashMap<String, Object>();
        dd.put("book_id", bookId);
        dd.put("chapter_index", chapterIndexStr);
        if (StringUtil.isNotEmpty(promotion)) {
            dd.put("promotion", promotion);
        }

        StatUploader.addToDB2(createPageEvent(ActionType.view, dd, "deeplink"));
    }

    private void showErrorAndFinish(String msg) {
        // The toast uses the application context, so it can outlive the activity finishing on the
        // next line.
        ToastUtil.show(SupperApplication.getInstance(), msg);
        this.finish();
    }


    private void showSdkBanner(String fromTag) {
        final String stepTag = "show_sdk_advert_step_1(" + fromTag + ")";
        Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_1(),from=" + fromTag);
        // bannerVisible holds the result of the last refreshAdvertVisibility. When it is false,
        // nothing is loaded, even if the chapter would allow ads.
        if (!bannerVisible.get()) {
            return;
        }
        if (!shouldShowAdvert()) {
            closeAllBanners("show_sdk_advert_step_1(" + fromTag + ")");
            return;
        }

        // Without the required permissions, loading waits for the grant. A denial only shows a
        // toast, and no banner is loaded in that case.
        if (!GuideActivity.isPermissionListEmpty()
                && !EasyPermissions.hasPermissions(this,GuideActivity.requiredPermissions)) {
            PermissionManager.getInstance().requestPermissions(this, GuideActivity.requiredPermissions, new PermissionCallback() {

                @Override
                public void onAllGranted() {
                    loadSelfBanner(stepTag + "_onGranted()");
                }

                @Override
                public void onPermissionDenied(String deniedPermission) {
                    ToastUtil.show(SupperApplication.getInstance(), "请允许授权SD卡读取权限");
                }
            });
        } else {
            loadSelfBanner(stepTag);
        }
    }

    private void loadSelfBanner(final String fromStep) {

        // State 1 means a load is in flight, so repeat calls are dropped. State 2 reuses the
        // cached adItems without fetching again.
        if (this.selfAdvertState == 1) {
            return;
        }

        if (this.selfAdvertState == 2) {
            showSelfBanner(fromStep + "_AAA");
            return;
        }

        bannerCloseLayout.setOnClickListener(this);
        selfBannerLayout.setOnClickListener(this);

        this.selfAdvertState = 1;

        new LoadAdvertSelfTask(this) {
            @Override
            protected void onSuccess(Void result) throws Exception {
                super.onSuccess(result);
                adItems.clear();
                adItems.addAll(filterActiveAds(getBannerAdverts()));
                if (adItems.size() > 0) {
                    onAdItemReady(adItems.get(0));
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs on success and on failure alike, so the self list is fetched at most once
                // per instance. Later calls go straight to showSelfBanner.
                selfAdvertState = 2;
                showSelfBanner(fromStep + "_BBB");
            }
        }.execute();
    }

    private void showSelfBanner(String from) {

        // Once a banner type other than none is chosen, later calls never switch it. The self
        // banner is only a fallback when no SDK banner has started.
        if (bannerAdvType != Adv_Type.none) {
            return;
        }

        boolean needShowBannerSDK = hasAdQuota(adItems);

        Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3(" + from + "),begin->self.banner.size()=" + adItems.size() + ",needShowBannerSDK=" + needShowBannerSDK);

        boolean is_show_sdk_banner = false;
        if (needShowBannerSDK) {
            // A true result means an SDK load was started, not that it succeeded. The self banner
            // is then skipped even if the SDK load later fails.
            is_show_sdk_banner = tryShowSdkBanner();
        }

        if (!is_show_sdk_banner) {
            if (adItems.size() > 0) {
                bannerAdvType = Adv_Type.self;
                presentModel=PresentModel.getInstance("self",Adv_Type.self);
                changeSelfBannerView(presentModel);
            }
        }

        Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_3(" + from + "),is_show_sdk_banner=" + is_show_sdk_banner);

    }
    
    private boolean tryShowSdkBanner(){

        if (!bannerVisible.get()) {
            Logger.e("TAG_FOR_BANNER","ab_has_advert.get()=false,will return");
            return false;
        }

        if (!shouldShowAdvert()) {
            Logger.e("TAG_FOR_BANNER", "show_sdk_advert_step_4(),本章不显示广告");
            return false;
        }

        if (!NetworkUtil.isAvailable(this)) {
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_4(),无网络");
            return false;
        }

       AdvConfigs advConfigs = AppPreferences.getAdvertConfig();

        if (advConfigs == null) {

            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_4(),apr is null");
            return false;
        }

        if (advConfigs.getBanner() == null) {
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_4(),ap_banner is null");
            return false;
        }
        loadSdkBanner();

        return true;
    }

    private void loadSdkBanner(){
        // LOADING is set before load() so that re-entrant calls return here and never start a
        // second request.
        if (getLoadStatus() == LoadState.LOADING) {
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_5(),广告加载中~");
            return;
        }
        // An existing runnable is reused. It only reloads after an initial or failed state. After
        // a present, click or dismiss it stays idle.
        if (adRunnable != null) {
            if (this.bannerAdState == 0) {
                adRunnable.reload();
                setLoadStatus2(LoadState.LOADING, "show_sdk_advert_step_5()_reload");
            }
            Logger.e("TAG_FOR_BANNER","show_sdk_advert_step_5(202-before)");
            return;
        } else {
            setLoadStatus2(LoadState.LOADING, "show_sdk_advert_step_5()_firstLoad");
        }

        this.adRunnable = new AdvProxyByReadingBanner(this,"阅读底部banner", PageName.yu_du);
        this.adRunnable.setCallback(new ADCallback() {
            @Override
            public void onAdPresent(PresentModel model) {
                Logger.e("TAG_FOR_BANNER", "onADReceiv(204)");
                setLoadStatus2(LoadState.SUC, "show_sdk_advert_step_5()_onAdPresent()");
                bannerLoaded.set(true);
                bannerAdState = 1;
                bannerAdvType=adRunnable.getAdvType();
                updateBannerVisibility(1, "onAdPresent()");
                presentModel=model;
                changeBannerView(model, "onAdPresent()");
            }

            @Override
            public void onAdFailed(FailModel model) {
                failModel=model;
                setLoadStatus2(LoadState.FAIL, "show_sdk_advert_step_5()_onAdFailed()");
                bannerAdState = 0;
                Logger.e("TAG_FOR_BANNER", "onAdFailed(203),msg=" + model.toFullMsg());
                bannerLoaded.set(false);
                updateBannerVisibility(-1, "onAdFailed()");
                // A failure retries after a full bannerChangeTime rather than immediately.
                scheduleBannerReload();
            }


            @Override
            public void onAdClick(ClickModel model) {
                bannerAdState = 1;
                Logger.e("TAG_FOR_BANNER","onADClicked(207)");
                reportBannerClick(model);
            }

            @Override
            public void onAdDismissed(DismissModel model) {
                // Dismissal sets state 1, not 0, so loadSdkBanner will not reload this runnable
                // afterwards.
                bannerAdState = 1;
                bannerLoaded.set(false);
                updateBannerVisibility(-1, "onAdDismissed()");
                Logger.e("TAG_FOR_BANNER", "onADClosed(206)");
                closeAllBanners("show_sdk_advert_step_5()->onAdDismissed()");
            }
        });
        this.adRunnable.load();
        Bundle extra = new Bundle();
        extra.putInt("KEY_BANNER_READING_TYPE",1);
        adRunnable.setExtra(extra);
    }

    private void changeBannerView(PresentModel pm, String from) {

          if (pm == null) {
                Logger.e("TAG_FOR_BANNER","gdt_change_banner_view(), pm is null , from="+from);
                return;
          }

          if (!isRunning()) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),act not onResume");
              return;
          }

          if (!screenOn.get()) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),IS_SCREEN_ON=false");
              return;
          }

          long now = System.currentTimeMillis();
          long diff = now - lastGdtChangeTime.get();

          // -1206: banner reload message
          removeMessage(-1206);
          // Throttles banner swaps to one per bannerChangeTime. A call that comes too early
          // reschedules itself for the remaining time, but never sooner than 2 s. For example,
          // with an interval of 30000 ms and 29000 ms elapsed, the retry runs in 2000 ms, not 1000
          // ms.
          if (diff < bannerChangeTime) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),diff < TIME_FOR_GDT_RELOAD,from=" + from);
              sendEmptyMessageDelayed(-1206, Math.max(bannerChangeTime - diff, 2000L));
              return;
          }

          // The timestamp is taken before the per-chapter check below. A chapter without ads still
          // uses up the interval, so the next swap waits a full period.
          lastGdtChangeTime.set(now);

          if (!shouldShowAdvert()) {
              Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),showAdv == false,from=" + from);
              return;
          }

          Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(211),pm.getAdvType()=" + pm.getAdvType() + ",from=" + from);

          hideKeyboard(this);
          try {

              if (this.adRunnable != null) {

                  NativeAdResponse response = adRunnable.getAdvertEntity(TAG+"_gdt_change_banner_view()",null);

                  View adView=adRunnable.getAdvertEntityView(gdtBannerGroup,response);

                  // With no view to show, a reload is posted at once instead of waiting a full
                  // interval.
                  if (adView == null) {
                      Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(),adView is null,will return");
                      reloadBannerNow();
                      return;
                  }

                  // Only one SDK view may live in the group. The previous one is removed before
                  // the new one is added.
                  if (this.bannerAdView != null) {
                      gdtBannerGroup.removeView(this.bannerAdView);
                  }

                  int iconHeight = DensityUtil.dip2px(this, 60.0F);
                  RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                          RelativeLayout.LayoutParams.MATCH_PARENT, iconHeight);
                  // Index 0 puts the ad beneath the group's other children, so any overlay in the
                  // group stays on top.
                  gdtBannerGroup.addView(adView, 0, layoutParams);

                  this.bannerAdView = adView;

                  adRunnable.show(this.bannerAdView, response);

                  nativeAd=response;

                  updateBannerBgColor("gdt_change_banner_view()");

                  handleBannerPresent(pm, 1);

                  scheduleBannerReload();

                  Logger.e("TAG_FOR_BANNER", "gdt_change_banner_view(212),广告已展示");
              }
          } catch (Exception e) {
              e.printStackTrace();
          }
    }


    private boolean isSdkAdvType(){
        Adv_Type type=currentAdvType();

        if(type==null){
            return false;
        }

        // Any type other than none, self or null counts as an SDK banner.
        return type!=Adv_Type.none&&type!=Adv_Type.self;
    }

    private boolean isSelfAdvType(){
        Adv_Type type=currentAdvType();

        if(type==null){
            return false;
        }

        return type==Adv_Type.self;
    }


    private void updateBannerVisibility(int state, String from) {
        PageContent content =readerView!=null?readerView.getCurPageInfo():null;
        if(content!=null&&content.isHidden()){
            ArrayList<Showable> showables =content.getSegments();
            // On a hidden page whose last segment has content type 3, the banner is hidden
            // whatever the load state. This assumes getSegments() is never empty there, or
            // get(size - 1) throws.
            if(showables.get(showables.size()-1).getContentType()==3){
                setBannerLayoutVisible(View.GONE, "1_" + from);
                return;
            }
        }

        if (!bannerVisible.get()) {
            setBannerLayoutVisible(View.GONE, "2_" + from);
            return;
        }

        if (bannerAdvType == Adv_Type.none) {
            setBannerLayoutVisible(View.GONE, "3_" + from);
            return;
        }

        // State 0 follows the last load result, -1 forces hide and 1 forces show. Any other value
        // leaves visibility unchanged.
        if (state == 0) {
            if (bannerLoaded.get()) {
                setBannerLayoutVisible(View.VISIBLE, "4_" + from);
            } else {
                setBannerLayoutVisible(View.GONE, "5_" + from);
            }
        } else if (state == -1) {
            setBannerLayoutVisible(View.GONE, "6_" + from);
        } else if (state == 1) {
            setBannerLayoutVisible(View.VISIBLE, "7_" + from);
        }
    }

    private void setBannerLayoutVisible(int visibility, String from) {

        boolean showAdv = shouldShowAdvert();

        int _visibility = visibility;
        // A request to show is downgraded to GONE when the current chapter takes no ads. Hiding is
        // never upgraded.
        if (visibility == View.VISIBLE) {
            if (!showAdv) {
                _visibility = View.GONE;
            }
        }

        Logger.e("TAG_FOR_BANNER", "updateBannerLayoutVisible(),"
                + "need_show_adv=" + showAdv + ",oldVisibility=" + (visibility == View.VISIBLE ? "VISIBLE" : "GONE") + ","
                + "newVisibility=" + (_visibility == View.VISIBLE ? "VISIBLE" : "GONE") + ",from=" + from);

        if (this.gdtBannerGroup == null) {
            return;
        }

        if (this.bannerDefaultLayout == null) {
            return;
        }

        if (bannerVisible.get()) {
            if (bannerAdvType == Adv_Type.none) {
                this.gdtBannerGroup.setVisibility(View.GONE);
                this.bannerDefaultLayout.setVisibility(View.GONE);
                ((View) this.gdtBannerGroup.getParent()).setVisibility(View.GONE);
            } else {
                this.gdtBannerGroup.setVisibility(_visibility);
                // When the ad group is hidden, the default placeholder takes its place. The
                // exceptions are the hidden-page case (from starts with "1_") and an explicit
                // close-all, where nothing at all should show.
                if (_visibility != View.VISIBLE && !from.contains("1_") && !from.contains("all_close_banner")) {
                    this.bannerDefaultLayout.setVisibility(View.VISIBLE);
                } else {
                    this.bannerDefaultLayout.setVisibility(View.GONE);
                }

                View bannerParent = ((View) this.gdtBannerGroup.getParent());
                // The parent is visible exactly when the ad group or the placeholder is visible.
                if (this.gdtBannerGroup.getVisibility() == View.VISIBLE
                        || this.bannerDefaultLayout.getVisibility() == View.VISIBLE) {
                    bannerParent.setVisibility(View.VISIBLE);
                } else {
                    bannerParent.setVisibility(View.GONE);
                }
            }
        } else {
            ((View) this.gdtBannerGroup.getParent()).setVisibility(View.GONE);

        }
    }


    private void scheduleBannerReload() {
        // The pending message is removed first, so at most one -1206 reload is ever queued.
        removeMessage(-1206);
        sendEmptyMessageDelayed(-1206, this.bannerChangeTime);
    }

    private void reloadBannerNow() {
        removeMessage(-1206);
        sendEmptyMessage(-1206);
    }

    private void updateBannerBgColor(String from) {
        Logger.e(TAG, "updateBannerAdViewBgColor(),from=" + from);

        int backgroundColor = getBackgroundColor(currentAdvType());
        if(bannerAdView!=null) {
            bannerAdView.setBackgroundColor(backgroundColor);
            try {
                // The background color is set first, then the theme is applied. A theme failure is
                // swallowed so the banner still shows.
                ThemeManager.getInstance().applyTheme(bannerAdView);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

}
