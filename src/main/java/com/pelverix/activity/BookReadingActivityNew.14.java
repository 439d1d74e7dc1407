package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.FeatureFlags;
import com.pelverix.model.PromoItem;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.LandRouter;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADUtil;
import com.yq.adt.Adv_Type;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import ads.AdvConfigs;
import ads.AdvPosition;
import ads.AdvPositionList;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import state.LoadState;
import app.reader.ChapterCallback;
import app.stats.StatUploader;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * 阅读页
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener, View.OnTouchListener,
                                                                   AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
                                                                   ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks
{
    public static final String TAG = BookReadingActivityNew.class.getSimpleName();

    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    /**
     * Shared by the static getBackgroundColor. Null means no style has been loaded yet.
     */
    private volatile static ReaderStyle readerConfig = null;

    /**阅读页**/
    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    /**阅读菜单左侧布局**/
    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View bottomMenuTopLeftLayout;

    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;
    /**Banner 广告配置**/
    SecondaryTitle advertConfig;

    /**阅读头部广告布局**/
    @InjectView(R.id.layout_reader_advert_top_banner_iv)
    LinearLayout advertTopBannerLayout;
    /**阅读头部广告屏蔽View**/
    @InjectView(R.id.layout_reader_advert_top_banner_ping_bi_view)
    View topBannerPingBiView;


    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    /**阅读底部VIP广告**/
    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    ADRunnable adRunnable;

    /**书籍分享布局**/
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    @InjectView(R.id.act_book_reading_self_banner_iv)
    private ImageView selfBannerImage;
    private String lastBannerImageUrl;

    private ADRunnable gdtBanner;

    /**阅读设置界面**/
    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    /**增大字体大小**/
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    /**
     * Mirrors the ad preference read in loadAdvertConfig.
     */
    private final AtomicBoolean bannerVisible;
    /**
     * Set only by the image listener: true on a non-null load, false on failure or cancel.
     */
    private final AtomicBoolean bannerLoaded;
    private final List<PromoItem> adItems;
    private volatile Adv_Type bannerAdvType;
    /**
     * Time of the last banner rotation, used for the 30 s spacing.
     */
    private final AtomicLong lastBannerShowTime;
    private Bitmap bannerBitmap;
    /**
     * Batch counters for bottom-banner view stats. Both are reset together on upload.
     */
    private final AtomicInteger showCount;
    private final AtomicInteger turnCount2;
    /**
     * The value 0 is treated as "not loaded" by the reload and stats checks.
     */
    private volatile int bannerAdState;
    private Adv_Type advType;
    private PresentModel presentModel2;
    private ClickModel clickModel;

    /**
     * Forwards clicks only. The activity field must be assigned before a click arrives. Other
     * events are ignored.
     */
    private class BookAdCallback implements ADCallback{
        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel pm) {
        }

        @Override
        public void onAdClick(ClickModel cm) {
            activity.handleReaderAdClick(cm);
        }

        @Override
        public void onAdFailed(FailModel fm) {
        }

        @Override
        public void onAdDismissed(DismissModel dm) {
        }
    }

    BookAdCallback adCallback2;

    /**
     * Present, fail and dismiss are ignored. Only clicks are forwarded.
     */
    private class AdClickCallback implements ADCallback {

        @Override
        public void onAdPresent(PresentModel pm) {
        }

        @Override
        public void onAdClick(ClickModel cm) {
            handlePageAdClick(cm);
        }

        @Override
        public void onAdFailed(FailModel fm) {
        }

        @Override
        public void onAdDismissed(DismissModel dm) {
        }
    }

    /**
     * Handles clicks the same way as AdClickCallback. Other events are ignored.
     */
    private class SecondAdClickCallback implements ADCallback {

        @Override
        public void onAdPresent(PresentModel pm) {
        }

        @Override
        public void onAdClick(ClickModel cm) {
            handlePageAdClick(cm);
        }

        @Override
        public void onAdFailed(FailModel fm) {
        }

        @Override
        public void onAdDismissed(DismissModel dm) {
        }
    }

    /**
     * 阅读页背景色
     */
    public static int getBackgroundColor(Adv_Type adv_Type)
    {
        // Night mode wins over every theme. The theme colours below apply only when night mode is
        // off.
        if (ReaderStyle.isNightMode()) { return Color.parseColor("#FF414141"); }

        // With no reader style loaded yet, theme "1" is looked up. Any theme id other than 8, 53
        // or 52 falls through to the default paper colour.
        String themeId = ThemeManager.getThemeById(readerConfig != null ? readerConfig.getThemeId() : "1").getId();
        if("8".equalsIgnoreCase(themeId)) return Color.parseColor("#EAE6CA");
        if("53".equalsIgnoreCase(themeId)) return Color.parseColor("#EDD9B9");
        if("52".equalsIgnoreCase(themeId)) return Color.parseColor("#ABC4AE");

        return Color.parseColor("#F9F3E2");
    }

    private class BatteryReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction()))
            {
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }
    }

    private void changeSelfBannerView(final PresentModel pm)
    {
        if (pm == null)
        {
            Logger.e("TAG_FOR_BANNER","self_change_banner_view(), pm is " +
                                             "null , will return");
            return;
        }

        // A self-type banner is not re-rendered here. The call only logs and returns.
        if (isSelfAdvType()) {
            Logger.e("TAG_FOR_BANNER","---err---self_change_banner_view(),bt="+ pm.getAdvType());
            return;
        }

        final PromoItem oa=pickWeightedAd(adItems);

        // When no item is picked, the layout, click handler and rotation timer are left as they
        // were.
        if (oa != null)
        {
            Logger.e("TAG_FOR_BANNER","self_change_banner_view(),oa.img=" + oa.getImg());
            selfBannerLayout.setTag(oa);
            selfBannerLayout.setVisibility(View.VISIBLE);

            // The listener captures this call's pm and oa, so a click reports and routes to the
            // item shown by the latest rotation.
            selfBannerLayout.setOnClickListener(new View.OnClickListener()
            {
                @Override public void onClick(View view)
                {
                    try
                    {
                        reportBannerClick2(ClickModel.getInstance(0, -1,
                                                                  pm.getAdId(),
                                                                  pm.getAdv_Type()));
                        LandRouter.dispatchLand(BookReadingActivityNew.this,
                                                oa.getLand());
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });

            final long now = System.currentTimeMillis();

            // Drop any pending rotation first so that at most one -1205 message is queued at a
            // time.
            this.removeMessage(-1205);
            // same image as last time: only reschedule the rotation
            if (lastBannerImageUrl != null && lastBannerImageUrl
                    .equalsIgnoreCase(oa.getImg())) {
                this.sendEmptyMessageDelayed(-1205, 30 * 1000);
                lastBannerShowTime.set(now);
                return;
            }

            // A new image is loaded only once the previous one has been up for at least 30 s.
            if (now - lastBannerShowTime.get() >= 30 * 1000) {
                ImageLoaderUtil.displayImageWithListener(
                        oa.getImg(), selfBannerImage, new ImageLoadingListener()
                        {
                            @Override public void onLoadingFailed(String imageUri, View view,
                                                                  FailReason failReason)
                            {
                                bannerLoaded.set(false);
                                updateBannerVisibility(-1,"onLoadingFailed()");
                            }

                            @Override public void onLoadingComplete(String imageUri, View view,
                                                                    Bitmap loadedImage)
                            {
                                // A null bitmap leaves bannerLoaded, visibility and the stored URL
                                // unchanged.
                                if(loadedImage==null) return;
                                String realUrl = imageUri;
                                // Only URLs containing "?id=" are trimmed, at the first '?'. For
                                // example "a.png?id=5" is stored as "a.png" for the same-image
                                // check above.
                                if (imageUri != null && imageUri.contains("?id="))
                                {
                                    realUrl = imageUri
                                            .substring(0, imageUri.indexOf("?"));
                                }
                                bannerLoaded.set(true);
                                updateBannerVisibility(1,"onLoadingComplete()");
                                // The new bitmap goes into the ImageView before the old one is
                                // recycled, so the view never holds a recycled bitmap.
                                selfBannerImage.setImageBitmap(loadedImage);
                                    lastBannerImageUrl = realUrl;
                                handleBannerPresent(pm, 2);
                                // The previous bitmap is recycled only when it is a different
                                // object from the one just shown.
                                if(bannerBitmap!=null&&bannerBitmap!=loadedImage){
                                    bannerBitmap.recycle();
                                    bannerBitmap=null;
                                }
                                bannerBitmap=loadedImage;

                            }

                            @Override public void onLoadingCancelled(String imageUri, View view)
                            {
                                bannerLoaded.set(false);
                                updateBannerVisibility(-1,"onLoadingCancelled()");
                            }

                            @Override public void onLoadingStarted(String imageUri, View view)
                            {
                            }
                        });
                this.sendEmptyMessageDelayed(-1205,30 * 1000);
            }
            else
            {
                // Too early for a new image: wait out the rest of the 30 s, but never less than 3
                // s. Shown 20 s ago gives 10 s; shown 28.5 s ago gives max(3000, 1500) = 3000 ms.
                long span = Math.max(3 * 1000, 30 * 1000 - (now - lastBannerShowTime.get()));
                sendEmptyMessageDelayed(-1205, span);
            }
            // The show time moves to now on every pass that reaches here, including the branch
            // that only rescheduled.
            lastBannerShowTime.set(now);
        }
    }

    private void handleBannerPresent(PresentModel pm, int from)
    {
        try
        {
            reportBannerView(pm);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void closeAllBanners(String from) {
        try {
            Logger.e("TAG_FOR_BANNER","all_close_banner(),from="+from);
            {
                // Children are collected first and removed afterwards. Removing inside the index
                // loop would shift the remaining children and skip some.
                if (gdtBannerGroup.getChildCount() > 0) {
                    int c = gdtBannerGroup.getChildCount();
                    List<View> vl = new ArrayList<View>();
                    for (int i = 0; i < c; i++) {
                        View cv = gdtBannerGroup.getChildAt(i);
                        // The self banner layout lives in the same group and is kept. It is only
                        // hidden further down.
                        if (cv.getId() != R.id.act_book_reading_self_banner_layout) {
                            vl.add(cv);
                        }
                    }
                    if (vl.size() > 0) {
                        for (View av : vl) {
                            gdtBannerGroup.removeView(av);
                        }
                    }
                }

                this.setBannerLayoutVisible(View.GONE,"all_close_banner(["+from+"])");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each teardown step has its own try, so one failing step does not stop the later ones
        // from running.
        try
        {
            if (adRunnable != null)
            {
                adRunnable.destroy();
                adRunnable = null;
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try
        {
            if (selfBannerLayout != null) selfBannerLayout.setVisibility(View.GONE);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        try {
            if (gdtBanner != null) {
                gdtBanner.destroy();
                gdtBanner = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // After teardown the banner type is none and the load state IDLE. View stats skip uploads
        // while the type is none.
        this.bannerAdvType=Adv_Type.none;
        this.setLoadStatus2(LoadState.IDLE, "all_close_banner()");
    }

    private void loadAdvertConfig(final int delayCk) {
        // No ads until the required permissions are granted, unless the permission check was
        // skipped. The feature flag is checked next.
        if (!GuideActivity.isPermissionCheckSkipped()
                && !EasyPermissions.hasPermissions(this, GuideActivity.requiredPermissions)) {
            return;
        }
        if (!FeatureFlags.adv_is_opened()) {
            return;
        }

        // Only delayCk == 1 registers the VIP click handler and starts the SDK banner. Other
        // values just refresh visibility.
        if (delayCk == 1)
        {
            vipAdvert.setOnClickListener(this);
        }

        // The stored preference decides whether banners are shown at all. When it is false, every
        // banner is torn down and nothing else runs.
        bannerVisible.set(AppPreferences.isNeedShowAdv2());
        if (!bannerVisible.get()) {
            this.closeAllBanners("all_load_advert_config(" + delayCk + ")");
            return;
        }

        if (delayCk == 1)
        {
            if (!shouldShowAdvert()) { return; }

            this.showSdkBanner("all_load_advert_config("+delayCk+")");
        }

        this.updateBannerVisibility(0,"all_load_advert_config()");
    }

    /**
     * A reload is requested only for an existing SDK banner whose state is still 0. The return
     * value tells the caller whether it happened.
     */
    private boolean reloadBannerOnLoadFailed2() {
        boolean su=adRunnable != null &&
                this.isSdkAdvType() &&
                bannerAdState == 0;
        if (su) {
            adRunnable.reload();
            Logger.e("TAG_FOR_BANNER", "reloadBannerOnLoadFailed(1),banner_type=" + currentAdvType());
        }
        return su;
    }

    /**
     * Page-turn view counter for the bottom banner. It counts nothing while banners are off, the
     * group is hidden or no type is set.
     */
    private void uploadBannerViewStats(int from) {
            if (!bannerVisible.get()) {
                Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),ab_has_advert=false");
                return;
            }
        if (gdtBannerGroup.getVisibility()!=View.VISIBLE){
            Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),all_banner_layout.getVisibility()=GONE");
            return;
        }

        if (bannerAdvType==null||bannerAdvType==Adv_Type.none){
            Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),adv_banner_type=NONE");
            return;
        }

        // For gdt, state 0 or a missing runnable counts as a failed load, and that turn is not
        // counted.
        if (bannerAdvType==Adv_Type.gdt&&(bannerAdState == 0 || adRunnable == null)){
            Logger.e("TAG_FOR_BANNER","all_upload_tj_banner_view_old(),gdt load failed");
            return;
        }

        try
        {
            // A show is counted only when the image actually loaded. Every qualifying call counts
            // as a turn.
            if (bannerLoaded.get()) showCount.incrementAndGet();
            turnCount2.incrementAndGet();

            int cc=showCount.get(),
            tc=turnCount2.get();

            // page turns are batched: upload only every 10 turns unless forced
            if (from == 0 && tc < 10)
            {return;}

            // Counters are reset before the record is built, so an exception further down drops
            // this batch rather than counting it twice. Example: after 10 turns with 7 loaded
            // shows, the record carries show_count 7 and turn_count 10.
            showCount.set(0);
            turnCount2.set(0);

            Map<String, Object> other = new HashMap<>();
            other.put("show_count", cc);
            other.put("turn_count", tc);

            other.put("position", "底部");
            try {
                // The chapter id is optional. It is left out when it cannot be read or is empty.
                String chapterId = readerView.getCurPageInfo().getChapterId();
                if(StringUtil.isNotEmpty(chapterId)) other.put("chapter_id", chapterId);
            } catch (Exception e){
                e.printStackTrace();
            }
            StatRecord sr = createPageEvent(ActionType.view, other,
                                            "广告");
            sr.addParamForPage("source", GuideActivity
                    .advTypeName(currentAdvType()));
            try {
                if (selfBannerLayout != null
                        && selfBannerLayout.getTag() instanceof PromoItem) {
                    sr.addParamForAction("config",
                                         (PromoItem) selfBannerLayout.getTag());
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            StatUploader.addToDB(sr);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void uploadSelfBannerClick(ClickModel clickModel) {
        try {
            String chapterId;
            try {
                // When the chapter id cannot be read, the literal string "null" is sent instead.
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception eee) {
                chapterId = "null";
                eee.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,
                    "广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "底部");
            sr.addParamForAction("adID", clickModel.getAdId());
            sr.addParamForPage("source", GuideActivity.advTypeName(Adv_Type.valueOf(clickModel.getAdvType())));
            try {
                if (selfBannerLayout != null
                        && selfBannerLayout.getTag() instanceof PromoItem) {
                    sr.addParamForAction("config",
                            (PromoItem) selfBannerLayout.getTag());
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }

            StatUploader.addToDB(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the top banner in the reading menu. The provider and position come from the stored ad
     * config through calc().
     */
    private void loadAdvertContent3() {
        if (!bannerVisible.get()) {
            Logger.e(TAG, "loadAdvertContent(),001");
            return;
        }

        AdvConfigs configs = AppPreferences.getAdvertConfig();
        if (configs == null) {
            Logger.e(TAG, "loadAdvertContent(),002");
            return;
        }

        AdvPositionList pos_list = configs.getReadTopBanner();
        if (pos_list == null) {
            Logger.e(TAG, "loadAdvertContent(),003");
            return;
        }

        AdvPositionList.AdvResult r = pos_list.calc();
        AdvPosition pos = r.getAdvPos();
        Adv_Type at = r.getAdv_type();
        ADRunnable ar = null;

        // Only gdt and bai_du build a runnable. For any other type ar stays null, and gdtBanner is
        // set to null below.
        if (at ==Adv_Type.gdt) {
            try {
                ar = ADUtil.getBannerADForGDT(this, pos.getAppId(), pos.getAdId(), advertTopBannerLayout, new ADCallback() {

                    @Override
                    public void onAdPresent(PresentModel pm) {
                        // The present callback records the type and present model that the view
                        // and click stats below report.
                        advType = Adv_Type.gdt;
                        presentModel2 = pm;
                        setAdvertTmpVisible(true);
                        Map<String,String> params=StatUploader.createMap(pm.getAdId());
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",true,Adv_Type.gdt, PageName.yu_du,params);
                    }

                    @Override
                    public void onAdClick(ClickModel cm) {
                        uploadBannerClick(Adv_Type.gdt);
                    }

                    @Override
                    public void onAdFailed(FailModel fm) {
                        setAdvertTmpVisible(false);
                        Map<String,String> params=StatUploader.createMap(fm.getAdId());
                        // createMap may return null, so the error code is added only to a real
                        // map.
                        if(params!=null) params.put("errorcode",fm.toFullMsg());
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",false,Adv_Type.gdt,PageName.yu_du,params);
                    }

                    @Override
                    public void onAdDismissed(DismissModel dm) {
                        setAdvertTmpVisible(false);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (at == Adv_Type.bai_du) {
            try {
                ar = ADUtil.getBannerADForBD(this, pos.getAppId(), pos.getAdId(), advertTopBannerLayout, new ADCallback() {
                    @Override
                    public void onAdPresent(PresentModel pm) {
                        setAdvertTmpVisible(true);
                        advType = Adv_Type.bai_du;
                        presentModel2 = pm;
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",true,Adv_Type.bai_du, PageName.yu_du,StatUploader.createMap(pm.getAdId()));
                    }

                    @Override
                    public void onAdClick(ClickModel cm) {
                        uploadBannerClick(Adv_Type.bai_du);
                    }

                    @Override
                    public void onAdFailed(FailModel fm) {
                        setAdvertTmpVisible(false);
                        GuideActivity.recordAdRequestStatWithParams("阅读菜单",false,Adv_Type.bai_du,PageName.yu_du,StatUploader.createMap(fm.getAdId()));
                    }

                    @Override
                    public void onAdDismissed(DismissModel dm) {
                        setAdvertTmpVisible(false);
                    }
                }, SupperApplication.getAppContext());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Kept so that closeAllBanners can destroy it later.
        gdtBanner =ar;
        Logger.e(TAG, "loadAdvertContent(),at=" + at.name() + ",ar=" + ar);
    }

    private void uploadBannerView(Adv_Type advType) {
        try {
            // A missing or none type uploads nothing. In debug builds a toast confirms each
            // recorded view.
            if (advType==null||advType==Adv_Type.none) return;
            if(AppConfig2.isDebugModel()) ToastUtil.show(this,"顶部Banner~广告已展示");
            String chapterId;
            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception eee) {
                chapterId = "null";
                eee.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.view, null, "广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "阅读菜单");
            sr.addParamForAction("type", getAdvTypeDesc());
            if (advertConfig != null)
                sr.addParamForAction("config", advertConfig);
            if (presentModel2 != null)
                sr.addParamForAction("adID", presentModel2.getAdId());
            sr.addParamForAction("source", GuideActivity.advTypeName(advType));
            StatUploader.addToDB(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void uploadBannerClick(Adv_Type advType) {
        try {
            if(AppConfig2.isDebugModel()) ToastUtil.show(this,"顶部Banner~广告已点击");

            String chapterId;
            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception eee) {
                chapterId = "null";
                eee.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null, "广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "阅读菜单");
            sr.addParamForAction("type", getAdvTypeDesc());
            if (advertConfig != null)
                sr.addParamForAction("config", advertConfig);
            // The ad id is not sent for self-type clicks.
            if (clickModel != null && advType != Adv_Type.self)
                sr.addParamForAction("adID", clickModel.getAdId());
            sr.addParamForAction("source", GuideActivity.advTypeName(advType));
            StatUploader.addToDB(sr);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
