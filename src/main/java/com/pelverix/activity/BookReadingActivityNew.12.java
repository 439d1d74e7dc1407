package com.pelverix.activity;

import app.dialog.ShieldBackDialog;
import app.reader.ChapterCallback;
import app.stats.StatUploader;
import analytics.ActionType;
import state.BuyType;
import state.ExistsState;
import state.LoadState;
import commonutil.DateUtil2;
import commonutil.StringUtil;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterBuyInfo;
import com.pelverix.model.PromoItem;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.FreeTimeCache;
import com.pelverix.task.GetBookShelfBannerTask;
import com.pelverix.task.LoadStoredValueTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.util.AppPreferences;
import com.yq.adt.ADCallback;
import com.yq.adt.ADRunnable;
import com.yq.adt.Adv_Type;
import com.yq.adt.NativeAdResponse;
import com.yq.adt.impl.ClickModel;
import com.yq.adt.impl.DismissModel;
import com.yq.adt.impl.FailModel;
import com.yq.adt.impl.PresentModel;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import recharge.Discount;
import recharge.RechargeConfig;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

public class BookReadingActivityNew extends R2cActivity implements ChapterCallback, View.OnClickListener,
        View.OnTouchListener, AdapterView.OnItemClickListener, RadioGroup.OnCheckedChangeListener,
        SeekBar.OnSeekBarChangeListener, ErrorHandler, ReaderCallback, EasyPermissions.PermissionCallbacks{
    public static final String TAG = BookReadingActivityNew.class.getSimpleName();
    public static final EventScope EVENT_SCOPE = new EventScope(BookReadingActivityNew.class.getName());


    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;

    @InjectView(R.id.act_book_reading_rd_layout)
    View rdLayout;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduce;

    @InjectView(R.id.layout_reader_style_font_size_plus)
    TextView fontSizePlusView;

    @InjectView(R.id.layout_reader_style_seekbar_day)
    SeekBar daySeekBar;

    FontThemeAdapter fontThemeAdapter;

    @InjectView(R.id.layout_reader_bottom_menu_dir)
    View bottomMenuDir;

    @InjectView(R.id.layout_reader_bottom_menu_options)
    View bottomMenuOptions;

    private static List<com.pelverix.core.BookChapter> chapterList = null;

    private volatile String currentChapterId;

    private String detailContent ;

    @InjectView(R.id.act_book_reading_cur_time_tv)
    TextView curTimeText;

    @InjectView(R.id.layout_reader_bottom_menu_buy)
    ImageView buyButton2;

    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView bottomMenuNightTv;

    @Inject
    ReadRecordDao bookDb;

    /**
     * 缓存的幸运折扣信息
     */
    private final AtomicReference<Discount> pendingBanner;

    /**
     * 已经上报过浏览的按钮<key,"-">
     */
    private final Map<String, String> shownButtonKeys;

    private long bannerChangeTime = 0;

    private LoadState loadStatus;

    @InjectView(R.id.act_tabhost_audio_entrance)
    ViewGroup audioEntrance;
    @InjectView(R.id.act_book_reading_rd_close)
    View luckyCloseView;

    @InjectView(R.id.layout_reader_bottom_vip_advert)
    ImageView vipAdvert;

    @InjectView(R.id.layout_reader_bottom_vip_advert_first)
    ImageView vipAdvertFirst;

    ADRunnable adRunnable ;

    NativeAdResponse nativeAd ;

    private final List<String> buyedBookIds;

    AdClickCallback adCallback ;

    private ClickModel clickModel;
    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup banShiRadioGroup ;

    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout ;

    /**
     * activity must be assigned before a click arrives, because onAdClick calls it directly.
     */
    private class ChapterAdCallback implements ADCallback{
        BookReadingActivityNew activity;

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            this.activity.handleBookAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }


    /**
     * activity must be assigned before a click arrives, because onAdClick calls it directly.
     */
    private class BookAdCallback implements ADCallback{
        BookReadingActivityNew activity ;

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            this.activity.handleReaderAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }



    /**
     * As an inner class this callback always reaches the enclosing activity, so it needs no
     * activity field.
     */
    private class AdClickCallback implements ADCallback{

        @Override
        public void onAdPresent(PresentModel presentModel) {

        }

        @Override
        public void onAdClick(ClickModel clickModel) {
            handleChapterAdClick(clickModel);
        }

        @Override
        public void onAdFailed(FailModel failModel) {

        }

        @Override
        public void onAdDismissed(DismissModel dismissModel) {

        }
    }

    private class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(Intent.ACTION_BATTERY_CHANGED.equals(action)){
                // "level" is read from the ACTION_BATTERY_CHANGED extras, and any other action is
                // ignored.
                int level =  intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }

        }
    }

    private void loadBookDetail(){
        Book book = getCurrentBook();
        if(book==null) return;
        // Imported books use the app share link with no network call.
        if(book.isImportedBook()){
            detailContent = ShareHelper.getAppShareUrl() ;
            showSharePreview(banShiRadioGroup.getCheckedRadioButtonId());
            return;
        }
        String url = "http://m.bookapp.example/main-android/detail/"+book.getBookID();
        new LoadStoredValueTask(this,url){
            @Override
            protected void onSuccess(Object o) throws Exception {
                onDetailLoaded((String)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookReadingActivityNew.this.showProgressDialog("");
            }

            protected void onDetailLoaded(String jb) throws Exception {
                super.onSuccess(jb);
                if(StringUtil.isNotEmpty(jb)){
                    detailContent = jb ;
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookReadingActivityNew.this.closeProgressDialog();
                BookReadingActivityNew.this.showSharePreview(banShiRadioGroup.getCheckedRadioButtonId());
            }
        }.execute();
    }

    /**
     * The buy info is updated before the superclass refresh runs.
     */
    @Override
    public void refreshBookInfo(Book book) {
        // 更新购买相关信息
        playBuyTipsIfNeeded("updateBuyInfo()");
        updateBuyInfo(book);
        super.refreshBookInfo(book);
    }

    @Override
    protected void isWeixinInstalled() {
        super.isWeixinInstalled();
        Book book = getCurrentBook();
        // The shelf is told about the book before the exists state changes.
        if(book!=null){
            BookShelfFragment.notifyBookChanged(book.getBookID());
        }
        updateExistsState(ExistsState.exists);
    }

    @Override
    protected void restoreSavedState(RechargeConfig drc, Bundle savedInstanceState) {
        super.restoreSavedState(drc, savedInstanceState);
    }

    private void refreshLuckyDiscountEntrance() {
        if (getCurrentBook() != null && readerView != null) {
            // A cached discount is shown directly, and a request is made only when nothing is
            // cached.
            if (pendingBanner.get() != null) {
                updateLuckyDiscountEntrance(pendingBanner.get());
                return;
            }
            Bundle bundle = new Bundle();
            bundle.putString("cls_name", BookReadingActivityNew.class.getName());
            loadLuckyDiscount(bundle);
        }
    }

    private void updateLuckyDiscountEntrance(Discount discount) {
        if (discount != null && discount.isValid()) {
            // A valid discount can still be hidden by the user preference.
            if (AppPreferences.shouldHideLuckyDiscount()) {
                audioEntrance.setVisibility(View.GONE);
            } else {
                audioEntrance.setVisibility(View.VISIBLE);
                String key = ActionType.view.name() + "_幸运折扣_button";
                // The view event is uploaded once per key for the life of this activity, because
                // shownButtonKeys is never cleared here.
                if (!shownButtonKeys.containsKey(key)) {
                    String currentChapter;
                    try {
                        currentChapter = readerView.getCurPageInfo().getChapterId();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The literal "null" marks an unreadable chapter id in the stats.
                        currentChapter = "null";
                    }
                    StatUploader.addToDB(createPageEvent(ActionType.view, null, "幸运折扣_button")
                            .addParamForAction("chapter_id", currentChapter));
                    shownButtonKeys.put(key, "-");
                }
                audioEntrance.setOnClickListener(this);
                luckyCloseView.setOnClickListener(this);
            }
        } else {
            audioEntrance.setVisibility(View.GONE);
        }
    }

    /**
     * 充值弹窗关闭后处理自动购买
     */
    protected int handleRechargeDialogClose2(ChapterBuyInfo chapter, String from) {
        if (chapter == null) {
            return 0;
        }
        Logger.e("AUTO_BUY_FLAG", "handOnRecDialogClose2_A(),充值成功->处理自动购买,from=" + from);
        UserInfo2 userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            new SyncUserGoldTask(this, userInfo.getUserID(), tag) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setBgLoadingViewVisible2(true, "executeEvent->SyncUserGoldNumTask");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setBgLoadingViewVisible2(false, "executeEvent->SyncUserGoldNumTask");
                    int needPayCoin = chapter.getCoin();
                    int userCoin = SupperActivity.getUserCoin();
                    if (needPayCoin != 0 && userCoin < needPayCoin && !UserInfo2.isYearCard()) {
                        Logger.e("AUTO_BUY_FLAG", "handOnRecDialogClose2_B()->充值失败,userCoin=" + userCoin
                                + ",needPayCoin=" + needPayCoin + ",chapterTitle=" + chapter.getTitle());
                    } else {
                        Logger.e("AUTO_BUY_FLAG", "handOnRecDialogClose2_B()->充值成功,userCoin=" + userCoin
                                + ",needPayCoin=" + needPayCoin + ",chapterTitle=" + chapter.getTitle());
                        // The purchase starts from the chapter found by id. An unknown id falls
                        // back to index 0.
                        buyChaptersFrom(1, findChapterIndex(chapter.getId()));
                    }
                }
            }.withDelay().withConfigSync(true).execute();
        }
        return 1;
    }

    /**
     * Always returns 1. The buy state and views are reset first, and the pending purchase is
     * repeated only after gold is re-synced.
     */
    @Override
    protected int getCoinPrice(String bookId) {

        try {
            resetRechargeState();
            refreshBuyViews();
        } catch (Exception e) {
            e.printStackTrace();
        }
        UserInfo2 userInfo=AppPreferences.getUserInfo();
        if(null!=userInfo){
            new SyncUserGoldTask(this, userInfo.getUserID(), tag) {
                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    setBgLoadingViewVisible2(true,"executeEvent->SyncUserGoldNumTask");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    setBgLoadingViewVisible2(false,"executeEvent->SyncUserGoldNumTask");
                    Book book = getCurrentBook()  ;
                    // zenben_buy reloads the book at the current record, and batch_buy repeats the
                    // pending batch size. Any other buyType only hides the loading view.
                    if(buyType == BuyType.zenben_buy){
                        setCurrentBook(book,readerView.getCurrentReaderRecord());
                    }else if(buyType ==BuyType.batch_buy){
                        buyChapters(pendingBuyNum);
                    }
                }
            }.withDelay().withConfigSync(true).execute();
        }
        return 1;
    }

    private void initBannerChangeTime2(){
        try{
            int a25 = AppPreferences.getServerConfig().getA25();
            Logger.e(TAG,"initBannerChangeTime(),a25="+a25);
            // The interval is at least 15 seconds. For example, a25 = 10 gives 15000 ms and a25 =
            // 30 gives 30000 ms. If reading the config throws, the previous value is kept, and
            // that starts as 0.
            this.bannerChangeTime = Math.max(a25,15)*1000 ;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private static void hideSoftInput(Activity activity) {
        try {
            View focusView = activity.getCurrentFocus();
            // Nothing is hidden when no view has focus, because there is no window token to pass.
            if (focusView == null) {
                return;
            }
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }
            imm.hideSoftInputFromWindow(focusView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 限时免费的Toast
     */
    private void showFreeToast() {
        Book book = getCurrentBook();

        /** 全场免费 */
        if (UserInfo2.hasGlobalFree() && UserInfo2.need_tips_for_global_free()) {
            View ll = LayoutInflater.from(this)
                    .inflate(R.layout.toast_book_reading, null);
            TextView tv = (TextView) ll.findViewById(R.id.toast_book_reading_tv);
            tv.setText("全场免费\n" + UserInfo2.getFreeTimeOnGlobalFree());
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(ll);
            toast.show();
            return;
        }

        if(book!=null && FreeTimeCache.isFreeNow(book.getBookID())) {
            long fta = FreeTimeCache.freeTimeMillis(book.getBookID());
            View ll = LayoutInflater.from(this)
                    .inflate(R.layout.toast_book_reading, null);
            TextView tv = (TextView) ll.findViewById(R.id.toast_book_reading_tv);
            tv.setText("限时免费" + "\n" + formatRemainingTime(fta));
            Toast toast = new Toast(this);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.setView(ll);
            toast.show();
            return;
        }

        if (book == null) {
            return;
        }
        if (!GetBookShelfBannerTask.isOnPromotion(book.getBookID())) {
            return;
        }
        View ll = LayoutInflater.from(this)
                .inflate(R.layout.toast_book_reading, null);
        TextView tv = (TextView) ll.findViewById(R.id.toast_book_reading_tv);

        String tt = GetBookShelfBannerTask.getPromotionLabel(book.getBookID());

        // An empty label shows "已过期". Only the exact label "限免" is shown as free, and any other
        // label is shown as a discount.
        tv.setText(StringUtil.isEmpty(tt) ? "已过期" : ((tt.equals("限免") ? "限时免费" : "限时优惠") + "\n" + book.getFreeTimeOnCoupon()));

        Toast toast = new Toast(this);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setView(ll);
        toast.show();
    }

    /**
     * 显示图书剩余的时间
     */
    private static String formatRemainingTime(long ft) {
        // The absolute value means an end time already in the past still formats as a positive
        // span. The constants fit in int, since 86,400,000 ms is one day. For example, a gap of
        // 90,061,000 ms gives 1 day, 1 hour and 1 minute, and the leftover second is dropped.
        ft = Math.abs(ft - SettingService.currentTimeMillis());
        long days = ft / (1000 * 60 * 60 * 24);
        long hours = ft % (1000 * 60 * 60*24) / (1000 * 60*60);
        long mins = ft % (1000 * 60 * 60) / ( 1000*60);
        return String.format(Locale.CHINA, "还剩%d天%d时%d分", days, hours, mins);
    }

    /**
     * 更新购买图标
     */
    private void updateBuyIcon(){
        Book book = getCurrentBook();
        if(book==null || buyButton2==null) return ;
        try {
            VipMembership membership=AppPreferences.getVipInfo();
            // A book with a score of 0 or less always gets the download icon.
            if(book.getBookScore()<=0) {
                buyButton2.setImageResource(R.drawable.ic_book_read_download);
            }else{
                if(book.isVip() && membership!=null
                        && membership.getVipFreeTime()>0){
                    if(book.isNeedBuyAll()){
                        buyButton2.setImageResource(R.drawable.ic_book_read_download);
                        hideBuyIcon(false,"updateBuyIcon-001");
                    }else{
                        buyButton2.setImageResource(R.drawable.ic_book_read_download);
                    }

                }else if(book.isNeedBuyAll()){
                    buyButton2.setImageResource(R.drawable.ic_book_read_buy);
                }else{
                    buyButton2.setImageResource(R.drawable.ic_book_read_buy);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The match ignores case. An id that is not found returns 0, the same as the first chapter.
     * chapterList is static and must already be set, or size() throws.
     */
    private int findChapterIndex(String chapterId) {
        int idx = 0;
        int size=chapterList.size();
        for(int i=0; i < size; ++i) {
            if(chapterList.get(i).getChapterInfo().getId().equalsIgnoreCase(chapterId)) {
                idx = i;
                break;
            }
        }
        return idx;
    }

    /**
     * 隐藏VIP广告入口
     */
    private void hideVipAdverts(){
        this.vipAdvert.setVisibility(View.GONE);
        this.vipAdvertFirst.setVisibility(View.GONE);
    }

    /**
     * 弹框开通去广告VIP
     */
    public void showAdDialog(Activity mContext,String title) {
        final AlertDialog dialog;

        dialog = ShieldBackDialog.create(mContext);

       View ll = LayoutInflater.from(mContext).inflate(R.layout.dialog_gdt_advert_open, null);

        dialog.setView(mContext.getLayoutInflater().inflate(R.layout.dialog_gdt_advert_open, null));
        dialog.show();
        // The content view is replaced only after show(). The listeners below go on ll, the view
        // that is displayed, not on the one passed to setView.
        dialog.getWindow().setContentView(ll);
        dialog.setCanceledOnTouchOutside(false);//点击外部区域不关闭
        setupAdTips(ll);
        //设置关闭点击监听
        ll.findViewById(R.id.dialog_close_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                String currentChapter ;

                try{
                    currentChapter = readerView.getCurPageInfo().getChapterId() ;
                }catch (Exception e){
                    e.printStackTrace();
                    currentChapter = "null";
                }

                StatUploader.addToDB(createPageEvent(ActionType.click,null,"关闭提示弹窗_button")
                        .addParamForAction("chapter_id",currentChapter));
            }
        });
        //设置开通点击监听
        ll.findViewById(R.id.dialog_imageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String currentChapter ;

                try{
                    currentChapter = readerView.getCurPageInfo().getChapterId() ;
                }catch (Exception e){
                    e.printStackTrace();
                    currentChapter = "null";
                }

                StatUploader.addToDB(createPageEvent(ActionType.click,null,"立即开通_button")
                        .addParamForAction("chapter_id",currentChapter));

                dialog.dismiss();
                goToOpenVip();
            }
        });

        String currentChapter ;

        try{
            currentChapter = readerView.getCurPageInfo().getChapterId() ;
        }catch (Exception e){
            e.printStackTrace();
            currentChapter = "null";
        }

        // This view event is recorded every time the dialog opens, with "null" as the chapter id
        // when it cannot be read.
        StatUploader.addToDB(createPageEvent(ActionType.view,null,"去广告提示弹窗").addParamForAction("chapter_id",currentChapter));
    }

    private void setupAdTips(View dialogView) {
        TextView vipTips1 = (TextView) dialogView.findViewById(R.id.dialog_gdt_advert_tips_1);
        TextView vipTips2 = (TextView) dialogView.findViewById(R.id.dialog_gdt_advert_tips_2);
        TextView vipTips3 = (TextView) dialogView.findViewById(R.id.dialog_gdt_advert_tips_3);

        SpannableString ss = new SpannableString("开通VIP，享全站无广告纯净阅读");
        // The indices depend on the exact text. 7..12 colours "全站无广告", so the indices must change
        // whenever the string does.
        ss.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), 7 , 12, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vipTips1.setText(ss);


        String vp = "低至8元/月，全年平均可省1296元";
        SpannableString ss2 = new SpannableString(vp);
        // 2..6 colours "8元/月". The last five characters are "1296元".
        ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), 2 , 6 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ss2.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), vp.length() - 5  , vp.length() , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        vipTips2.setText(ss2);


        SpannableString ss3 = new SpannableString("上万本精品图书、网文免费阅读");
        // 10..14 colours "免费阅读", which runs to the end of this 14-character string.
        ss3.setSpan(new ForegroundColorSpan(Color.parseColor("#EA6C1E")), 10 , 14 , Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        vipTips3.setText(ss3);
    }

    /**
     * 过滤出当前时间处于有效期内的推广项，并累计权重
     */
    public static List<PromoItem> filterActiveAds(List<PromoItem> sourceList){
        List<PromoItem> result = new ArrayList<>() ;
        int totalWeight = 0 ;
        for(PromoItem promoItem : sourceList){
            long f = DateUtil2.getMillonsByDateStr(promoItem.getFire(),"yyyy-MM-dd HH:mm:ss");
            long l = DateUtil2.getMillonsByDateStr(promoItem.getExpire(),"yyyy-MM-dd HH:mm:ss");
            long c = System.currentTimeMillis();
            // Both ends are inclusive, so an item is active at exactly its fire time and at
            // exactly its expire time.
            boolean can = c>=f && c<= l ;
            if(can){
                totalWeight += promoItem.getWeight();
                promoItem.setTmpTotal(totalWeight);
                result.add(promoItem);
            }
        }
        return result ;
    }

    /**
     * Picks one item at random in proportion to its weight. Each item's tmpTotal is overwritten
     * with the running sum, and r is drawn from 1..total. For example, weights 30 and 50 give
     * tmpTotal 30 and 80. An r of 1..30 picks the first item and 31..80 picks the second. An empty
     * list returns null. Random.nextInt throws unless the summed weight is positive.
     */
    public static PromoItem pickWeightedAd(List<PromoItem> sourceList){
        if(sourceList.size()==0) return null;
        int totalWeight = 0 ;
        for(PromoItem promoItem : sourceList){
            totalWeight += promoItem.getWeight() ;
            promoItem.setTmpTotal(totalWeight);
        }
        int r = new Random().nextInt(totalWeight);
        r++ ;
        PromoItem result = null ;
        for(int i=0;i<sourceList.size();i++){
            PromoItem item = sourceList.get(i);
            if(item.getTmpTotal()>=r){
                result = item ;
                break;
            }
        }
        if(result!=null){
            // Only the chosen item carries the full sum, and hasAdQuota reads it from there.
            result.setTmpAllTotal(totalWeight);
        }
        return result;
    }

    /**
     * er is uniform in 1..100, so percent 30 returns true when er is 1..30, 30 times in 100. A
     * percent of 0 or less is never true, and 100 or more is always true.
     */
    public static boolean rollPercent(int percent){
        int er=new Random().nextInt(100)+1;
        boolean result= percent>=er;
        return result;
    }

    /**
     * The ads' summed weight is treated as a share of 100, and the rest is left over. For example,
     * a total of 80 leaves 20. A null or empty list, a null pick, or any exception counts as
     * having quota.
     */
    public static boolean hasAdQuota(List<PromoItem> activeAdList){
        if(activeAdList==null || activeAdList.size()==0) return true;
        try {
            PromoItem item = pickWeightedAd(activeAdList);
            if(item==null) return true;
            int total=item.getTmpAllTotal();
            // A total of 100 or more clamps to 0 instead of going negative.
            int left=Math.max(0,100-total);
            int r=GuideActivity.randomPercent(100);
            return left>=r;
        }catch (Exception e){
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A native ad response takes precedence over the runnable's own type. Without a runnable the
     * type is none.
     */
    private Adv_Type currentAdvType(){
        ADRunnable runnable = this.adRunnable ;
        if(runnable==null) return Adv_Type.none;
        NativeAdResponse nr=this.nativeAd;
        if(nr!=null)
            return resolveAdvType(runnable,nr);
        return runnable.getAdvType();
    }

    private void setLoadStatus2(LoadState loadState,String tag){
        Logger.e("TAG_FOR_BANNER","setLoadStatus(),st="+loadState.name()+",from="+tag);
        loadStatus = loadState;
    }

    private LoadState getLoadStatus(){
        return loadStatus;
    }
}
