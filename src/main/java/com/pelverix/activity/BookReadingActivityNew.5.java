package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import app.data.UrlInfo;
import app.reader.ChapterCallback;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;
import buy.BuyType;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.iflytek.cloud.SpeechUtility;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.BookChapter;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.wdiget.CurlView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.Book;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.JumpTarget;
import com.pelverix.model.SecondaryTitle;
import com.pelverix.model.VipInfo;
import com.pelverix.service.SettingService;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.LandOpener;
import com.pelverix.util.TtsManager;
import com.yq.adt.ADCallback;
import com.yq.adt.Adv_Type;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import commonutil.ToastUtil;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import pub.devrel.easypermissions.EasyPermissions;
import roboguice.inject.InjectView;
import theme.ThemeManager;

public class BookReadingActivityNew extends R2cActivity implements
        ChapterCallback, View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
		SeekBar.OnSeekBarChangeListener,ErrorHandler,ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();
    public static final EventScope LOGGER = new EventScope(BookReadingActivityNew.class.getName());

    @InjectView(R.id.act_book_reading_layout)
	private volatile SimpleReaderView readerView;

	@InjectView(R.id.act_book_reading_rd_layout)
	View rdLayout;

	@InjectView(R.id.act_book_reading_rd_layout_close_iv)
	View rdLayoutCloseIv;

	@InjectView(R.id.act_book_reading_progress_loading)
	View progressLoadingView;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro)
	ProgressBar progressBar;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
	ProgressBar nightProgressBar;

    @InjectView(R.id.layout_reader_bottom_menu_top_left_layout)
    View bottomMenuTopLeftLayout;
    @InjectView(R.id.layout_reader_yuyin_menu_root)
    View yuyinMenuRoot;

    @InjectView(R.id.act_book_reading_cur_time_tv)
    TextView curTimeText;

	FontThemeAdapter fontThemeAdapter;

    private static volatile ReaderStyle readerConfig=null;

    private static List<BookChapter> chapterList=null;

    private static String cachedBookKey="";

    /**
     * Keeps one chapter list shared by all instances of this screen. The call does nothing when
     * the list is null or empty or the book ID is empty. A list for the cached book key (compared
     * ignoring case) always replaces the held one. A list for any other book is taken only when
     * nothing is held yet, so a stored list is not overwritten by another book's chapters.
     */
    public static void cacheChapters(String bookID,List<BookChapter> chapterList){
        if(chapterList!=null && chapterList.size()!=0 && !StringUtil.isEmpty(bookID)){
            if(StringUtil.isNotEmpty(BookReadingActivityNew.cachedBookKey) && BookReadingActivityNew.cachedBookKey.equalsIgnoreCase(bookID)){
                BookReadingActivityNew.chapterList=chapterList;
            }else{
                if(BookReadingActivityNew.chapterList==null || BookReadingActivityNew.chapterList.size()==0)
                    BookReadingActivityNew.chapterList=chapterList;
            }
        }
    }

	private class BatteryReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// The battery level is read from the "level" extra of the sticky battery broadcast and
			// passed to the battery indicator as is.
			if (Intent.ACTION_BATTERY_CHANGED.equals(action))
			{
				int level = intent.getExtras().getInt("level");

				batteryView.setPower(level);
			}
		}
	}

    /**
     * Shows the play icon while speech is paused and the pause icon otherwise. The tint follows
     * night mode so the icon stays visible on either background.
     */
    private void refreshPlayIcon() {
        if (speechHelper.isPaused()) {
            playOrPauseImage.setImageResource(R.drawable.yunyin_play);
        } else {
            playOrPauseImage.setImageResource(R.drawable.yunyin_pause);
        }

        if (ReaderStyle.isNightMode()) playOrPauseImage.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
        else
            playOrPauseImage.setColorFilter(getResources().getColor(R.color.col_353C46));
    }

    private Map<String, String> buildAdExtras() {
        Map<String, String> extras = new HashMap<>();
        extras.put("_s_from_m_address_e_", PageName.yu_du.name());
        extras.put("KEY_FROM_PAGE_HISTORY", SupperActivity.getFromPageHistory(getIntent(), null));
        Map<String, Object> pageParams = buildPageParams();
        // The URL parameters are added as JSON only when there are some, so the extras never carry
        // an empty parameter entry.
        if (pageParams != null && pageParams.size() > 0) {
            extras.put("KEY_FROM_URL_PARAMS", JsonUtil.getGson().toJson(pageParams));
        }
        return extras;
    }

    @InjectView(R.id.layout_reader_yuyin_page_play_or_pause)
    ImageView playOrPauseImage;
    @InjectView(R.id.layout_reader_yuyin_page_pre)
    ImageView pagePreImage;
    @InjectView(R.id.layout_reader_yuyin_page_next)
    ImageView pageNextImage;
    @InjectView(R.id.layout_reader_yuyin_exit)
    View yuyinExit;
    @InjectView(R.id.layout_reader_yuyin_speaker_more)
    View speakerMoreView;
    @InjectView(R.id.layout_reader_yuyin_speaker_1)
    TextView speaker1Text;
    @InjectView(R.id.layout_reader_yuyin_speaker_2)
    TextView speaker2Text;
    @InjectView(R.id.layout_reader_yuyin_speaker_3)
    TextView speaker3Text;
    @InjectView(R.id.layout_reader_bottom_menu_comments_count)
    TextView commentsCountText;
    @InjectView(R.id.layout_reader_share_btn)
    View shareBtn;

    @InjectView(R.id.layout_reader_share_root_layout)
    View shareRootLayout;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.layout_reader_share_top_close_iv)
    View shareCloseView;

	private volatile TtsManager speechHelper;
	    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;

    @InjectView(R.id.act_book_reading_rd_close)
    View luckyCloseView;

    @InjectView(R.id.layout_reader_advert_content_iv)
    ImageView advertContentImage;

    @InjectView(R.id.layout_reader_advert_top_banner_iv)
    LinearLayout advertTopBannerLayout;

    @InjectView(R.id.layout_reader_advert_tmp_1_tmp_two)
    View advertTmpLayout;

    @InjectView(R.id.act_book_reading_gdt_banner_close_iv_layout)
    ViewGroup bannerCloseLayout;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_bottom_menu_night)
    View bottomMenuNight;
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView bottomMenuNightText;
    ImageView logoImage;
    ViewGroup menuContainer;
    Bitmap backgroundBitmap;
    SecondaryTitle advertConfig;
    FailModel failModel;
    PresentModel presentModel;

    @InjectView(R.id.layout_reader_progress_chapter_pre)
    View chapterPreView;
    @InjectView(R.id.layout_reader_progress_chapter_next)
    View chapterNextView;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;

    private volatile int bannerAdState;

    /**
     * Only ad clicks are forwarded, and they go to the handler of the activity held in the field.
     * That field must be set before a click arrives. Present, dismiss and fail events are ignored.
     */
    private class BookAdCallback implements ADCallback {

        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel model) {

        }

        @Override
        public void onAdClick(ClickModel model) {
            activity.handleReaderAdClick(model);
        }

        @Override
        public void onAdDismissed(DismissModel model) {

        }

        @Override
        public void onAdFailed(FailModel model) {

        }
    }

    private void afterBatchBuy() {
        setBuyType(BuyType.batch_buy);
        hideBuyPanel();
        // 0 and 8 are View.VISIBLE and View.GONE. The buy dialog is hidden only if it is showing,
        // before the bottom menu is toggled.
        if (this.buyDialogView.getVisibility() == 0) {
            this.buyDialogView.setVisibility(8);
        }
        toggleBottomMenu();
    }

    @Override
    public void onClick(View v) {
        // The branches above super.onClick handle their views without calling the base class.
        // Every view after it goes through super.onClick first.
        if (v == rdLayout) {
            startActivity(R1Activity.createIntent(this, this.getClass().getName()));
            return;
        }
        if (v == rdLayoutCloseIv) {
            rdLayoutState.set(1);
            rdLayout.setVisibility(View.GONE);
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_more_setting) {//更多里面的阅读设置
            this.dismissPopupWindow();
            startActivity(BookReadSetting.createIntent(this,readerConfig,getCurrentBook()));
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_download_chapters) {//章节下载
            // Chapter lookup order: first the chapter ID from the current page text, then the
            // chapter index from the page's read record, then the reader's current record, then 0.
            // If the reader view is null the index stays -1. Lookup errors are only logged, and
            // the download screen still opens.
            int cIndex=-1;
            int currentPageIndex=0;
            String currentChapterID=null;
            try{
                if(readerView!=null){
                    PageContent pageContent=readerView.getCurPageInfo();
                    if(pageContent!=null){
                        currentChapterID=pageContent.getText();
                        ReadRecord readRecord1=pageContent.getReadRecord();
                        cIndex=readRecord1!=null?readRecord1.getChapterIndex():-1;
                    }
                    if(cIndex==-1){
                        ReadRecord readRecord=readerView.getCurrentReaderRecord();
                        cIndex=readRecord!=null?readRecord.getChapterIndex():currentPageIndex;
                    }
                }
            }catch(Exception e){
                e.printStackTrace();
            }
            if(StringUtil.isNotEmpty(currentChapterID)) {
                startActivity(BatchDownloadActivity.newIntentByChapterId(this,this.getCurrentBook(),  currentChapterID));
            }else {
                startActivity(BatchDownloadActivity.newIntentByChapterIndex(this,this.getCurrentBook(),  cIndex));
            }
            return;
        }
        if (vipAdvert==v){
            // The literal text "null" is sent as the chapter ID whenever the current page cannot
            // be read, so the stat record always has a chapter_id value.
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(this.createPageEvent(ActionType.click,null,"去广告_button").addParamForAction("chapter_id",chapterID));
            openRemoveAds();
            return;
        }
        if (bannerCloseLayout==v){
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            // The close click is recorded with position, book and ad source before the ad dialog
            // opens.
            StatRecord record=this.createPageEvent(ActionType.click,null,"关闭广告_button").addParamForAction("chapter_id",chapterID);
            record.addParamForAction("position","底部");
            record.addParamForAction("book_id",this.getCurrentBook().getBookID());
            record.addParamForAction("source", GuideActivity.advTypeName(currentAdvType()));
            StatUploader.addToDB(record);
            showAdDialog(this,"onClick()");
            return;
        }
        super.onClick(v);
        Book currentBook = this.getCurrentBook();
        if (v==this.advertContentImage){
            // A self-served banner is reported and opened only when an ad config was loaded. The
            // landing target carries the page-origin extras.
            if (this.advertConfig!=null){
                uploadBannerClick(Adv_Type.self);
                JumpTarget jumpTarget=this.advertConfig.getLand();
                jumpTarget.setTempIntentData(buildAdExtras());
                LandOpener.dispatchLand(this,jumpTarget);
            }
            return;
        }
        if (v==this.audioEntrance){
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(this.createPageEvent(ActionType.click,null,"幸运折扣_button").addParamForAction("chapter_id",chapterID));
            startActivity(R1Activity.createIntent(this, "阅读界面-折扣入口"));
            return;
        }
        if (v==this.luckyCloseView){
            String chapterID="null";
            try{
                chapterID=readerView.getCurPageInfo().getText();
            }catch(Exception e){
                e.printStackTrace();
            }
            StatUploader.addToDB(this.createPageEvent(ActionType.click,null,"关闭幸运折扣_button").addParamForAction("chapter_id",chapterID));
            audioEntrance.setVisibility(View.GONE);
            // Marks today's discount as dismissed after hiding the entrance.
            AppPreferences.markNewUserDiscountToday();
            return;
        }
        // The click is consumed so a tap inside the share panel does not reach any later branch.
        if (v == this.shareBottomLayout){//分享底部
            return;
        }
        if (this.buyDialogView==v){//购买提示弹窗
            // The flag drops from 1 to 0, so one pending buy triggers at most one reload. Reading
            // restarts only when the current page has no segments to show.
            if (this.pendingBuyFlag.get()==1){
                this.pendingBuyFlag.decrementAndGet();
                PageContent curPageContent=readerView.getCurPageInfo();
                if(curPageContent==null || curPageContent.getSegments()==null || curPageContent.getSegments().size()<=0){
                    this.startBookOpenInit(this.createProgressRecord(), false,"onClick(buyBookDialogLayout)");
                }
            }
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_book_detail) {//更多-->书籍详情
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "书籍详情");
            this.dismissPopupWindow();
            this.startActivity(BookDetailsActivity.createIntent(this, currentBook, BookReadingActivityNew.class.getSimpleName() + "_" + currentBook.getBookTitle() + "_" + currentBook.getBookType().name() + "_" + currentBook.getBookFrom()));
            toggleBottomMenu();
            return;
        }
        if (v == this.speaker1Text || v == this.speaker2Text || v == this.speaker3Text) {
            selectVoice((TextView) v,true);
            return;
        }
        if (v == this.playOrPauseImage) {
            if (this.speechHelper != null) {
                // A tap while speaking pauses. A tap while paused, or before any playback,
                // prepares the engine first if needed and then plays. In any other play state
                // nothing changes except the redraw and the icon refresh.
                if (this.speechHelper.isSpeaking()) {
                    this.speechHelper.pause();
					DroidUtil.reportEventWithKeyValue("Speaking_Operation", "暂停");
				} else if (speechHelper.isPaused() || this.speechHelper.getPlayState() == TtsManager.PlayState.none) {
                    if (this.speechHelper.isPrepared()) {
                        this.speechHelper.play();
                    } else {
						this.speechHelper.prepare();
						this.speechHelper.play();
                    }
					DroidUtil.reportEventWithKeyValue("Speaking_Operation", "播放");
				}
                // Redraws so the highlighted segment matches the new speech state.
                readerView.reDraw(this.speechHelper.getSpeakingSegment());
                refreshPlayIcon();
            }
            return;
        }
        if (v == this.pagePreImage) {
            // The speech chapter-change flag is set before the boundary check, so it stays set
            // even when the first-chapter toast stops the move.
            speechChapterChanged.set(true);
            if (ReaderStyle.isNightMode()) this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
            else
                this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.col_353C46));
            if (readerView != null && readerView.getHelper() != null) {
                if (readerView.getHelper().isFirstChapter()) {
                    ToastUtil.show(this, "当前已是第一章");
                    return;
                }

                ReadRecord readRecord = readerView.getCurrentReaderRecord();

                if (readRecord != null) {
                    changeChapterIndex(readRecord.getChapterIndex() - 1);
				    DroidUtil.reportEventWithKeyValue("Speaking_Operation", "上一章");
                }
            }
            return;
        }
        if (v == this.pageNextImage) {
            // As with the previous chapter, the flag is set before the last-chapter check.
            speechChapterChanged.set(true);
            if (ReaderStyle.isNightMode()) this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.ls_b_r_img_col_night));
            else
                this.playOrPauseImage.setColorFilter(getResources().getColor(R.color.col_353C46));
            if (readerView != null && readerView.getHelper() != null) {
                if (readerView.getHelper().isLastChapter()) {
                    ToastUtil.show(this, "当前已是最后一章");
                    return;
                }
                ReadRecord readRecord = readerView.getCurrentReaderRecord();
                if (readRecord != null) {
                    changeChapterIndex(readRecord.getChapterIndex() + 1);
				}
				DroidUtil.reportEventWithKeyValue("Speaking_Operation", "下一章");
			}
			return;
		}

		if(v==this.shareCloseView){//关闭分享
            closeSharePreview();
			return;
		}
		if (v==shareBtn){
            shareSelectText();
			return;
		}

		if (v == speakerMoreView) {//打开语音引擎设置
            // Speech is paused before the engine settings screen opens. Failures to open it are
            // only logged.
            try {
                if (this.speechHelper != null) {
                    this.speechHelper.pause();
                }
                SpeechUtility.getUtility().openEngineSettings("tts");
            } catch (Exception es) {
                es.printStackTrace();
            }
            return;
        }
        if (v == this.bottomMenuMore) {
			DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "更多");
            rotateMoreIconForward();
            showMorePanel();
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_market_tv) {//更多里面的书签
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "添加书签");
            this.dismissPopupWindow();
            this.addBookmark();
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_share) {//更多-》分享
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "分享本书");
            this.dismissPopupWindow();
            // The previous share bitmap is recycled before new share info is set and the dialog
            // shown. The bottom menu closes only if it is open.
            this.readerHelper.recycleBitmap();
            this.readerHelper.setBookShareInfo(currentBook);
            this.readerHelper.showShareDialog();
            if(this.bottomMenuRoot.getVisibility()==View.VISIBLE){
                this.toggleBottomMenu();//到分享时，关闭菜单
            }
            return;
        }
        if (v.getId() == R.id.popup_book_reading_menu_search_tv) {//更多-》全文搜索
            DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "全文搜索");
            this.dismissPopupWindow();
            toggleBottomMenu();
            // 0x72 is the request code for the search result.
            startActivityForResult(BookReadSearchActivity.createIntent(this, currentBook), 0x72);
			return;
		}

		if (v == this.fontSizeReduce) {
			decreaseFontSize();
			return;
		}
		if (v == this.fontSizePlusView) {
			increaseFontSize();
			return;
		}
		if (v == this.bottomMenuDir) {//底部目录菜单
			DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click","目录");
			ReadRecord readRecord = this.readerView.getCurrentReaderRecord();
			// Without a reader record there is no chapter index to open the directory at, so the
			// user only gets a toast.
			if (readRecord == null) {
				ToastUtil.show(this, "helper 未初始化成功！");
				return;
			}
			toggleBottomMenu();
			// 10 is the request code for the directory result, opened at the current chapter
			// index.
			startActivityForResult(BookDirNewActivity.createReadingIntent(this, currentBook, readRecord.getChapterIndex()), 10);
			return;
		}
        if (v == this.bottomMenuOptions) {//显示阅读设置
            DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click","设置");
            PageContent pageContent=readerView.getCurPageInfo();
            CurlView.logPageInfoText(tag,pageContent);
            toggleBottomMenu();
            this.toggleStylePanel();
            return;
        }
        if (v == this.bottomMenuYunyin) {//点击朗读
            DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click","朗读");
            this.startOrResumeTts();
            DroidUtil.reportEvent(this,"Speaking_PV");
            return;
        }
        if (v == this.bottomMenuComments) {//点击评论
			DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "评论");
            // Online books open discussion for the chapter on the current page. Local file types
            // (EPUB, PDF, TXT, PDFV2, EBK2, UMD) open the web community page. All other types open
            // the book club comments, flagged for cartoon books. The comment count badge is hidden
            // after any of these.
            Book.BookType bookType = currentBook.getBookType();
            if (bookType == Book.BookType.ONLINE) {//线上书籍
                ReadRecord rr=readerView.getCurPageInfo().getReadRecord();
                String cid = this.readerView.getHelper().getChapterIdAt(rr.getChapterIndex());
                String cpName = this.readerView.getHelper().getChapterTitleAt(rr.getChapterIndex());
				DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "章节评论");
                startActivity(BookReadChapterDiscussActivity.createIntent(this, cid, cpName, currentBook));
            } else {
                if (bookType == Book.BookType.EPUB||bookType==Book.BookType.PDF||bookType==Book.BookType.TXT||bookType==Book.BookType.PDFV2||bookType==Book.BookType.EBK2||bookType==Book.BookType.UMD) {
                    String url = UrlInfo.makeCheckTokenUrl("http://m.bookapp.example/client/community/home/", currentBook.getBookID());
                    startActivity(WebViewActivity.createIntent(this, currentBook.getBookTitle(), url, false));
                } else {
                    BookSummary2 bookSummary2 = new BookSummary2(currentBook.getBookID(), currentBook.getBookDesc(), currentBook.getBookTitle(), currentBook.getBookCoverURL(), 0);
                    bookSummary2.setCartoon(currentBook.isCartoonBook());
                    startActivity(BookClubSpecialActivity.createCommentIntent(this, bookSummary2, bookSummary2.isCartoon()));
                }
            }
            this.commentsCountText.setVisibility(View.GONE);
            return;
        }

        if (v == this.bottomMenuNight) {//日夜间
            // The night state is read from the theme before it is switched, so the reader config
            // is given the new state (!isNight). The dialog timestamp is updated before the forced
            // reader refresh.
            boolean isNight="night".equals(ThemeManager.getInstance().getTheme());
			DroidUtil.reportEventWithKeyValue("Read_Tabbar_Click", isNight? "白天":"黑夜");
            String newTheme=isNight?"day":"night";
            ThemeManager.getInstance().setTheme(newTheme);
            this.sendEvent(new AppEvent(EventScope.any,SettingService.WHAT_THEME_CHANGED));
            if(readerConfig!=null){
                readerConfig.setNightMode(!isNight);
            }
            this.applyStatusBarColor();
            this.toggleBottomMenu();
            this.lastDialogTime.set(System.currentTimeMillis());
            this.refreshReader(true);
            return;
        }

        if (v == this.bottomMenuRoot) {//点击遮罩层
            toggleBottomMenu();
            return;
        }

        if (v == this.styleRoot) {//点击字号背景遮罩层
            this.toggleStylePanel();
            return;
        }

	    if (v==bottomMenuTopLeftLayout){//退出阅读器
        	this.exitReader();
        	return;
	    }

		if (v == this.moreSettingView) {//设置界面-更多
			this.toggleStylePanel();
			startActivity(BookReadSetting.createIntent(this,readerConfig, currentBook));
			return;
		}

		if (v == this.chapterNextView){//下一章
			DroidUtil.reportEventWithKeyValue("Read_Schedule_Click","下一章");
			if (readerView == null || this.readerView.getHelper() == null) {
				return;
			}
			if (this.readerView.getHelper().isLastChapter()) {
				ToastUtil.show(this, "当前已是最后一章");
				return;
			}
            ReadRecord readRecord=readerView.getCurrentReaderRecord();
            if(readRecord!=null){
                changeChapterIndex(readRecord.getChapterIndex()+1);
            }
            return;
        }

        if (v == this.chapterPreView){//上一章
			DroidUtil.reportEventWithKeyValue("Read_Schedule_Click","上一章");
			if (readerView == null || this.readerView.getHelper() == null) {
				return;
			}
			if (this.readerView.getHelper().isFirstChapter()) {
				ToastUtil.show(this, "当前已是第一章");
				return;
			}

            // Changes to the previous index only when a reader record exists. The first-chapter
            // check above keeps the index from going below the first chapter.
            ReadRecord currentReaderRecord = readerView.getCurrentReaderRecord();
            if(currentReaderRecord!=null) {
                changeChapterIndex(currentReaderRecord.getChapterIndex()-1);
            }
            return;
        }

        if (v==this.yuyinExit){//点击退出语音朗读
            this.resetReader();
            return;
        }

        if (v==this.yuyinMenuRoot){//点击语音菜单背景，隐藏语音菜单
            this.updateYuyinMenu(false,0);
            return;
        }

        if (v==buyButton2){//点击了底部购买MENU
            if (readerView==null || readerView.getHelper()==null) return;
            VipInfo vipInfo= AppPreferences.getVipInfo();
            int buyType=-1;
            // Buy types: 1 means the book is free (score 0 or less). 2 and 3 mean a VIP book with
            // VIP free time left, whole-book or per-chapter. 5 means per-chapter purchase. A paid
            // book that must be bought whole only refreshes the book info and returns before the
            // buy icon is updated.
            if(currentBook.getBookScore()<=0){
            	DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量下载");
                buyType=1;
            }else {
                if (currentBook.isVip() && vipInfo != null && vipInfo.getVipFreeTime() > 0) {
                    if (currentBook.isNeedBuyAll()) {
						DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量下载");
                        buyType = 2;
                    } else {
						DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量下载");
                        buyType = 3;
                    }
                } else {
                    if (currentBook.isNeedBuyAll()) {
                        DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "整本购买");
                        this.refreshBookInfo(currentBook);
                        return;
                    } else {
						DroidUtil.reportEventWithKeyValue("Read_Nav_Click", "批量购买");
                        buyType = 5;
                    }
                }
            }
            if (currentBook!=null){
                if (currentBook.isImportedBook()){
                    this.hideBuyIcon(false,"book.isImportedBook()");
                }
            }
            this.updateBuyIcon();
            // Free books run the batch flow only when they are online. The VIP types run it only
            // for online books that are not sold whole. Type 5 always runs it.
            if (buyType == 1) {//免费
                if (currentBook.getBookType() == Book.BookType.ONLINE) {
                    this.afterBatchBuy();
                }
            } else if ((buyType==2|| buyType == 3)){
                if(!currentBook.isNeedBuyAll() && currentBook.getBookType() == Book.BookType.ONLINE){
                    this.afterBatchBuy();
                }
            } else if(buyType==5){//批量购买
                this.afterBatchBuy();
            }
            return;
        }

    }

}
