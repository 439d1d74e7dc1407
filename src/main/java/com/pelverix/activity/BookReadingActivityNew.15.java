package com.pelverix.activity;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import app.stats.StatUploader;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.adt.AdvProxyByChapterPageV2;
import com.pelverix.adt.AdvProxyByRewardVideo;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.wdiget.ReaderView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.PromoItem;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.service.SettingService;
import com.pelverix.task.LoadAdvertContentTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ImageLoaderUtil;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADStyle;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();

    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    /**
     * Static, so it is shared by every instance of this activity and outlives any single one.
     */
    private static List<BookChapter> chapterList = null;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.layout_reader_progress_chapter_title)
    TextView chapterTitleView;

    @InjectView(R.id.act_book_reading_self_banner_layout)
    ViewGroup selfBannerLayout;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentView;

    SecondaryTitle advertConfig;

    @InjectView(R.id.layout_reader_advert_top_banner_iv)
    LinearLayout advertTopBannerLayout;

    @InjectView(R.id.layout_reader_advert_top_banner_ping_bi_view)
    View topBannerPingBiView;

    @InjectView(R.id.act_book_reading_adv_tips)
    TextView advTipsView;

    @InjectView(R.id.act_book_reading_gdt_banner_group)
    RelativeLayout gdtBannerGroup;

    @InjectView(R.id.layout_reader_yuyin_time_15)
    RadioButton timeRadio15;

    @InjectView(R.id.act_book_reading_bottom_info)
    ViewGroup bottomInfoLayout;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;

    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    private AdvProxyByRewardVideo rewardVideoAd;

    @InjectView(R.id.layout_reader_style_root)
    ViewGroup styleRoot;
    
    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_night)
    SeekBar styleSeekBarNight;

    FontThemeAdapter fontThemeAdapter;

    private volatile String currentChapterId;

    private final AtomicBoolean bannerVisible;

    private volatile Adv_Type bannerAdvType;

    private Bitmap bannerBitmap;

    private Adv_Type advType;

    AdClickCallback adCallback;
    AdClickHandlerD altAdCallback;

    // 1 while the top banner is loading, 0 once an ad was chosen, -1 when none is available
    private AtomicInteger topBannerLoadState;

    /**
     * Starts the top-banner load at most once at a time. It does nothing if an ad type is already
     * chosen, if GDT ads are off, if the last attempt found no ad (-1), or if a load is still
     * running (1). After a -1, this method never tries again.
     */
    private void loadAdvertContent2() {
        if (advType != Adv_Type.none) {
            Logger.e(TAG, "loadAdvertContent()," + "A");
            return;
        }
        if (!AppPreferences.hasAdvertGdt()) {
            Logger.e(TAG, "loadAdvertContent()," + "B");
            return;
        }
        if (topBannerLoadState.get() == -1) {
            Logger.e(TAG, "loadAdvertContent()," + "C");
            return;
        }
        if (topBannerLoadState.get() == 1) {
            Logger.e(TAG, "loadAdvertContent()," + "D");
            return;
        }

        // Set before the task starts, so a second call made during the load returns at the "D"
        // check.
        topBannerLoadState.set(1);

        advertTopBannerLayout.setOnClickListener(this);
        advertContentView.setOnClickListener(this);
        topBannerPingBiView.setOnClickListener(this);
        new LoadAdvertContentTask(BookReadingActivityNew.this) {
            @Override
            protected void onSuccess(SecondaryTitle secondaryTitle) throws Exception {
                super.onSuccess(secondaryTitle);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                Logger.e(BookReadingActivityNew.TAG, "loadAdvertContent(),onException()," +
                        "msg=" + ErrorUtils.getErrorMessage(e));

                GuideActivity.recordAdRequestStat("阅读菜单", false, Adv_Type.self, PageName.yu_du);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // Returns early when the activity is destroyed, which leaves the state at 1, so
                // later calls also return at "D".
                if (BookReadingActivityNew.this.isSelfDestoryed()) {
                    return;
                }
                SecondaryTitle at = getAdvertContent();

                // Called for any loaded config, even when the weight roll below rejects it.
                if (at != null) {
                    onAdModelReady(at);
                }

                // The own ad is shown only when the weight roll passes; otherwise the next source
                // is tried through loadAdvertContent3().
                if (at != null && rollPercent(at.getWeight())) {
                    advertConfig = at;
                    Logger.e(BookReadingActivityNew.TAG, "initTopBannerViewRunnable(阅读菜单),使用原生广告");
                    setAdvertTmpVisible(false);
                    ImageLoaderUtil.displayImageWithDefault(at.getIcon(), advertContentView);
                    advertContentView.setVisibility(View.VISIBLE);
                    BookReadingActivityNew.this.advType = Adv_Type.self;
                    GuideActivity.recordAdRequestStat("阅读菜单", true, Adv_Type.self, PageName.yu_du);
                } else {
                    advertContentView.setVisibility(View.GONE);
                    loadAdvertContent3();
                }

                // The final state depends on advType after loadAdvertContent3() has run, so a type
                // it sets also counts as success.
                if(BookReadingActivityNew.this.advType==Adv_Type.none){
                    topBannerLoadState.set(-1);
                }else{
                    topBannerLoadState.set(0);
                }

                Logger.e(BookReadingActivityNew.TAG, "loadAdvertContent(),onFinally()" + ",at_for_top_banner=" + BookReadingActivityNew.this.advType.name());

            }
        }.execute();
    }

    /**
     * Only clicks are handled; present, dismiss and fail events are ignored.
     */
    private class AdClickCallback implements ADCallback {
        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            BookReadingActivityNew.this.handleChapterAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }
    }

    /**
     * Records a banner view only when the banner flag is set, the group is visible, the type is
     * not none and reloadBannerOnLoadFailed2() returns false.
     */
    private void reportBannerView(PresentModel adClickCallbackValue) {

        if (!this.bannerVisible.get() || gdtBannerGroup.getVisibility() != View.VISIBLE) {
            Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),no adv 001");
            return;
        }
        if (this.bannerAdvType == Adv_Type.none) {
            Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),no adv 002");
            return;
        }
        if (reloadBannerOnLoadFailed2()) {
            Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),no adv 003");
            return;
        }
        Logger.e("TAG_FOR_BANNER", "all_upload_tj_banner_view(),adv_banner_type=" + this.bannerAdvType.name());

        try {
            Map<String,Object> valueMap = new HashMap<>();
            valueMap.put("position","阅读底部banner");
            // A failure to read the chapter id only leaves chapter_id out of the record; the view
            // is still recorded.
            try{
                String chapterId = readerView.getCurPageInfo().getChapterId();
                if(StringUtil.isNotEmpty(chapterId)){
                    valueMap.put("chapter_id",chapterId);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            StatRecord sr = createPageEvent(ActionType.view,valueMap,"广告");
            sr.addParamForAction("source", GuideActivity.advTypeName(adClickCallbackValue.getAdv_Type()));
            sr.addParamForAction("type", getAdvTypeDesc());
            // The adID is left out for the app's own ads.
            if(Adv_Type.self!=adClickCallbackValue.getAdv_Type()){
                sr.addParamForAction("adID",adClickCallbackValue.getAdId());
            }
            try{
                if (selfBannerLayout != null && selfBannerLayout.getTag() instanceof PromoItem) {
                    PromoItem item = (PromoItem) selfBannerLayout.getTag();
                    sr.addParamForAction("config", item);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()){
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_banner_view(),adv_type=" + adClickCallbackValue
                        .getAdvType() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Any exception, including one from the Adv_Type lookup, drops this record.
     * uploadSelfBannerClick() after the try block still runs.
     */
    private void reportBannerClick(ClickModel adClickCallbackObject) {

        try {

            // The literal "null" is sent when the id cannot be read, so chapter_id is always
            // present.
            String chapterId = "null";

            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "阅读底部banner");
            sr.addParamForAction("adID", adClickCallbackObject.getAdId());
            sr.addParamForAction("source", GuideActivity.advTypeName(Adv_Type.valueOf(adClickCallbackObject.getAdvType())));
            sr.addParamForAction("type", getAdvTypeDesc());

            try{
                if(selfBannerLayout!=null&&selfBannerLayout.getTag() instanceof PromoItem){
                    PromoItem item = (PromoItem) selfBannerLayout.getTag();
                    sr.addParamForAction("config", item);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()){
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_banner_click(),adv_type=" + adClickCallbackObject.getAdvType() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        uploadSelfBannerClick(adClickCallbackObject);
    }

    private void handleBookAdClick(ClickModel adClickCallbackObject) {

        try {
            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"中间~广告已点击");
            }
            String chapterId = "null";
            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "章节内容");
            sr.addParamForAction("type", getAdvTypeDesc());
            sr.addParamForAction("adID",adClickCallbackObject.getAdId());
            // The click is stored only when the chapter-content runnable exists; otherwise it is
            // dropped.
            ADRunnable bookRunnable = MainActivity.getChapterContentAdRunnable();
            if(bookRunnable!=null){
                sr.addParamForAction("source", GuideActivity.advTypeName(bookRunnable.getAdvType()));
                StatUploader.addToDB(sr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void handleReaderAdClick(ClickModel adClickCallbackObject) {

        try {
            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"末尾~广告已点击");
            }
            String chapterId = "null";

            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("position", "章节末尾");
            sr.addParamForAction("type", getAdvTypeDesc());
            sr.addParamForAction("adID", adClickCallbackObject.getAdId());
            Object adClickCallbackObjectData = adClickCallbackObject.getData();
            if(adClickCallbackObjectData instanceof NativeAdResponse){
                NativeAdResponse nar = (NativeAdResponse) adClickCallbackObjectData;
                List<String> imgList = nar.getImgUrlLst();
                // "多图" (multi-image) when more than one image URL is present; "单图" (single image)
                // for one image, none, or a null list.
                sr.addParamForAction("style",imgList != null && imgList.size() >1? "多图" : "单图");
            }
            // As with chapter-content clicks, nothing is stored without the chapter-end runnable.
            ADRunnable readerRunnable = MainActivity.getChapterEndAdRunnable();
            if(readerRunnable!=null){
                sr.addParamForAction("source", GuideActivity.advTypeName(readerRunnable.getAdvType()));
                StatUploader.addToDB(sr);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissHelpDialog(){
        showRewardVideoAd(rewardVideoAd,2);
    }

    /**
     * Updates the chapter title, reports the chapter's ad type, and handles advert pages. Any
     * exception is logged and ends this call.
     */
    private void showCurChapterTitleAndProgress2() {

        try {

            refreshReaderView();

            Book book = getCurrentBook();

            if (book == null || readerView == null) {
                return;
            }

            ReadRecord record = readerView.getCurrentReaderRecord();
            // With no read record there is no title to show, so only the first chapter's ad type
            // is reported.
            if (record == null) {
                try{
                    reportChapterAdvType(readerView.getHelper().getChapterIdByIndex(0));
                }catch (Exception e){
                    e.printStackTrace();
                }
                return;
            }
            try {
                int chapterIndex = record.getChapterIndex();
                // A negative index is clamped to 0 in the record itself as well as locally.
                if (chapterIndex < 0) {
                    record.setChapterIndex(0);
                    chapterIndex = 0;
                }
                // If chapterList is null or the index is past its end, this throws. The inner
                // catch then skips the title and the report, but ad visibility below is still
                // refreshed.
                BookChapter bookChapter = chapterList.get(record.getChapterIndex());
                String title = bookChapter.getTitle();
                // CR and LF are removed only from non-blank titles, so a blank title is shown as
                // is.
                if (title != null && title.trim().length() > 0) {
                    title = title.trim();
                    title = title.replace("\r", "");
                    title = title.replace("\n", "");
                }
                chapterTitleView.setText(title);

                onAdLoadEnd();
                if (book.getBookType() == Book.BookType.ONLINE) {
                    String chapterId = readerView.getHelper().getChapterIdByIndex(chapterIndex);
                    // An empty id, or one equal to currentChapterId, is not reported, which avoids
                    // reporting the same chapter twice.
                    if(StringUtil.isEmpty(chapterId)||chapterId.equals(currentChapterId)){

                    }else{
                        reportChapterAdvType(chapterId);
                    }
                }
            } catch (Exception e1) {
                e1.printStackTrace();
            }

            refreshAdvertVisibility();
            PageContent pageInfo = readerView.getCurPageInfo();
            if (pageInfo != null && pageInfo.isAdvertPage()) {
                // INVISIBLE rather than GONE keeps the space of the bottom info row on advert
                // pages.
                bottomInfoLayout.setVisibility(View.INVISIBLE);
                updateBannerVisibility(-1, "showCurChapterTitleAndProgress()");
                try{
                    reportPageAdView(pageInfo);
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                bottomInfoLayout.setVisibility(View.VISIBLE);
            }
            // Posts WHAT_U with a 45 000 ms delay on every call, so repeated calls queue repeated
            // messages.
            sendEmptyMessageDelayed(SettingService.WHAT_U, 45000L);

            updateReadingProgress((PageContent) null, "1");
            onAdLoadStart();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Behaves the same as AdClickCallback. It exists so that positions 2, 3 and 4 get a separate
     * callback instance.
     */
    private class AdClickHandlerD implements ADCallback {
        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            BookReadingActivityNew.this.handleChapterAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }
    }

    /**
     * Records a click on an in-page ad. It uses the same position rules as reportPageAdView().
     * Unlike the chapter-content and chapter-end handlers, it stores the record even when no
     * runnable is found, and in that case the record has no source.
     */
    private void handleChapterAdClick(ClickModel adClickCallbackObject) {
        try {
            String chapterId = "null";
            ADRunnable reallyAdRunnable = null;
            PageContent pageInfo = null;
            try {
                pageInfo = readerView.getCurPageInfo();
                chapterId = pageInfo.getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Adv_Type advType = Adv_Type.none;
            Object adClickCallbackObjectData = adClickCallbackObject.getData();
            StatRecord sr = createPageEvent(ActionType.click, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);
            sr.addParamForAction("adID", adClickCallbackObject.getAdId());

            NativeAdResponse nar = null;
            if(pageInfo!=null){
                nar = pageInfo.getNativeAdResponse();
            }
            int adv_postion = 1;
            if(pageInfo != null && pageInfo.isAdvertPage() && pageInfo.hasAdvertPosition()){
                adv_postion = mapAdPosition(pageInfo.getAdvertPosition());
            }else if(nar != null && nar.getAdvStyle() == ADStyle.READER_PAGE_VERTICAL){
                adv_postion = 100;
            }

            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已点击,advMode=" + adv_postion);
            }
            sr.addParamForAction("position", getAdTypeName(adv_postion));
            sr.addParamForAction("type", getAdvTypeDesc());
            // Records whether the reader reached this page by sliding or by tapping.
            sr.addParamForAction("click_mode",this.readerView!=null&&this.readerView.isFromSliding()?"滑动":"点击");
            if (adv_postion == 1) {
                reallyAdRunnable = MainActivity.getPageAdRunnable();
            }else if(adv_postion == 2){
                reallyAdRunnable = MainActivity.getAlternatePageAdRunnable();
            } else if (adv_postion == 3) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(true);
            } else if (adv_postion == 4) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(false);
            } else if (adv_postion == 100) {
                reallyAdRunnable = MainActivity.getVerticalPageAdRunnable();
            }

            if(reallyAdRunnable!=null){
                advType = resolveAdvType(reallyAdRunnable,nar);
                sr.addParamForAction("source", GuideActivity.advTypeName(advType));
                if(adClickCallbackObjectData!=null&&reallyAdRunnable.getAdvType() == Adv_Type.self){
                    sr.addParamForAction("config", adClickCallbackObjectData);
                }
            }

            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()){
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_page_click(),adv_type=" + advType.name() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds the ad type that was actually served. A native response with a uuid key is matched to
     * the sub-runnable inside an AdvProxyByChapterPageV2 that produced it. The result is none, and
     * a log line is written, when the runnable is some other class or no sub-runnable matches that
     * uuid, even though the outer runnable has a type of its own. Without a uuid key, the
     * runnable's own type is used.
     */
    private Adv_Type resolveAdvType(ADRunnable adRunnable, NativeAdResponse nar){
        if(adRunnable == null){
            return Adv_Type.none;
        }
        Adv_Type advType = null;
        String adRunnableClsSimpleName = adRunnable.getClass().getSimpleName();
        if(nar!=null && StringUtil.isNotEmpty(nar.getUuidKey())){
            ADRunnable reallyAdRunnable = null;
            String uuid = nar.getUuidKey();
            if(adRunnable instanceof AdvProxyByChapterPageV2){
                AdvProxyByChapterPageV2 ardp02 = (AdvProxyByChapterPageV2) adRunnable;
                reallyAdRunnable = ardp02.getAdRunnableByNarUUID(uuid);
            }
            if(reallyAdRunnable!=null){
                advType = reallyAdRunnable.getAdvType();
            }else{
                advType = Adv_Type.none;
                Logger.e("ABCDEF123", TAG + "->getAdvTypeByADRunnable(),reallyAd is null" +
                        ",nar.getUuidKey()=" + uuid + ",ar.clsName=" + adRunnableClsSimpleName);
            }
        }else{
            advType = adRunnable.getAdvType();
        }
        return advType;
    }

    /**
     * Records a page-ad view and attaches the click callback to the runnable that serves this
     * position. Clicks on a page ad are therefore recorded only after its view has been reported
     * here.
     */
    private void reportPageAdView(PageContent pageInfo) {

        try {
            String chapterId = "null";
            try {
                chapterId = readerView.getCurPageInfo().getChapterId();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try{
                ReaderView currentPage = readerView.getCurrentReaderView();
                currentPage.startCheckTick(TAG,currentPage.getPageInfo());
            }catch (Exception e){
                e.printStackTrace();
            }

            StatRecord sr = createPageEvent(ActionType.view, null,"广告");
            sr.addParamForAction("chapter_id", chapterId);

            NativeAdResponse nar = null;

            if(pageInfo != null){
                nar = pageInfo.getNativeAdResponse();
            }

            // Position codes: 1 is the default, mapAdPosition() is used for advert pages that
            // carry a position, and 100 means a vertical native page. Codes other than 1, 2, 3, 4
            // and 100 select no runnable, so no source is added.
            int adv_postion = 1;

            if(pageInfo != null && pageInfo.isAdvertPage() && pageInfo.hasAdvertPosition()){
                adv_postion = mapAdPosition(pageInfo.getAdvertPosition());
            }else if(nar != null && nar.getAdvStyle() == ADStyle.READER_PAGE_VERTICAL){
                adv_postion = 100;
            }

            if(AppConfig2.isDebugModel()){
                ToastUtil.show(this,"插屏~广告已展示,advMode=" + adv_postion);
            }

            if(nar!=null){
                sr.addParamForAction("adID", nar.getAdId());
            }

            sr.addParamForAction("position", getAdTypeName(adv_postion));
            sr.addParamForAction("type", getAdvTypeDesc());

            ADRunnable reallyAdRunnable = null;
            if (adv_postion == 1) {
                reallyAdRunnable = MainActivity.getPageAdRunnable();
            }else if(adv_postion == 2){
                reallyAdRunnable = MainActivity.getAlternatePageAdRunnable();
            } else if (adv_postion == 3) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(true);
            } else if (adv_postion == 4) {
                reallyAdRunnable = PageBuilder.getAdvertRunnable(false);
            } else if (adv_postion == 100) {
                reallyAdRunnable = MainActivity.getVerticalPageAdRunnable();
            }
            // Both callbacks are created once and reused for every later page view.
            if(adCallback==null){
                adCallback = new AdClickCallback();
            }
            if(altAdCallback==null){
                altAdCallback = new AdClickHandlerD();
            }
            Adv_Type advType = Adv_Type.none;

            if(reallyAdRunnable!=null){

                // Positions 2, 3 and 4 get AdClickHandlerD and the rest get AdClickCallback. Both
                // forward clicks to handleChapterAdClick(), so the stat they write is the same.
                if(adv_postion == 2||adv_postion == 3||adv_postion == 4){
                    reallyAdRunnable.setCallback(altAdCallback);
                }else {
                    reallyAdRunnable.setCallback(adCallback);
                }
                advType = resolveAdvType(reallyAdRunnable,nar);
                sr.addParamForAction("source", GuideActivity.advTypeName(advType));
                // The self check uses the runnable's own type, not the resolved type.
                if(nar!=null&&reallyAdRunnable.getAdvType() == Adv_Type.self){
                    sr.addParamForAction("config", nar);
                }
            }

            StatUploader.addToDB(sr);
            if(AppConfig2.isDebugModel()) {
                Logger.e("ABCDEF123", TAG + "->all_upload_tj_page_view(),adv_type=" + advType.name() + ",sr=" + JsonUtil.getGson().toJson(sr));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // The level extra is relative to the broadcast's scale extra and is passed on
                // unscaled.
                int current = intent.getExtras().getInt("level");
                batteryView.setPower(current);
            }
        }

    }

}
