package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ChapterItem;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.core.wdiget.SelectionView;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.model.BookNote;
import com.pelverix.model.FontTheme;
import com.pelverix.model.TouchListener;
import com.pelverix.model.UserStatus;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.ReadBookTask;
import com.pelverix.task.online.DownloadOnlineFreeBookTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.PathUtil;
import com.pelverix.util.SearchResult;
import com.pelverix.util.WindowOverlayUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.UMShareAPI;
import com.yq.adt.ADCallback;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import commonutil.NetworkUtil;
import commonutil.ToastUtil;
import app.reader.ChapterCallback;
import app.reader.PageBuilder;
import app.exception.DownloadException;
import ads.RewardRankInfo;
import dialog.DialogUtils;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.http.conn.ConnectTimeoutException;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * Reading screen. It opens a book through ReadBookTask and routes the results of the screens it
 * starts (directory, marks, notes, purchase, search, permissions) back into the reader.
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback,
		View.OnClickListener, View.OnTouchListener,
		AdapterView.OnItemClickListener,
		RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener,
		ErrorHandler, ReaderCallback,
 EasyPermissions.PermissionCallbacks {

	public static final String TAG=BookReadingActivityNew.class.getSimpleName();

	public static final EventScope LOGGER=new EventScope(BookReadingActivityNew.class.getName());

	/**
	 * Static, so every instance of this screen shares it with each ReadBookTask it starts.
	 */
	private static volatile ReaderStyle readerStyle;

	@InjectView(R.id.act_book_reading_layout)
	private volatile SimpleReaderView readerView;


	private volatile int shelfAddedState;

	@InjectView(R.id.act_book_reading_rd_layout_close_iv)
	View rdCloseView;

	private AtomicBoolean chapterNeedBuy;

	@InjectView(R.id.act_book_reading_progress_loading)
	View loadingView;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro)
	ProgressBar loadingProgressDay;

	@InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
	ProgressBar loadingProgressNight;




	@InjectView(R.id.layout_reader_style_content_group)
	ViewGroup styleContentGroup;

	@InjectView(R.id.layout_reader_style_root)
	ViewGroup styleRoot;


	@InjectView(R.id.layout_reader_style_seekbar_day)
	SeekBar styleSeekBarDay;



	@InjectView(R.id.layout_reader_style_seekbar_night)
	SeekBar styleSeekBarNight;

	FontThemeAdapter fontThemeAdapter;



	@InjectView(R.id.layout_reader_progress_seekbar_day)
	SeekBar progressSeekBarDay;

	@InjectView(R.id.layout_reader_progress_seekbar_night)
	SeekBar progressSeekBarNight;




	@InjectView(R.id.layout_reader_share_ban_shi_radio_group)
	RadioGroup shareStyleRadioGroup;

	@InjectView(R.id.layout_reader_share_bottom_layout)
	View shareBottomLayout;



	@InjectView(R.id.act_book_reading_rd_layout)
	View rdLayout;


	@InjectView(R.id.layout_reader_bottom_menu_night)
	View bottomMenuNight;


	@InjectView(R.id.layout_reader_bottom_vip_advert)
	ImageView vipAdvertIv;


	private boolean freeTipDisabled;


	/**
	 * Static and replaced on every applied PageBuilder, so it holds the chapter list of the book
	 * opened last in any instance.
	 */
	private static List<ChapterItem> chapters=null;

	private TouchListener touchListener;


	/**
	 * Set to the current time after each successful open in startBookOpenInitTask.
	 */
	private final AtomicLong lastOpenTime;

	private static String lastBookId="";

	private final AtomicBoolean buyInProgress;

	private final List<String> idList;

	private int awardUserTotal;


	@InjectView(R.id.act_read_sel_start_iv)
	ImageView selStartIv;

	@InjectView(R.id.act_read_sel_end_iv)
	ImageView selEndIv;

	@InjectView(R.id.act_read_sel_canvas_sv)
	SelectionView selectionView;

	@InjectView(R.id.layout_reader_style_font_size_plus)
	TextView fontSizePlusTv;

	@InjectView(R.id.layout_reader_bottom_menu_dir)
	View bottomMenuDir;

	@InjectView(R.id.layout_reader_yuyin_page_next)
	ImageView ttsPageNextIv;

	private boolean isOpeningBook;

	String pageSource;

	@InjectView(R.id.act_book_reading_gdt_banner_group)
	RelativeLayout bannerGroup;


	AdClickCallback adCallback;

	BookAdCallback bookAdCallback;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		refreshAdvertVisibility();
		final Book book=getCurrentBook();
		UMShareAPI.get(this).onActivityResult(requestCode, resultCode,data);
		// Handled before resetTargetCode(), and it returns whatever the result code is. The share
		// API above has already seen the result.
		if(requestCode==110){
			if (Build.VERSION.SDK_INT >= 23) {
				if (Settings.System.canWrite(this)) {
					startOrResumeTts();
				} else {
					ToastUtil.show(this, "未获取到权限，导致初始化失败！");
				}
			}
			return;
		}


		// Only a successful result stops here. Any other result falls through to the checks below.
		if(requestCode==41394){
			if(resultCode==RESULT_OK){
				loadVipInfo();
				return;
			}
		}

		// The search task runs asynchronously, and execution continues to resetTargetCode() and
		// the remaining checks.
		if (requestCode==114){
			if(data!=null){
				final SearchResult.SearchResultItem searchResultItem=(SearchResult.SearchResultItem)data.getSerializableExtra("search_result");
				if(searchResultItem==null) return;
				new ReadBookTask(this,book,readerStyle,searchResultItem.getChapterIndex(),searchResultItem.getTextIndex())
				{
					@Override
					protected void onSuccess(Object object) throws Exception {
						applyResult((PageBuilder)object);
					}

					@Override
					protected void onPreExecute() throws Exception {
						setBgLoadingViewVisible(true,"onActivityResult_GLOBAL_SEARCH");
					}
					protected void applyResult(PageBuilder pageBuilder) throws Exception
					{
						applyPageBuilder(pageBuilder);
					}

					@Override
					protected void onFinally() throws RuntimeException
					{
						setBgLoadingViewVisible(false,"onActivityResult_GLOBAL_SEARCH");
					}

					@Override
					protected void onException(Exception ex) throws RuntimeException
					{
						if(!handleExceptionDetail(ex,1,TAG+"_onActivityResult()")){
							super.onException(ex);
						}
					}
				}.execute();
			}
		}

		this.resetTargetCode();
		if (requestCode == 112) {
			if (Build.VERSION.SDK_INT >= 23) {
				if (Settings.System.canWrite(this)) {
					if(styleSeekBarDay!=null&&styleSeekBarDay.getVisibility()==View.VISIBLE) {
						// Floors the brightness at 5, so a slider at 0 applies 5.
						setScreenBrightness(Math.max(styleSeekBarDay.getProgress(), 5));
					}
					if(styleSeekBarNight!=null&&styleSeekBarNight.getVisibility()==View.VISIBLE){
						setScreenBrightness(Math.max(styleSeekBarNight.getProgress(), 5));
					}
				}
			}
			return;
		}
		// Purchase results are handled whatever the result code, before the RESULT_OK filter
		// below.
		if(requestCode==12){
			if(resultCode==RESULT_OK){
				//购买成功
				if(!this.freeTipDisabled&&PathUtil.isFreeReadWithAd(book.getBookID())){
					ToastUtil.show(this,"可在【阅读菜单】-【设置】中\n关闭“免费阅读（有广告）”功能");
				}
				int chapterIndex=data.getIntExtra("start_chapter_id_index",0);
				int oldChapterIndex=-1;
				if(readerView!=null){
					PageContent pageContent=readerView.getCurPageInfo();
					if(pageContent!=null&&pageContent.getReadRecord()!=null){
						ReadRecord readRecord2=pageContent.getReadRecord();
						if(readRecord2!=null){
							oldChapterIndex=readRecord2.getChapterIndex();
						}
					}
				}
				ReadRecord readRecord=new ReadRecord();
				readRecord.setChapterIndex(chapterIndex);
				readRecord.setBookId(book.getBookID());
				// Reading chapter 5 and buying 5 reopens nothing. Buying 3 reopens with the record
				// marked uploaded. Buying 7 opens 7 at its first page.
				if(oldChapterIndex!=-1){
					if(chapterIndex==oldChapterIndex){//如果购买的章节是当前章节，则不刷新Reader
						// This also skips refreshAfterBuy().
						return ;
					}
					if(oldChapterIndex>chapterIndex){
						readRecord.setUploaded(true);
					}else
					if(oldChapterIndex<chapterIndex){//如果是查看以下章节，需要设置从头开始读
						readRecord.setShowableIndex(0);
						readRecord.setIndexOfShowable(0);
					}
				}
				startBookOpenInitTask(readRecord,false,"onActivityResult(buy)");
				refreshAfterBuy(false);

			}else if(readerView!=null&&readerView.getHelper()!=null){
				BookChapter bookChapter;
				if(book!=null&&book.isNeedBuyAll()){
					try {
						ReadRecord re=readerView.getCurrentReaderRecord();
						if(re!=null) {
							// Cancelled purchase of a buy-all book: if the chapter after the
							// current one exists and costs coins, the screen closes. For example,
							// current index 4 checks index 5 only when 5 <= size-1.
							if(chapters!=null){
								int index=re.getChapterIndex()+1;
								if(index<=chapters.size()-1){
									bookChapter=chapters.get(index).getChapter();
									if(bookChapter.getCoin()>0){
										finish();
									}
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}else{
				// With no reader view or helper, a cancelled purchase closes the screen.
				finish();
			}
			return;
		}
		// Every request code below is acted on only after a successful result.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 10) {
			if ("ACTION_BOOK_DIR".equals(data.getAction())) {
				// A missing "index" extra reads as -1 and shows the error toast.
				int chapterIndex = data.getIntExtra("index", -1);
				if (chapterIndex >= 0) {
					changeChapterIndex(chapterIndex);
				} else {
					ToastUtil.show(this, "参数错误,请重试!chapterIndex=" + chapterIndex);
				}
			} else if ("ACTION_BOOK_MARK".equals(data.getAction())) {
				final BookGroupInfo bookGroupInfo = (BookGroupInfo) data.getSerializableExtra("data");
				if (bookGroupInfo == null) return;
				new ReadBookTask(this.getApplicationContext(),book,readerStyle,bookGroupInfo)
				{
					@Override
					protected void onSuccess(Object object) throws Exception {
						applyResult((PageBuilder)object);
					}

					@Override
					protected void onPreExecute() throws Exception {
						setBgLoadingViewVisible(true,"ACTION_BOOK_MARK");
					}
					protected void applyResult(PageBuilder pageBuilder) throws Exception
					{
						applyPageBuilder(pageBuilder);
					}

					@Override
					protected void onFinally() throws RuntimeException
					{
						setBgLoadingViewVisible(false,"ACTION_BOOK_MARK");
					}
				}.execute();
			} else if ("ACTION_BOOK_NOTE".equals(data.getAction())) {
				BookNote bookNote = (BookNote) data.getSerializableExtra("data");
				if (bookNote == null) return;
				ReadRecord curReadRecord = readerView.getCurrentReaderRecord();
				// Without a current record, a new one carrying only the book id is positioned at
				// the note's page start.
				if (curReadRecord == null) {
					curReadRecord = new ReadRecord();
					curReadRecord.setBookId(book.getBookID());
				}
				curReadRecord.setChapterIndex(bookNote.getChapterIndex());
				curReadRecord.setShowableIndex(bookNote.getPageStartShowableIndex());
				curReadRecord.setIndexOfShowable(bookNote.getPageStartIndexOfShowable());
				startBookOpenInitTask(curReadRecord, false,"onActivityResult(笔记)");
			}
		} else if (requestCode == 11) {
			BookNote bookNote = (BookNote) data.getSerializableExtra("data");
			PageBuilder.addNote(bookNote);
			refreshAfterNote(false);
		}else if (requestCode== 111){
			if (Build.VERSION.SDK_INT>=23) {
				if (Settings.canDrawOverlays(SupperApplication.getInstance())) {
					AppPreferences.setTipsForEye(true);
					WindowOverlayUtil.show(this);
					Map<String,String> map=new HashMap<String,String>();
					map.put("version_code",""+ SettingService.getVersionCode());
					MobclickAgent.onEventValue(SupperApplication.getInstance(),"EYE_COUNT_BY_OPEN",map,1);
				} else {
					ToastUtil.show(this,"未获取到“允许在其它应用的上层显示”权限，护眼模式将不能正常使用");
				}
			}
		}
	}

	/**
	 * The record always starts at the chapter's first page. Negative or out-of-range indexes, or
	 * an empty chapter list, return without opening anything.
	 */
	private void changeChapterIndex(int chapterIndex){
		if(chapterIndex<0) return;
		final Book book=getCurrentBook();
		ReadRecord readRecord=new ReadRecord();
		readRecord.setBookId(book.getBookID());
		readRecord.setChapterIndex(chapterIndex);
		readRecord.setShowableIndex(0);
		readRecord.setIndexOfShowable(0);
		if(chapters==null||chapters.size()==0||chapterIndex>=chapters.size()) return;
		if(book.getBookType()==Book.BookType.ONLINE){
			// Books that are free, or a global free status, skip every purchase check.
			if(book.hasFree()||UserStatus.hasGlobalFree()){
				startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(1)");
			}else{
				boolean needBuy=false;
				if(book.isVip()){
					VipMembership vipMembership=AppPreferences.getVipInfo();
					// A VIP book opens directly only when VIP info exists with free time above
					// zero. Otherwise it goes on to the per-chapter check.
					if(vipMembership==null||vipMembership.getVipFreeTime()<=0){
						needBuy=true;
					}
					if(!needBuy){
						startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(2)");
						return;
					}
				}
				BookChapter chapter=null;
				if(chapters==null&&this.readerView.getHelper()!=null){
					chapters=this.readerView.getHelper().getChapters();
				}
				int status;
				if(chapters!=null&&chapters.size()>0&&(chapterIndex<chapters.size())){
					chapter=chapters.get(chapterIndex).getChapter();
					// A chapter that is missing, costs no coins or is already downloaded opens
					// without purchase.
					if(chapter==null||chapter.getCoin()<=0||isChapterDownloaded(chapter)){
						needBuy=false;
					}else{
						// Purchase is required when auto-download for the computed pay number does
						// not return STATUS_OK.
						int payNum=R2aActivity.calcChapterPayInfo(chapter,chapter.getCoin(),book).getPayNum();
						status=DownloadOnlineFreeBookTask.canAutoDownload(chapter, book, payNum);
						needBuy=status!= DownloadOnlineFreeBookTask.STATUS_OK;
					}
				}else{
					needBuy=false;
				}
				if(needBuy){
					gotoBuyActivity(this,chapter,1, true, BookReadingActivityNew.class.getName());
				}else{
					startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(3)");
				}
			}
		}else{
			startBookOpenInitTask(readRecord,false,"procressChangeChapterIndex(4)");
		}
	}

	private void startBookOpenInitTask(final ReadRecord readRecord,final boolean needDownload,final String from){

		// A call made while a book is still opening is dropped, not queued. The flag is cleared
		// only in onFinally, which runs after success and after failure.
		if (isOpeningBook) return;
		final Book book=getCurrentBook();
		isOpeningBook=true;
		resetBookState(book);
		new ReadBookTask(this,book,readerStyle,readRecord,needDownload)
		{

			@Override
			protected void onSuccess(Object object) throws Exception
			{
				applyResult((PageBuilder)object);
			}

			@Override
			protected void onPreExecute() throws Exception
			{
				setBgLoadingViewVisible(true,"startBookOpenInitTask_"+from);
			}

			protected void applyResult(PageBuilder pageBuilder) throws Exception
			{
				// The book is re-read from the task first, so the code below sees the downloaded
				// version.
				if(this.isDownloadMode()){
					Book book= getBook();
					setCurrentBook(book,"BookOpenInitTask()");
					RewardRankInfo rewardRankInfo=getRewardRankInfo();
					if(rewardRankInfo!=null){
						awardUserTotal=rewardRankInfo.getAwardUserTotal();
					}
				}
				ReadRecord curReadRecord=getReadRecord();
				if(curReadRecord!=null){
					// A record at position 0/0 means the start of a chapter, so both progress bars
					// go back to 0.
					if(curReadRecord.getShowableIndex()==0&&curReadRecord.getIndexOfShowable()==0){
						progressSeekBarDay.setProgress(0);
						progressSeekBarNight.setProgress(0);
					}
				}

				// The free toast comes before the page is applied, and buyInProgress is set only
				// after it.
				if(this.isDownloadMode()){
					showFreeToast();
				}
				applyPageBuilder(pageBuilder);
				if(this.isDownloadMode()){
					buyInProgress.set(true);
				}
				if(chapterNeedBuy.get()){
					showPendingBuy();
				}
				final Book book=getCurrentBook();
				// shelfAddedState moves from 0 to 1 only for EPUB books, so the shelf is notified
				// at most once per instance.
				if(BookReadingActivityNew.this.shelfAddedState==0&&book!=null){
					if(book.getBookType()==Book.BookType.EPUB) {

						int index=getIntent().getIntExtra("book_index",-1);

						BookShelfFragment.notifyBookOpened(book.getBookID(),BookReadingActivityNew.this,index);
						BookReadingActivityNew.this.shelfAddedState=1;
					}
				}
				BookReadingActivityNew.this.lastOpenTime.set(System.currentTimeMillis());
			}

			@Override
			protected void onException(Exception ex) throws RuntimeException {
				Book curBook=getCurrentBook();
				// In download mode, a network-type failure on an online book shows a network
				// dialog. Dismissing it closes the screen and skips the generic handling below.
				if(this.isDownloadMode()&&curBook.getBookType()== Book.BookType.ONLINE){
					if(!NetworkUtil.isAvailable(SupperApplication.getInstance())||ex instanceof UnknownHostException||ex instanceof SocketTimeoutException||ex instanceof ConnectException||ex instanceof ConnectTimeoutException||ex instanceof DownloadException){
						SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示", "网络不好,请检查网络设置\n重新获取","关闭", new DialogUtils.DialogCloseListener() {
							@Override
							public void onDismiss(Context context, Bundle data) {
								BookReadingActivityNew.this.finish();
							}
						} , null);
						return;
					}
				}
				if(!handleExceptionDetail(ex,1,TAG+"_startBookOpenInitTask("+from+")")){
					SupperActivity.showMessageDialog(BookReadingActivityNew.this, "错误提示", getErrorMessage(ex),
							"关闭", new DialogUtils.DialogCloseListener() {
								@Override
								public void onDismiss(Context context, Bundle data) {
									BookReadingActivityNew.this.finish();
								}
							}, null);
				}
			}


			@Override
			protected void onFinally() throws RuntimeException
			{
				isOpeningBook=false;
				if(this.isDownloadMode()){
					updateBookInfo(getCurrentBook());
				}
				// The chapter list is filled only when empty. The shared static list comes first,
				// then the reader's own list.
				if(chapterItems==null
						||chapterItems.size()==0){
					if(chapters!=null&&chapters.size()>0){
						setChapterList(chapters);
					}else{
						if(getReader()!=null&&getReader().getChapters()!=null){
							setChapterList(getReader().getChapters());
						}
					}
				}
				// In download mode, when isFinished() is true the overlay stays up and a
				// loading-timeout message is posted after 50000 ms, which is 50 s.
				if(this.isDownloadMode()){
					if(!isFinished()) {
						setBgLoadingViewVisible(false, "startBookOpenInitTask-2");
					}else{
						sendEmptyMessageDelayed(SettingService.WHAT_LOADING_TIMEOUT,50000);
					}
				}else {
					setBgLoadingViewVisible(false, "startBookOpenInitTask-3");
				}
				refreshReaderIfNeeded(false);
				fetchFreeBookList();
				updateCommentsCount(true);
				if(this.isDownloadMode()){
					showPendingBanner();
				}
			}
		}.execute();
	}

	/**
	 * Visibility is changed only when it differs from the current value.
	 */
	private void setBgLoadingViewVisible(boolean visible,String from){
		Logger.e(tag ,"setBgLoadingViewVisible("+visible+"),from="+from);
		if(visible){
			if(isNightMode()){
				if(loadingProgressDay.getVisibility()!=View.GONE) {
					loadingProgressDay.setVisibility(View.GONE);
				}
				if(loadingProgressNight.getVisibility()!=View.VISIBLE) {
					loadingProgressNight.setVisibility(View.VISIBLE);
				}
				// Night mode uses a fixed, half-transparent (alpha 0x80) dark backdrop instead of
				// the theme background.
				loadingView.setBackgroundColor(0x800F0F0F);
			}else{
				if(loadingProgressDay.getVisibility()!=View.VISIBLE) {
					loadingProgressDay.setVisibility(View.VISIBLE);
				}
				if(loadingProgressNight.getVisibility()!=View.GONE) {
					loadingProgressNight.setVisibility(View.GONE);
				}
				// Day mode uses the theme background, with theme id "1" when no reader listener
				// exists. Errors are only printed, so the overlay is still shown.
				try {
					FontTheme fontTheme=ThemeManager.getThemeById(getReaderListener()!=null?getReaderListener().getThemeId():"1");
					if(fontTheme.getBgRes()>0){
						loadingView.setBackgroundResource(fontTheme.getBgRes());
					}else{
						loadingView.setBackgroundColor(fontTheme.getBgColor());
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if(loadingView.getVisibility()!=View.VISIBLE) {
				loadingView.setVisibility(View.VISIBLE);
			}
		}else{
			if(loadingView.getVisibility()!=View.GONE) {
				loadingView.setVisibility(View.GONE);
			}
		}
	}

	private void applyPageBuilder(PageBuilder pageBuilder){
		if(pageBuilder==null) return;
		final Book book=getCurrentBook();
		setReaderStyle(pageBuilder.getReaderStyle());
		// The static chapter list is replaced here as well.
		setChapterList(chapters=pageBuilder.getChapters());
		if(book!=null){
			lastBookId=book.getBookID();
		}
		// The helper must be set before the first page loads. If that load fails, the error is
		// printed and the progress is still updated.
		readerView.setHelper(pageBuilder);
		onHelperUpdated();
		try {
			readerView.loadCurPageInfoByFirst(TAG+"_updateHelper()");
			onFirstPageLoaded();
		} catch (Exception e) {
			e.printStackTrace();
		}
		updateReadProgress();
		// attach the touch listener only once
		if(readerView!=null&&readerView.getMyTouchListener()==null){
			readerView.setMyTouchListener(touchListener);
		}
	}

	/**
	 * Click events go through the activity field, which must be assigned before any click arrives.
	 * Dismiss, fail and present events are ignored.
	 */
	private class ChapterAdCallback implements ADCallback {
		BookReadingActivityNew activity;
		@Override
		public void onAdClick(ClickModel model) {
			activity.handleBookAdClick(model);
		}

		@Override
		public void onAdDismissed(DismissModel model) {

		}

		@Override
		public void onAdFailed(FailModel model) {

		}

		@Override
		public void onAdPresent(PresentModel model) {

		}
	}

	/**
	 * Like ChapterAdCallback, but the click goes to the reader-ad handler and needs the activity
	 * field set.
	 */
	private class BookAdCallback implements ADCallback{
		BookReadingActivityNew activity;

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

		@Override
		public void onAdPresent(PresentModel model) {

		}
	}

	/**
	 * Inner class, so clicks reach the enclosing activity without a separate field. The other
	 * events are ignored.
	 */
	private class AdClickCallback implements ADCallback{
		@Override
		public void onAdClick(ClickModel model) {
			BookReadingActivityNew.this.handleChapterAdClick(model);
		}

		@Override
		public void onAdDismissed(DismissModel model) {

		}

		@Override
		public void onAdFailed(FailModel model) {

		}

		@Override
		public void onAdPresent(PresentModel model) {

		}
	}

	private class BatteryReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			if("android.intent.action.BATTERY_CHANGED".equals(intent.getAction())){
				// The battery view is updated from the "level" extra of each battery-changed
				// broadcast.
				int level=intent.getExtras().getInt("level");
				BookReadingActivityNew.this.batteryView.setPower(level);
			}
		}
	}

}
