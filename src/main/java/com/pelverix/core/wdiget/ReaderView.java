/*
 * Shows one reader page as a RelativeLayout: either the page's rendered bitmap with optional ad
 * overlays, or a full interstitial ad page (image or video) built from JSON carried in the
 * PageContent. setPageInfo is the entry point: it clears the children, asks startCheckTick whether
 * a full-screen video dialog takes over, and otherwise dispatches on isHidden() and hasNotes() to
 * one of three handlers; it then recycles the previous page's bitmap and stores the new page.
 * Pages with note count 2 run a CountDownTimer, and until it finishes dispatchTouchEvent drops
 * every touch outside the ad's on-screen band. destory cancels the timer and recycles the current
 * bitmap, after which onDraw no longer calls super.
 */
package com.pelverix.core.wdiget;

import commonutil.BitmapUtils;
import commonutil.DensityUtil;
import commonutil.ErrorUtils;
import commonutil.JsonUtil;

import app.ui.holder.HotBook4ReadHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ConfigManager;

import app.data.UrlInfo;

import app.stats.StatUploader;

import analytics.ActionType;

import app.notch.NotchHelper;
import app.notch.NotchSize;

import app.dialog.ShieldBackDialog;

import app.reader.PageBuilder;

import com.pelverix.core.SkinManager;

import com.core.sdk.core.Logger;
import com.core.sdk.task.BackgroundTask;

import com.pelverix.R;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.activity.MainActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.adt.AdvProxyByChapterPageV2;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.AdvSpace;
import com.pelverix.core.PageContent;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.db.ReadStyleDao;
import com.pelverix.model.AppConfig;
import com.pelverix.model.AppConfig2;
import com.pelverix.model.Book;
import com.pelverix.model.FontTheme;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.yq.adt.ADRunnable;
import com.yq.adt.ADStyle;
import com.yq.adt.Adv_Type;
import com.yq.adt.AdvertSmallItem;
import com.yq.adt.NativeAdResponse;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class ReaderView extends RelativeLayout {
    private static final String TAG= ReaderView.class.getSimpleName();

    /**
     * Page currently shown; null before the first successful setPageInfo and after clearPageInfo.
     * Its bitmap is recycled here, either when a later setPageInfo replaces it or in destory, and
     * onDraw skips super.onDraw while this is null.
     */
    private PageContent pageInfo;
    /**
     * Set by destory and cleared only by initView, which only the constructors call, so a
     * destroyed instance stays destroyed.
     */
    private boolean isDestory=false;

    /**
     * At most one timer is kept: startTimer and destory both cancel and null the previous one
     * before anything else.
     */
    CountDownTimer mCountDownTimer;
    /**
     * Countdown label of a note-count-2 page, assigned only in handDisplayByChapterPageVideo; the
     * timer callbacks and updateDaoJiShiShowOrHide return early while it is null.
     */
    TextView c2cVideoTvBefore;

    /**
     * Row made visible once the countdown is over; bound together with c2cVideoTvBefore from the
     * same parent layout.
     */
    ViewGroup c2cVideoLayoutAfter;


    private Book mCurBook;

    /**
     * Skips super.onDraw when destroyed or when no page has been set yet.
     */
    @Override
    public void onDraw(Canvas canvas){
        if(isDestory){
            return;
        }
        if(pageInfo==null){
            return;
        }
        super.onDraw(canvas);
    }


    public ReaderView(Context context) {
        // Each constructor ends in initView, so every instance starts with isDestory false.
        super(context);
        initView();
    }

    public ReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public ReaderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public void destory(){
        // The flag goes first so onDraw stops drawing; the timer is cancelled next so no later
        // tick or finish callback reaches this page's labels.
        isDestory=true;
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer=null;
        }
        // With no page there is no bitmap to recycle and the method returns at once.
        if(this.pageInfo==null){
            return;
        }
        try {
            Bitmap infoBitmap=this.pageInfo.getImage();
            if(infoBitmap==null||infoBitmap.isRecycled()){
                return;
            }
            PageBuilder.debugBitmap(infoBitmap,false,"ReaderView-destory");
            infoBitmap.recycle();
        }catch (Exception e){
            e.printStackTrace();
        }
        removeAllViews();
    }

    public PageContent getPageInfo(){
        // Returns the live object, not a copy, and may be null.
        return this.pageInfo;
    }

    /**
     * Drops the page and its views, so the view stands as it does before its first page.
     */
    public void clearPageInfo(){
        // Children go before the reference is dropped, so no view built from the old page stays on
        // screen.
        removeAllViews();
        this.pageInfo=null;
    }

    /**
     * Only the vertical style value selects layout_reader_view_2; every other style value gets the
     * horizontal layout. Inflating with a null parent means the caller supplies the layout params
     * when adding.
     */
    private View getLayoutView(int adv_style) {

        if(adv_style==ADStyle.READER_PAGE_VERTICAL){
            return LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_2, null);
        }

        return LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_2_hor, null);
    }

    private ViewGroup getVideoLayoutView() {
        // Used only for note counts other than 2 and 3 in handDisplayByChapterPageVideo.
        return (ViewGroup) LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_3, null);
    }

    private ViewGroup getVideoLayoutViewC2C() {
        // Shared by note counts 2 and 3; only this layout is searched for the countdown views.
        return (ViewGroup) LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_3_c2c, null);
    }

    private View getChapterEndLayoutView() {
        // Holds the container into which the chapter-end card ad is placed.
        return LayoutInflater.from(getMyContext()).inflate(R.layout.layout_reader_view_1, null);
    }

    private ViewGroup getErrorLayoutView(String errInfo){
        // The error text is uploaded in every build, but a view is returned only in debug or test
        // builds; otherwise the result is null and callers add nothing.
        DroidUtil.uploadPageInfoError(TAG+":"+errInfo);
        if (AppConfig2.isDebugModel() || AppConfig2.isTestModel()) {
            ViewGroup viewGroup = (ViewGroup)
                    LayoutInflater.
                            from(getMyContext()).
                            inflate(R.layout.layout_reader_view_err, null);
            TextView tv = (TextView) viewGroup.findViewById(R.id.layout_reader_view_err_tv);
            tv.setText(errInfo);
            return viewGroup;
        }
        return null;
    }

    /**
     * Stored here; no method in this class reads it back.
     */
    public void setCurBook(Book mCurBook) {
        this.mCurBook = mCurBook;
    }

    public void setPageInfo(PageContent info,String fromKey) {
        // A null page adds the error view on top of the current children without clearing them and
        // leaves pageInfo unchanged.
        if(info==null){
            ViewGroup err=getErrorLayoutView("pageInfo is null,from="+fromKey);
            if(err!=null) {
                this.addView(err, new ViewGroup.LayoutParams(-1, -1));
            }
            return;
        }
        try {
            // Clearing comes first because every handler adds to this layout instead of replacing
            // its content.
            removeAllViews();
            Logger.e(TAG, "setPageInfo(),info.isAdvert()=" + info.isHidden()+",info.bookTitle="+info.getFooterText());
            // True only when the full-screen video dialog was shown; then no page views are added,
            // though the page is still stored below. Otherwise: hidden with notes goes to the
            // video/image interstitial, hidden without notes to the normal ad page, and a
            // non-hidden page to its bitmap.
            if (!startCheckTick(TAG,info)) {
                if (info.isHidden()) {
                    if(info.hasNotes()){
                        handDisplayByChapterPageVideo(info);
                    }else {
                        handDisplayByChapterPageNormal(info);
                    }
                } else {
                    handDisplayByChapterEndAndChapterCard(info);
                }
            }

            // The old bitmap is recycled only after the new views exist and the old ones were
            // removed at the top. If a handler throws, this step and the assignment are skipped
            // and the catch shows the error view instead.
            if(pageInfo!=null){
                Bitmap infoBitmap=pageInfo.getImage();
                if(infoBitmap!=null&&!infoBitmap.isRecycled()){
                    PageBuilder.debugBitmap(infoBitmap,false,"ReaderView-setPageInfo");
                    infoBitmap.recycle();
                }
            }

            // Only from this point do the timer and visibility helpers see the new page; during
            // the handlers above they still read the previous one.
            pageInfo=info;

        } catch (Exception e) {
            ViewGroup err=getErrorLayoutView(ErrorUtils.getStackTrace(e));
            if(err!=null) {
                this.addView(err, new ViewGroup.LayoutParams(-1, -1));
            }
            e.printStackTrace();
        }
    }

    private void updateBottomView_for_c2c() {
        // Note count 2 shows the countdown label and 3 hides it; any other count, or a missing
        // label or page, changes nothing.
        if(pageInfo!=null&&c2cVideoTvBefore!=null){
            if (pageInfo.getNoteCount() == 2) {
                updateDaoJiShiShowOrHide(true,"updateBottomView_for_c2c()");
            } else if (pageInfo.getNoteCount() == 3) {
                updateDaoJiShiShowOrHide(false,"updateBottomView_for_c2c()");
            }
        }
    }

    private void setBgColorByView(View target,int color){
        if(target==null){return;}
        target.setBackgroundColor(color);
    }

    private void addDangView(RelativeLayout layout){
        // The height uses integer division before the float multiply. Example: vw 300 px gives
        // 300/10 = 30, times 1.5 = 45; vw 275 px gives 27 × 1.5 = 40.5, which truncates to 40.
        int vw=DensityUtil.dip2px(getMyContext(),100);
        int vh=(int)(vw/10*1.5f);
        addDangView(layout,vw,vh);
    }

    private void addDangView(RelativeLayout layout,int vw,int vh){
        // Builds a small translucent label pinned to the bottom of layout. Its width is the
        // measured text width plus 12 px, and its height is vh.
        try {
            TextView target = new TextView(getMyContext());

            class NoOpClickListener implements OnClickListener{

                @Override
                public void onClick(View v) {
                }
            }

            // An empty click listener makes the label clickable, so it consumes taps inside its
            // bounds instead of passing them to the views beneath.
            target.setOnClickListener(new NoOpClickListener());
            target.setBackgroundColor(Color.parseColor("#4D000000"));
            target.setTextColor(Color.parseColor("#FFFFFF"));
            target.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            target.setGravity(Gravity.CENTER);
            target.setText("收费章节免费看");
            int text_width = (int) ((target.getPaint().measureText("收费章节免费看") + 12));
            target.setVisibility(View.VISIBLE);
            LayoutParams params = new LayoutParams(
                    text_width,
                    vh);
            // For parent-alignment rules RelativeLayout only checks that the value is non-zero, so
            // any non-zero id here, including the default -1, acts as true.
            params.addRule(ALIGN_PARENT_BOTTOM, layout.getId());
            params.bottomMargin = 3;
            Logger.e(TAG, "addDangView(),layout.width=" + layout.getWidth() + ",layout.height=" + layout.getHeight());
            layout.addView(target, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void addTopDangView(RelativeLayout layout){
        // Places an empty, invisible-content 50×50 dp square in the top-right corner of layout.
        // Its no-op click listener swallows taps there, so they do not reach the ad view under it.
        try {
            int vw=DensityUtil.dip2px(getMyContext(),50);
            int vh=vw;
            TextView target = new TextView(getMyContext());
            target.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
            target.setVisibility(View.VISIBLE);
            LayoutParams params = new LayoutParams(vw, vh);
            params.addRule(ALIGN_PARENT_TOP, layout.getId());
            params.addRule(ALIGN_PARENT_RIGHT, layout.getId());
            Logger.e(TAG, "addTopDangView(),layout.width=" + layout.getWidth() + ",layout.height=" + layout.getHeight());
            layout.addView(target, params);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Raw screen Y band of the interstitial ad view, filled in by a post after layout in
     * handDisplayByChapterPageVideo. Example: ad top at 400 px and 600 px tall gives 400..1000, so
     * a touch at rawY 700 is passed on and one at 1200 is swallowed.
     */
    private int start_y_c2c=0,end_y_c2c=0;


    //region 覆写 dispatchTouchEvent() 避免点击事件面积过大

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // While a countdown runs, only touches inside the ad band are delivered. Returning true
        // consumes every other touch, including all touches before the band is measured, because
        // start_y_c2c is still 0 then.
        if(ab_timer_finished.get()==false){
            int eventY=(int)ev.getRawY();
            if(start_y_c2c>0&&eventY>=start_y_c2c&&eventY<=end_y_c2c){
                //倒计时期间只有广告区域内的点击可以下发
            }else{
                return true;
            }
        }else{
            // With no countdown, when this view is the first child of a SimpleReaderView it
            // reports the touch unhandled. That hands the event back to the parent's own touch
            // handling instead of this view's children.
            if (getParent() instanceof SimpleReaderView) {
                SimpleReaderView parent = (SimpleReaderView) getParent();
                if(parent.getChildAt(0)==this){
                    return false;
                }
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    //endregion

    private void initView() {
        // Runs only from the constructors.
        isDestory=false;
    }

    //region  邀请好友免广告页

    private void handClick() {
        // The URL comes from ConfigManager's UrlInfo when one exists, else from the fixed
        // fallback. The click is recorded only when the hosting activity is a
        // BookReadingActivityNew.
        String url;

        UrlInfo urlInfo=ConfigManager.getUrlInfo();
        if(urlInfo!=null){
            url=urlInfo.getFriend();
        }else{
            url = "https://activity.reader.example/free-read/friend.html?hostsdk=unshareable";
        }
        getContext().startActivity(WebViewActivity.createIntent(getMyContext(), "邀请好友", url, true));
        //统计
        try {
            Activity activity=HotBook4ReadHolder.findActivity(this);
            if(activity instanceof  BookReadingActivityNew){
                StatUploader.addToDB(((BookReadingActivityNew)activity).createPageEvent(ActionType.click,null,"邀请好友免广告_button"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    //endregion

    private Context getMyContext() {
        // The application context is used for inflating page layouts and creating the helper
        // views; the dialog below inflates from the activity instead.
        return getContext().getApplicationContext();
    }

    /**
     * key "1_" + vertical style, or a current page with note count 2, hides all three rows; the
     * normal page passes "1_" + its style and the video page passes "2". Otherwise either the
     * watch-video row or the open-VIP row is shown, never both. Example: max 5 and 3 watched gives
     * maxWatch 2, so with 10 minutes the video row shows; with 5 watched, maxWatch is 0 and the
     * VIP row shows.
     */
    private void updateLayoutShowOrHide(View tv_layout, View viewVideoLayout, View viewOpenVipLayout, String key) {
        int videoStatus=0;
        if(pageInfo!=null){
            videoStatus=pageInfo.getNoteCount();
        }
        if (("1_"+ADStyle.READER_PAGE_VERTICAL).equalsIgnoreCase(key) || videoStatus == 2) {
            tv_layout.setVisibility(View.GONE);

            viewVideoLayout.setVisibility(View.GONE);

            viewOpenVipLayout.setVisibility(View.GONE);

        }else {

            // Wired before the choice below, so the VIP row is clickable whenever it ends up
            // visible.
            viewOpenVipLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Activity activity=getParentActivity();
                    if(activity instanceof  BookReadingActivityNew) {
                        BookReadingActivityNew parentActivity = (BookReadingActivityNew) activity;
                        parentActivity.showAdDialog(parentActivity, "阅读插屏大图页");
                        StatUploader.addToDB(parentActivity.createPageEvent(ActionType.click, null, "开通免广告特权_button"));
                    }
                }
            });


            AppConfig appConfig=AppPreferences.getServerConfig();
            int maxNum = appConfig.getVideoWatchMaxNum();
            int watchTime = appConfig.getVideoWatchNoAdMinutes();

            int advWatchNum = AppPreferences.getNoAdvWatchNum();

            final int maxWatch = maxNum - advWatchNum;

            // Both the remaining count and the configured minutes must be positive for the video
            // offer to appear.
            boolean visible = maxWatch > 0 && watchTime > 0 ? true : false;

            if (visible) {
                viewOpenVipLayout.setVisibility(View.GONE);

                viewVideoLayout.setVisibility(View.VISIBLE);


                // Copied into finals for capture by the listeners; the dialog shows maxWatch as
                // today's remaining count.
                final int noAdvTime = watchTime;
                viewVideoLayout.findViewById(R.id.rv_look_video_gui_zhe_suo_ming).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        showReadTimeExchangeDialog(getParentActivity(), noAdvTime, maxWatch);
                    }
                });

                try{
                    Activity activity=getParentActivity();
                    if(activity instanceof  BookReadingActivityNew) {
                        BookReadingActivityNew parentActivity = (BookReadingActivityNew) activity;
                        StatUploader.addToDB(parentActivity.createPageEvent(ActionType.view, null, "看视频免广告_button"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


                TextView tvGoToWatchVideo = (TextView) viewVideoLayout.findViewById(R.id.rv_look_video_after_no_adv_tv);
                // This tap dismisses the activity's help dialog and records the click; neither
                // happens outside a BookReadingActivityNew.
                tvGoToWatchVideo.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //统计
                        try {
                            Activity activity=getParentActivity();
                            if(activity instanceof  BookReadingActivityNew) {
                                BookReadingActivityNew parentActivity = (BookReadingActivityNew) activity;
                                parentActivity.dismissHelpDialog();
                                StatUploader.addToDB(parentActivity.createPageEvent(ActionType.click,null,"看视频免广告_button"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                tvGoToWatchVideo.setText(String.format(
                        Locale.getDefault(),
                        "看视频免%d分钟广告",
                        noAdvTime));
            } else {
                try{
                    Activity activity=getParentActivity();
                    if(activity instanceof  BookReadingActivityNew) {
                        BookReadingActivityNew parentActivity = (BookReadingActivityNew) activity;
                        StatUploader.addToDB(parentActivity.createPageEvent(ActionType.view, null, "开通免广告特权_button"));
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


                viewOpenVipLayout.setVisibility(View.VISIBLE);

                viewVideoLayout.setVisibility(View.GONE);
            }
        }




    }

    private Activity getParentActivity(){
        // Returns whatever HotBook4ReadHolder finds; every caller checks instanceof
        // BookReadingActivityNew before use.
        return HotBook4ReadHolder.findActivity(this);
    }

    /**
     * 显示看视频免广告的提示框
     */
    private void showReadTimeExchangeDialog(Activity parentActivity, int overMinues, int count) {
        final AlertDialog dialog = ShieldBackDialog.create(parentActivity);

        View view = LayoutInflater.from(parentActivity).inflate(R.layout.dialog_tips_for_look_video,null);
        dialog.setView(parentActivity.getLayoutInflater().inflate(R.layout.dialog_tips_for_look_video, null));
        dialog.show();
        // The window content is replaced only after show(). The text lookups below therefore
        // search this inflated view, not the one passed to setView.
        dialog.getWindow().setContentView(view);

        String countTip=String.format(Locale.getDefault(),"今日剩余次数：%d次",count);
        ((TextView)view.findViewById(R.id.dialog_tips_for_look_video_count_tv)).setText(countTip);


        String timeTip=String.format(Locale.getDefault(),"即可获得%d分钟无广告纯享时间",overMinues);
        ((TextView)view.findViewById(R.id.dialog_tips_for_look_video_time_tv)).setText(timeTip);

        View closeView = view.findViewById(R.id.dialog_tips_for_look_video_zhi_dao_le_tv);
        closeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Width is fixed at 278 dp and height wraps. The attributes are applied after show(), once
        // the window exists.
        WindowManager.LayoutParams params =
                dialog.getWindow().getAttributes();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = DensityUtil.dip2px(parentActivity, 278);
        dialog.getWindow().setAttributes(params);

    }


    /**
     * 处理横竖屏章节插屏广告页
     */
    private void handDisplayByChapterPageNormal(PageContent pageInfo) {
        // The page's plain text carries the ad as JSON and is parsed fresh on each call. The
        // result is cached on the page through setAdResponse. A null or unparsable text makes the
        // next line throw, and setPageInfo's catch then shows the error view.
        String mJson = pageInfo.getPlainText();
        NativeAdResponse nativeAdResponse = JsonUtil.getGson().fromJson(mJson, NativeAdResponse.class);
        pageInfo.setAdResponse(nativeAdResponse);

        Logger.e("ADV_FLAG_CHOICE",TAG+"->handDisplayByChapterPageNormal(),ranId="+nativeAdResponse.getRanId()+",adStyle="+nativeAdResponse.getAdvStyle());

        //横竖屏广告对象
        ADRunnable ar=null;

        // The vertical style takes the vertical ad runnable; every other style takes the
        // horizontal one.
        if(nativeAdResponse.getAdvStyle()==ADStyle.READER_PAGE_VERTICAL){
            ar= MainActivity.getPageVerAd();
        }else{
            ar= MainActivity.getPageAd();
        }

        final AtomicInteger adv_style=new AtomicInteger(nativeAdResponse.getAdvStyle());
        View layoutView = getLayoutView(adv_style.get());

        if (ar != null) {
            View vv = ar.getAdvertEntityView(layoutView, nativeAdResponse);
            if (vv != null) {
                ViewGroup container = (ViewGroup) layoutView.findViewById(R.id.rv_advert_container);
                // Vertical tt and bai_du use 285 dp width with wrapped height, and vertical gdt
                // uses 285 dp at 4:3. Horizontal styles use screen width minus 39 dp at 16:9; any
                // other platform keeps 0 and 0. Example: 1080 px screen at density 3 gives 1080 −
                // 117 = 963 wide and 963 × 9 / 16 = 541 tall.
                int showAdWidth=SupperApplication.getScreenWidth();
                ImageView advImageView=(ImageView) vv.findViewById(R.id.layout_adv_for_tt_image_view);
                if(advImageView!=null){
                    Adv_Type adv_Type=Adv_Type.intValueOf(nativeAdResponse.getAdPlatform());
                    int img_w=0,img_h=0;

                    if(adv_Type==Adv_Type.tt){
                        if(adv_style.get()==ADStyle.READER_PAGE_VERTICAL){
                            img_w= DensityUtil.dip2px(getMyContext(),285);
                            img_h=ViewGroup.LayoutParams.WRAP_CONTENT;
                        }else{
                            img_w=showAdWidth-DensityUtil.dip2px(getMyContext(),39);
                            img_h=img_w*9/16;
                        }
                    }else if(adv_Type==Adv_Type.gdt){
                        if(adv_style.get()==ADStyle.READER_PAGE_VERTICAL){
                            img_w= DensityUtil.dip2px(getMyContext(),285);
                            img_h=img_w*4/3;
                        }else{
                            img_w=showAdWidth-DensityUtil.dip2px(getMyContext(),39);
                            img_h=img_w*9/16;
                        }
                    }else if(adv_Type==Adv_Type.bai_du){
                        if(adv_style.get()==ADStyle.READER_PAGE_VERTICAL){
                            img_w= DensityUtil.dip2px(getMyContext(),285);
                            img_h=ViewGroup.LayoutParams.WRAP_CONTENT;
                        }else{
                            img_w=showAdWidth-DensityUtil.dip2px(getMyContext(),39);
                            img_h=img_w*9/16;
                        }
                    }

                    Logger.e(TAG,"handDisplayByChapterPageNormal(),adPlatform="+adv_Type.name()+",adStyle="+adv_style.get()+",img_w="+img_w+",img_h="+img_h);
                    // Sizes are applied to the image and its parent only for non-vertical styles.
                    // For vertical styles the values above only reach the log.
                    if(adv_style.get()!=ADStyle.READER_PAGE_VERTICAL){
                        BitmapUtils.setLayoutParamsByPX(advImageView,img_w,img_h);
                        BitmapUtils.setLayoutParamsByPX((ViewGroup) advImageView.getParent(),img_w,img_h);
                    }
                }
                View bottomLayout=vv.findViewById(R.id.layout_adv_for_tt_bottom_layout);
                setBgColorByView(bottomLayout,Color.WHITE);
                // The ad view is attached full width with wrapped height before show() is called
                // on it.
                container.addView(vv, new LinearLayout.LayoutParams(-1, -2));
                ar.show(vv, nativeAdResponse);
                Logger.e(TAG, "handDisplayByChapterPageNormal(),已展示");
            }else{
                Logger.e(TAG, "handDisplayByChapterPageNormal(),vv is null");
            }
        }else{
            Logger.e(TAG, "handDisplayByChapterPageNormal(),ar is null");
        }


        ((TextView) layoutView.findViewById(R.id.rv_book_chapter_title)).setText(pageInfo.getHeaderText());

        // Only the next-chapter line is wrapped, so a failure there leaves the rest of the page to
        // be built.
        try {
            ((TextView) layoutView.findViewById(R.id.rv_next_chapter_info)).setText("下一章：" + pageInfo.getPageTitle());
        }catch (Exception e){
            e.printStackTrace();
        }


        View yaoQingHaoYouTipsLayout = layoutView.findViewById(R.id.rv_yao_qing_hao_you_tips_tv_layout);
        if(yaoQingHaoYouTipsLayout!=null){
            yaoQingHaoYouTipsLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handClick();
                }
            });
        }

        View videoLayout = layoutView.findViewById(R.id.rv_look_video_after_no_adv_layout);
        View openVipLayout = layoutView.findViewById(R.id.rv_open_vip_layout);

        updateLayoutShowOrHide(yaoQingHaoYouTipsLayout, videoLayout, openVipLayout,"1_"+adv_style.get());

        // When notch info exists, an empty view as tall as the notch is inserted as the first
        // child, pushing the page content below it.
        TextView spaceView=new TextView(getMyContext());
        NotchSize notchSize= NotchHelper.getNotchInfo(getMyContext());
        if(notchSize!=null&&layoutView instanceof ViewGroup){
            ((ViewGroup)layoutView).addView(spaceView,0,new LayoutParams(LayoutParams.MATCH_PARENT,notchSize.getHeight()));
        }
        addView(layoutView, new LayoutParams(-1, -1));


        // Runs after the layout is attached so the theme or night background covers the whole
        // page.
        setBgSelf(layoutView);

    }

    /**
     * 处理章节尾页卡片广告及章节内居中广告
     */
    private void handDisplayByChapterEndAndChapterCard(PageContent pageInfo){
        // The page bitmap is stretched over the full view with FIT_XY. Up to two overlays follow:
        // a chapter-end card when the page ends with an image and auto-turns, and a centred ad
        // when the page's ad response carries an advItem.
        ImageView iv = new ImageView(getMyContext());
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
        iv.setImageBitmap(pageInfo.getImage());
        addView(iv, new LayoutParams(-1, -1));
        final boolean endsWithImage=pageInfo.endsWithImage();

        if(AppConfig2.isDebugModel()){
            Logger.e(TAG,"handDisplayByChapterEndAndChapterCard(),pageContent=["+pageInfo.getPlainText()+"]");
        }

        if(endsWithImage&&pageInfo.isAutoTurn()){
            /**
             * 状态 -1=adRunnable 对象为空
             * -2=获取广告对象成功，但是view 为空
             * -3=没有获取到广告对应的NativeRes 对象
             * 1=章节尾页已拼接
             */
            int st=0;

            ADRunnable ar = MainActivity.getFragmentAd();

            if(ar!=null){
                View view=getChapterEndLayoutView();
                NativeAdResponse nativeAdResponse = ar.getAdvertEntity(TAG+"_handDisplayByChapterEndAndChapterCard()", null);
                if(nativeAdResponse==null){
                    st=-3;
                }else {
                    // Storing the card's response on the page also feeds the centred-ad step
                    // below, which reads getAdResponse.
                    pageInfo.setAdResponse(nativeAdResponse);


                    int advWidth;

                    advWidth= SupperApplication.getScreenWidth();

                    int vh=0;
                    int vw = advWidth;

                    // More than one image URL selects the multi-image height; otherwise the
                    // single-image height is used. The width is always the screen width.
                    if(nativeAdResponse.getImgUrlLst()!=null&&nativeAdResponse.getImgUrlLst().size()>1){
                        vh=AdvSpace.getMultiImageHeight();
                    }else{
                        vh=AdvSpace.getSingleImageHeight();
                    }

                    View cardItemView = ar.getAdvertEntityView(this, nativeAdResponse);
                    if (cardItemView != null) {
                        ViewGroup advertContainer = (ViewGroup) view.findViewById(R.id.rv_advert_container);
                        LayoutParams cardLayoutParams = new LayoutParams(vw, vh);
                        cardLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                        // The card is pinned to the top and offset down by the page's font size
                        // value.
                        cardLayoutParams.topMargin=pageInfo.getFontSize();
                        setBgColorByView(cardItemView,Color.WHITE);
                        advertContainer.addView(cardItemView, new LinearLayout.LayoutParams(-1, -2));
                        this.addView(view, cardLayoutParams);
                        ar.show(cardItemView, nativeAdResponse);
                        st=1;
                    }else{
                        st=-2;
                    }
                }
            }else{
                st=-1;
            }

            if(st==1) {
                Logger.e(TAG, "handDisplayByChapterEndAndChapterCard(),card_view 已添加");
            }else {
                Logger.e(TAG, "handDisplayByChapterEndAndChapterCard(),card_view 添加失败,st=" + st);
            }
        }


        // Either the response just set by the card step or one already held by the page.
        NativeAdResponse nativeAdResponse=pageInfo.getAdResponse();

        if(nativeAdResponse!=null&&nativeAdResponse.getAdvItem()!=null){
            /**
             * 状态 -1=adRunnable 对象为空
             * -2=获取广告对象成功，但是view 为空
             * 1=居中插屏已添加
             */
            int st=0;

            AdvertSmallItem advertSmallItem=nativeAdResponse.getAdvItem();

            ADRunnable ar= MainActivity.getSecondaryAd();

            if(ar!=null){

                // The overlay is centred horizontally. Example: screen 1080 px and middle width
                // 900 px give a left margin of (1080 − 900) / 2 = 90; the top margin is the item's
                // draw start Y.
                int cover_view_width=AdvSpace.getMiddleWidth();
                int cover_view_height=advertSmallItem.getHeight();

                View view=ar.getAdvertEntityView(this,nativeAdResponse);
                if(view!=null) {
                    try {
                        // A view can have only one parent and addView throws if it already has
                        // one, so any earlier parent is detached first.
                        ViewParent vp = view.getParent();
                        if (vp != null && vp instanceof ViewGroup) {
                            ((ViewGroup) vp).removeView(view);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    LayoutParams params = new LayoutParams(cover_view_width, cover_view_height);
                    params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    params.topMargin = advertSmallItem.getDrawStartY();
                    params.leftMargin = (SupperApplication.getScreenWidth() - cover_view_width) / 2;

                    RelativeLayout advParentLayout=new RelativeLayout(getMyContext());
                    // The fixed id gives this wrapper a stable id, which addTopDangView passes as
                    // the anchor value for its alignment rules.
                    advParentLayout.setId(R.id.adv_close_dyn_for_chapter_middle);

                    advParentLayout.addView(view,new LayoutParams(cover_view_width,cover_view_height));

                    addTopDangView(advParentLayout);
                    this.addView(advParentLayout, params);
                    ar.show(view, nativeAdResponse);
                    st=1;
                }else{
                    st=-2;
                }
            }else{
                st=-1;
            }
            if(st==1){
                Logger.e(TAG,"setPageInfo(),middle_card_view 已添加");
            }else{
                Logger.e(TAG,"setPageInfo(),middle_card_view 添加失败,st="+st);
            }
        }
    }







    /**
     * 处理章节插屏视频/大图页
     */
    private void handDisplayByChapterPageVideo(PageContent pageInfo) {
        // Note count 2 uses the video runnable and 3 the image runnable, both with the c2c layout;
        // any other count uses the content video runnable and the plain video layout. With no
        // runnable the method returns without adding any view, leaving the page empty.
        String mJson = pageInfo.getPlainText();
        NativeAdResponse nativeAdResponse = JsonUtil.getGson().fromJson(mJson, NativeAdResponse.class);
        pageInfo.setAdResponse(nativeAdResponse);
        //横竖屏广告对象
        ADRunnable ar=null;

        ViewGroup layoutView =null;
        int videoStatus = pageInfo.getNoteCount();
        String videoType="";
        if(videoStatus == 2){
            videoType="章节_插屏_视频";
            ar= PageBuilder.getAdvertRunnable(true);
            layoutView=getVideoLayoutViewC2C();
        }else if(videoStatus == 3){
            videoType="章节_插屏_大图";
            ar= PageBuilder.getAdvertRunnable(false);
            layoutView=getVideoLayoutViewC2C();
        }else{
            videoType="内容_插屏_视频";
            ar= MainActivity.getVideoPageAd();
            layoutView=getVideoLayoutView();
        }
        if(ar==null){
            Logger.e(TAG, "handDisplayByChapterPageVideo(),A001,videoType="+videoType+",ar is null");
            return;
        }else {
            Logger.e(TAG, "handDisplayByChapterPageVideo(),A001,videoType="+videoType+"videoStatus="+videoStatus +",ar="+ar.getClass().getSimpleName());
        }


        int adShowWidth=SupperApplication.getScreenWidth();

        ViewGroup advertContainer = (ViewGroup) layoutView.findViewById(R.id.rv_advert_container);


        // The platform is known only through the chapter-page proxy's lookup by UUID; any other
        // runnable leaves none, so no resizing is done.
        Adv_Type adv_Type=Adv_Type.none;
        if(ar instanceof AdvProxyByChapterPageV2){
            adv_Type=((AdvProxyByChapterPageV2)ar).getAdRunnableByNarUUID(nativeAdResponse.getUuidKey()).getAdvType();
        }

        Adv_Type tt= Adv_Type.tt;

        final View advertView = ar.getAdvertEntityView(layoutView, nativeAdResponse);

        if (advertView != null) {
            if(adv_Type==Adv_Type.tt){
                // The ad area is fitted to 1280:720 at full screen width. Example: 1080 × 720 /
                // 1280 = 607 px tall after integer truncation.
                int advertShowHeight=adShowWidth*720/1280;
                ViewGroup advLayout=(ViewGroup) advertView.findViewById(R.id.layout_adv_for_tt_image_view_layout);
                BitmapUtils.setLayoutParamsByPX(advLayout,adShowWidth,advertShowHeight);
                ViewGroup advLayoutParent=(ViewGroup)advLayout.getParent();
                if(advLayoutParent!=null){
                    BitmapUtils.setLayoutParamsByPX(advLayoutParent,adShowWidth,advertShowHeight);
                }
            }else if(adv_Type==Adv_Type.gdt){
                int advertShowHeight=adShowWidth*720/1280;
                View advLayout=advertView.findViewById(R.id.layout_adv_for_gdt_media);
                BitmapUtils.setLayoutParamsByPX(advLayout,adShowWidth,advertShowHeight);
                ViewGroup advLayoutParent=(ViewGroup)advLayout.getParent();
                if(advLayoutParent!=null){
                    BitmapUtils.setLayoutParamsByPX(advLayoutParent,adShowWidth,advertShowHeight);
                }
            }
            // 0xCC alpha over white gives a mostly opaque white backing.
            setBgColorByView(advertView,0xCCffffff);
            advertContainer.addView(advertView, new LinearLayout.LayoutParams(-1, -2));
            ar.show(advertView, nativeAdResponse);

            // Posted so the location and height are read after layout. Until it runs the band
            // stays 0, which blocks all touches during a countdown.
            advertView.post(new Runnable() {
                @Override
                public void run() {
                    int tmpS[]=new int[2];
                    advertView.getLocationOnScreen(tmpS);
                    start_y_c2c=tmpS[1];
                    end_y_c2c=start_y_c2c+advertView.getHeight();
                    Logger.e(TAG,"handDisplayByChapterPageVideo(),A002,start_y_c2c="+start_y_c2c+",end_y_c2c="+end_y_c2c);
                }
            });
        }else{
            Logger.e(TAG, "handDisplayByChapterPageVideo(),A003,getAdvertEntityView() is null,ar="+ar.getClass().getSimpleName());
        }

        ((TextView) layoutView.findViewById(R.id.rv_book_chapter_title)).setText(pageInfo.getHeaderText());

        try {
            ((TextView) layoutView.findViewById(R.id.rv_next_chapter_info)).setText("下一章：" + pageInfo.getPageTitle());
        }catch (Exception e){
            e.printStackTrace();
        }

        View yaoQingHaoYouTipsLayout = layoutView.findViewById(R.id.rv_yao_qing_hao_you_tips_tv_layout);
        if(yaoQingHaoYouTipsLayout!=null){
            yaoQingHaoYouTipsLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    handClick();
                }
            });
        }


        View videoLayout = layoutView.findViewById(R.id.rv_look_video_after_no_adv_layout);
        View openVipLayout = layoutView.findViewById(R.id.rv_open_vip_layout);


        // Note count 2 binds the countdown views and draws the first label for the full configured
        // duration. pageInfo here is still the previous page, so the visibility checks inside
        // these helpers read that page's note count. The timer itself is started from
        // startCheckTick.
        if (videoStatus == 2) {
            ViewGroup layoutTotal= (ViewGroup) layoutView.findViewById(R.id.rv_open_c2c_layout_total);
            layoutTotal.setVisibility(View.VISIBLE);
            c2cVideoTvBefore=(TextView) layoutTotal.findViewById(R.id.rv_open_c2c_layout_child_1);
            c2cVideoLayoutAfter=(ViewGroup) layoutTotal.findViewById(R.id.rv_open_c2c_layout_child_2);
            updateDaoJiShiShowOrHide(videoStatus == 2,"handDisplayByChapterPageVideo(A)");
            handOnTimerTick(MILLIS_IN_FUTURE_TIME());
        }else {
            updateDaoJiShiShowOrHide(false, "handDisplayByChapterPageVideo(B)");
            updateLayoutShowOrHide(yaoQingHaoYouTipsLayout, videoLayout, openVipLayout, "2");
        }
        addView(layoutView, new LayoutParams(-1, -1));


        // Also reads the previous page, because setPageInfo stores the new one only after this
        // method returns.
        updateBottomView_for_c2c();

        setBgSelf(layoutView);

    }

    //region 处理 C2C 点击事件权限 避免穿透

    private long MILLIS_IN_FUTURE_TIME(){
        // The configured value is taken as seconds, capped at 10, and returned in milliseconds.
        // Example: 15 gives 10000 and 4 gives 4000; zero or a negative value yields a non-positive
        // time.
        int a04=AppPreferences.getUmengConfig().getA04();

        if(a04>10){
            a04=10;
        }
        return a04*1000;
    }
    /**
     * 控制 视频广告 时间 结束前 点击事件问题
     */
    private final AtomicBoolean ab_timer_finished=new AtomicBoolean(true);

    //endregion

    private void startTimer(String fromKey, long time) {
        // Ticks come once per second.
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer=null;
        }
        Logger.e(TAG,"startTimer(),from="+fromKey+",time="+(time/1000));
        // Cleared before start(), since a zero or negative time finishes inside start(), and set
        // back to true only in onFinish. The old timer is cancelled above so that it cannot finish
        // early and reopen touches while the new countdown is still running.
        ab_timer_finished.set(false);
        mCountDownTimer = new CountDownTimer(time, 1000) {
            @Override
            public void onTick(long l) {
                Logger.e(TAG,"onTick(),"+(l/1000));
                handOnTimerTick(l);
            }
            @Override
            public void onFinish() {
                Logger.e(TAG,"onFinish()");
                ab_timer_finished.set(true);
                handOnTimerFinish();
            }
        }.start();
    }

    private void handOnTimerTick(long l) {
        // Remaining time is truncated to whole seconds. Example: 4999 ms shows 4.
        final int sec=(int) (l/1000);
        if(c2cVideoTvBefore==null){
            return;
        }
        // The label update is posted to BackgroundTask's task handler. The label is re-shown if
        // something hid it while the countdown is still running.
        BackgroundTask.getTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                c2cVideoTvBefore.setText("（" + sec + "秒）后可继续阅读下一章节");
                if (c2cVideoTvBefore.getVisibility() != View.VISIBLE) {
                    updateDaoJiShiShowOrHide(true,"handOnTimerTick()");
                }
            }
        });
    }

    private void handOnTimerFinish() {
        // By the time this runs ab_timer_finished is already true. The posted update therefore
        // hides the countdown and, on a note-count-2 page, shows the after row.
        if(c2cVideoTvBefore==null||c2cVideoLayoutAfter==null){
            return;
        }
        BackgroundTask.getTaskHandler().post(new Runnable() {
            @Override
            public void run() {
                updateDaoJiShiShowOrHide(false,"handOnTimerFinish()");
            }
        });
    }

    private void updateDaoJiShiShowOrHide(boolean isDaoJiShiShow,String fromKey) {
        // On a note-count-2 page: showing makes the label visible and the after row gone. Hiding
        // once the timer has finished swaps them, and hiding mid-countdown leaves both gone. Any
        // other note count hides both.
        if(c2cVideoTvBefore==null||pageInfo==null){
            return;
        }
        Logger.e(TAG,"updateDaoJiShiShowOrHide(),from="+fromKey);
        if(pageInfo.getNoteCount()==2) {
            c2cVideoTvBefore.setVisibility(isDaoJiShiShow ? View.VISIBLE : View.GONE);
            if(!isDaoJiShiShow&&ab_timer_finished.get()) {
                c2cVideoLayoutAfter.setVisibility(View.VISIBLE);
            }else{
                c2cVideoLayoutAfter.setVisibility(View.GONE);
            }
        }else{
            c2cVideoTvBefore.setVisibility(View.GONE);
            c2cVideoLayoutAfter.setVisibility(View.GONE);
        }
    }


    /**
     * 设置背景
     */
    private void setBgSelf(View view) {
        // The style comes from the activity's reader config, or from the DAO when that is null.
        // Night mode uses a fixed dark colour; otherwise a non-zero theme drawable wins over the
        // theme colour. The skin step has its own try, so a failure in one step does not skip the
        // other.
        if(view==null){return;}
        try {
            ReaderStyle myReaderStyle = BookReadingActivityNew.getReaderConfig();
            if(myReaderStyle==null){myReaderStyle=ReadStyleDao.getReadStyleDao().getReadStyle();}

            FontTheme fontTheme = ThemeManager.getThemeById(myReaderStyle.getThemeId());
            boolean needNightMode = ReaderStyle.isNightMode();
            if(needNightMode){
                view.setBackgroundColor(0xFF191919);
            }else {
                int bgRes = fontTheme.getBgRes();
                if (bgRes != 0) {
                    view.setBackgroundResource(bgRes);
                } else {
                    view.setBackgroundColor(fontTheme.getBgColor());
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        try {
            SkinManager.getInstance().applyTo(view);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 检查是否需要弹出全屏视频广告，已弹出时返回 true
     */
    public  boolean startCheckTick(String fromKey, PageContent pageInfo){
        // Returns false for a null or non-hidden page; only note counts 2 and 3 can offer the
        // dialog. isTuiJian is true when fromKey matches BookReadingActivityNew.TAG ignoring case.
        if(pageInfo==null){
            return false;
        }
        if(pageInfo.isHidden()==false){
            return false;
        }
        boolean need_show=false;
        final boolean isTuiJian=BookReadingActivityNew.TAG.equalsIgnoreCase(fromKey);
        if (pageInfo.getNoteCount() == 2 || pageInfo.getNoteCount() == 3) {
            try {
                Activity activity = HotBook4ReadHolder.findActivity(this);
                if (activity instanceof BookReadingActivityNew) {
                    BookReadingActivityNew parentActivity = (BookReadingActivityNew) activity;
                    long nowTime=System.currentTimeMillis();
                    int toast_full_video_time = AppPreferences.getServerConfig().getToast_full_video_time();



                    if(AppConfig2.isDebugModel()){
                        toast_full_video_time=1;
                    }

                    // The long literal keeps the minutes-to-milliseconds product from overflowing
                    // int. Example: 3 minutes gives 180000, so a last skip 200000 ms ago lets
                    // showFullVideoAdDialog2 decide.
                    long min_time_stamp = toast_full_video_time*60000L;

                    String str_tag="C";

                    long interval=(nowTime-parentActivity.lastAdSkipTime.get());
                    // The dialog is only offered when the interval is positive and has elapsed
                    // since the activity's lastAdSkipTime. Zero or negative config disables it,
                    // and debug builds force it to 1 minute.
                    if (interval>= min_time_stamp&&(min_time_stamp>0)) {
                        str_tag="A";
                        need_show = parentActivity.showFullVideoAdDialog2(isTuiJian);

                    } else {
                        str_tag="B";
                    }
                    Logger.e(TAG,"startCheckTick(),toast_time="+toast_full_video_time+",need_show="+need_show+",str_flag="+str_tag+",from="+fromKey);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When the dialog was not shown and the call came from the reading activity, the bottom
        // views are refreshed. For note count 2 the countdown also starts here.
        if (need_show) {
            return true;
        } else {
            if (isTuiJian) {
                updateBottomView_for_c2c();
                if(pageInfo.getNoteCount()==2) {
                    // A 1000 ms countdown is used when fromKey also equals this class's TAG
                    // ignoring case; otherwise the configured duration from MILLIS_IN_FUTURE_TIME
                    // applies.
                    startTimer(fromKey,TAG.equalsIgnoreCase(fromKey)?1000:MILLIS_IN_FUTURE_TIME());
                }
            }
        }
        return false;
    }

}
