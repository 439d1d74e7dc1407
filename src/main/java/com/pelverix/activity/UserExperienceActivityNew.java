/*
 * Shows a reading-history profile either for the signed-in user, when no "userID" extra is given,
 * or for another user whose id, icon URL and nickname arrive as intent extras. onCreate picks the
 * mode and sets isOwnProfile, then calls loadUserProfile, which starts ExperienceInfoTask for the
 * statistics and CoverLoadTask for the avatar. The statistics callback fills the counters, the
 * companionship text, up to three categories and the read-time chart that initReadTimeChart
 * seeded. Sharing runs createShareQrCode, whose task callback passes the saved QR image path to
 * shareExperience; that snapshots five views and has composeShareImage stack them into one bitmap,
 * kept in shareBitmap until the next share or onDestroy.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.Md5Util;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Display;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiClient;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.NewCategory;
import com.pelverix.model.ReadStats;
import com.pelverix.model.ReadTimeInfo;
import com.pelverix.model.UserInfo;
import com.pelverix.task.ExperienceInfoTask;
import com.pelverix.task.QrCodeSaveTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.widget.GraphView;
import com.umeng.socialize.UMShareAPI;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

import app.download.CoverLoadTask;

public class UserExperienceActivityNew extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_experience_new_bar_layout)
    RelativeLayout barLayout;

    @InjectView(R.id.act_experience_gra)
    GraphView graph;

    @InjectView(R.id.act_experience_new_back_layout)
    ImageView backLayout;

    @InjectView(R.id.act_exp_new_title)
    TextView title;

    @InjectView(R.id.act_exp_new_have_read_num)
    TextView haveReadNum;

    @InjectView(R.id.act_exp_new_read_time_num)
    TextView readTimeNum;

    @InjectView(R.id.act_exp_new_user_icon)
    CircleImageView userIcon;

    @InjectView(R.id.act_exp_new_user_nick_name)
    TextView userNickName;

    @InjectView(R.id.act_exp_new_exceed)
    TextView exceedText;

    @InjectView(R.id.act_exp_new_read_type_title)
    TextView readTypeTitle;

    @InjectView(R.id.act_exp_new_like_book_type1)
    TextView likeBookType1;

    @InjectView(R.id.act_exp_new_like_book_type2)
    TextView likeBookType2;

    @InjectView(R.id.act_exp_new_like_book_type3)
    TextView likeBookType3;

    @InjectView(R.id.act_exp_read_type_parent_layout)
    RelativeLayout readTypeParentLayout;

    @InjectView(R.id.act_exp_read_type_without_data)
    TextView readTypeWithoutData;

    @InjectView(R.id.act_exp_read_type_layout)
    LinearLayout readTypeLayout;
    
    @InjectView(R.id.act_exp_new_accompany_desc)
    TextView accompanyDesc;

    @InjectView(R.id.act_exp_new_share_btn)
    Button shareBtn;

    @InjectView(R.id.act_exp_new_top_layout)
    LinearLayout topLayout;

    @InjectView(R.id.act_exp_new_read_time_layout)
    LinearLayout readTimeLayout;

    @InjectView(R.id.act_exp_new_status_view)
    View statusView;
    
    /**
     * Created in onCreate, used for the share dialog, and released through release2 in onDestroy.
     */
    private ShareHelper shareHelper=null;

    /**
     * True unless a non-empty "userID" extra is present; the statistics callback uses it to choose
     * "您" or "Ta" wording in the companionship line.
     */
    private boolean isOwnProfile=true;

    /**
     * Last composed share image, recycled before a new one replaces it and again in onDestroy.
     */
    private Bitmap shareBitmap=null;

    public static Intent createIntent(Context context)
    {
        return new Intent(context,UserExperienceActivityNew.class);
    }

    /**
     * onCreate reads these three extras; a non-empty userID switches the screen to other-user
     * mode, where the share button is hidden and the icon and nickname come from the extras rather
     * than from stored preferences.
     */
    public static Intent createUserIntent(Context context,String userID,String userIconUrl,String userNickName)
    {
        Intent intent=createIntent(context);
        intent.putExtra("userID",userID);
        intent.putExtra("userIconUrl",userIconUrl);
        intent.putExtra("userNickName",userNickName);
        return intent;
    }
    
    @Override
    protected boolean hideActionBar() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On Lollipop and newer the status bar is made transparent, so content draws beneath it;
        // the spacer view grows by the bar height and the title bar gets that height as top
        // padding, which keeps its contents below the status icons.
        if(DroidUtil.isAtLeastLollipop()){
            
            int statusBarHeight = getStatusBarHeight();

            getWindow().setStatusBarColor(Color.TRANSPARENT);;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) statusView.getLayoutParams();
            // Adds to the layout's existing height instead of replacing it, e.g. a spacer of 0 px
            // on a 72 px status bar becomes 72 px.
            layoutParams.height += statusBarHeight;

            statusView.setLayoutParams(layoutParams);

            barLayout.setPadding(0,statusBarHeight,0,0);
            barLayout.setBackgroundColor(getResources().getColor(R.color.col_529bff));
        }

        shareHelper=new ShareHelper(this);

        backLayout.setOnClickListener(this);
        shareBtn.setOnClickListener(this);

        // A missing or empty extra means the signed-in user's own profile.
        String userID=getIntent().getStringExtra("userID");

        if(StringUtil.isEmpty(userID))
        {
            title.setText("我的阅历");
            shareBtn.setVisibility(View.VISIBLE);

            UserInfo userInfo = AppPreferences.getUserInfo();
            // Without stored user info this returns before initReadTimeChart, so the graph never gets
            // its axes.
            if(userInfo==null){
                return;
            }
            // The nickname comes straight from stored user info, while the id and icon URL go
            // through the same loading path as in other-user mode.
            userNickName.setText(userInfo.getNickName());
            loadUserProfile(userInfo.getUserID(),userInfo.getUserIconURL());
            
        }else {
            isOwnProfile=false;
            title.setText("Ta的阅历");
            readTypeTitle.setText("Ta的阅读类型");
            shareBtn.setVisibility(View.GONE);
            String userNickName=getIntent().getStringExtra("userNickName");
            this.userNickName.setText(userNickName);
            loadUserProfile(userID,getIntent().getStringExtra("userIconUrl"));
        }

        // Runs synchronously, so the axes and zero points exist before the statistics task later
        // replaces the points through setPoint.
        initReadTimeChart();
    }

    
    @Override
    public void onClick(View v) {
        if(v==backLayout){
            finish();
        }
        
        else if (v==shareBtn){
            createShareQrCode();
        }
    }

    // 生成下载二维码，完成后拼接分享图片
    private void createShareQrCode(){

        // The QR code is square, one third of the display width, e.g. 360×360 px on a 1080 px wide
        // screen.
        Display display = DensityUtil.getDisplay(this);
        int width = display.getWidth() / 3;
        int height = width;

        Bitmap logoBmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.app_icon_shuxiang);
        int bkColor = 0xFF6F9BDE;
        int codeColor = Color.WHITE;
        String qrContent = "http://a.app.qq.com/o/simple.jsp?pkgname="+"com.pelverix";
        

        // onFinally runs whether or not the QR image was saved; isSaved() and getSavePath() tell
        // shareExperience whether to append it, so sharing still proceeds without the code.
        new QrCodeSaveTask(this, qrContent, width, height, logoBmp, bkColor, codeColor) {
            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                shareExperience(isSaved(),getSavePath());
            }
        }.execute();
    }

    /**
     * hasAvatar and avatarPath come from the QR task, so the "avatar" bitmap here is the saved QR
     * code image. Each section is captured by destroying, enabling and rebuilding its drawing
     * cache, so the snapshot shows the current contents rather than a stale cache.
     */
    private void shareExperience(boolean hasAvatar,String avatarPath){

        topLayout.destroyDrawingCache();
        topLayout.setDrawingCacheEnabled(true);
        topLayout.buildDrawingCache();
        Bitmap topBitmap=topLayout.getDrawingCache();

        readTimeLayout.destroyDrawingCache();
        readTimeLayout.setDrawingCacheEnabled(true);
        readTimeLayout.buildDrawingCache();
        Bitmap readTimeBitmap=readTimeLayout.getDrawingCache();

        readTypeTitle.destroyDrawingCache();
        readTypeTitle.setDrawingCacheEnabled(true);
        readTypeTitle.buildDrawingCache();
        Bitmap readTypeTitleBitmap=readTypeTitle.getDrawingCache();

        readTypeParentLayout.destroyDrawingCache();
        readTypeParentLayout.setDrawingCacheEnabled(true);
        readTypeParentLayout.buildDrawingCache();
        Bitmap readTypeBitmap=readTypeParentLayout.getDrawingCache();

        accompanyDesc.destroyDrawingCache();
        accompanyDesc.setDrawingCacheEnabled(true);
        accompanyDesc.buildDrawingCache();
        Bitmap accompanyBitmap=accompanyDesc.getDrawingCache();

        Bitmap avatarBitmap=null;

        if(hasAvatar&&StringUtil.isNotEmpty(avatarPath)){
            avatarBitmap=BitmapFactory.decodeFile(avatarPath);
        }

        // The previous share image is freed before being replaced, which keeps repeated shares
        // from piling up bitmaps.
        if(shareBitmap!=null&&!shareBitmap.isRecycled()){
            shareBitmap.recycle();
        }
        shareBitmap = composeShareImage(topBitmap, readTimeBitmap, readTypeTitleBitmap, readTypeBitmap,accompanyBitmap,avatarBitmap);
        // composeShareImage returns null when one of the required captures is missing; the user
        // then sees a toast and no dialog opens.
        if(shareBitmap==null){
            ToastUtil.show(this,"未知错误,请稍候再试!");
            return;
        }
        // Caches are switched off only after a successful compose; the bitmaps they produced were
        // already recycled inside composeShareImage.
        readTypeTitle.setDrawingCacheEnabled(false);
        accompanyDesc.setDrawingCacheEnabled(false);
        topLayout.setDrawingCacheEnabled(false);
        readTimeLayout.setDrawingCacheEnabled(false);
        readTypeParentLayout.setDrawingCacheEnabled(false);

        // The share carries empty title and text strings, so the composed image is the whole
        // content.
        shareHelper.setShareContentWithBitmap("","",shareBitmap);
        shareHelper.showShareDialog();
    }

    /**
     * Stacks the captures vertically on a white canvas as wide as topBitmap: top section,
     * read-time chart, a 25 dp gap, reading-type title, reading types, companionship line, then
     * optionally the QR image with the slogan under it. Each source bitmap is recycled right after
     * it is drawn, so the caller must not reuse them.
     */
    private Bitmap composeShareImage(Bitmap topBitmap,Bitmap readTimeBitmap,Bitmap readTypeTitleBitmap,Bitmap readTypeBitmap,Bitmap accompanyBitmap,Bitmap avatarBitmap){

        if(topBitmap==null||readTypeBitmap==null||readTimeBitmap==null||accompanyBitmap==null){
            return null;
        }

        // Example at density 3: top 600 + title 60 + read-time 400 + types 300 + companionship 80
        // + 75 (25 dp) = 1515 px; a 360 px QR adds 360 + 75 = 435, giving 1950. The second 25 dp
        // is room below the QR for the slogan text.
        int height=topBitmap.getHeight()+readTypeTitleBitmap.getHeight()+readTimeBitmap.getHeight()+readTypeBitmap.getHeight()+accompanyBitmap.getHeight()+DensityUtil.dip2px(this, 25);

        if(avatarBitmap!=null){
            height+=(avatarBitmap.getHeight()+DensityUtil.dip2px(this,25));
        }

        Bitmap shareBitmap = Bitmap.createBitmap(topBitmap.getWidth(), height,
                topBitmap.getConfig());
        Canvas canvas = new Canvas(shareBitmap);
        canvas.drawColor(getResources().getColor(R.color.white));
        canvas.drawBitmap(topBitmap, new Matrix(), null);
        // top holds the y offset at which the next section is drawn.
        float top=topBitmap.getHeight();
        if(!topBitmap.isRecycled()){
            topBitmap.recycle();
        }

        canvas.drawBitmap(readTimeBitmap,0,top,null);
        // The 25 dp added here is the gap counted once in the base height.
        top+=readTimeBitmap.getHeight()+DensityUtil.dip2px(this,25);

        if(!readTimeBitmap.isRecycled()){
            readTimeBitmap.recycle();
        }

        canvas.drawBitmap(readTypeTitleBitmap,0,top,null);
        top+=readTypeTitleBitmap.getHeight();


        if(!readTypeTitleBitmap.isRecycled()){
            readTypeTitleBitmap.recycle();
        }

        canvas.drawBitmap(readTypeBitmap, 0, top, null);
        top+=readTypeBitmap.getHeight();
        if(!readTypeBitmap.isRecycled()){
            readTypeBitmap.recycle();
        }

        canvas.drawBitmap(accompanyBitmap, 0, top, null);
        top += accompanyBitmap.getHeight();
        if (!accompanyBitmap.isRecycled()) {
            accompanyBitmap.recycle();
        }

        if(avatarBitmap!=null){
            // Centers the QR horizontally, e.g. canvas 1080 and QR 360 give left = 540 − 180 =
            // 360.
            float left=topBitmap.getWidth()/2-avatarBitmap.getWidth()/2;
            canvas.drawBitmap(avatarBitmap,left,top,null);
            top+=avatarBitmap.getHeight();

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(0xFF6F9BDE);
            paint.setTextSize(DensityUtil.dip2px(this, 12));
            paint.setStyle(Paint.Style.FILL);

            String txt=getResources().getString(R.string.app_slogan);

            // Shifts left by half the width difference so the slogan is centered under the QR,
            // e.g. text 420 px against QR 360 px moves left from 360 to 330.
            float txtWidth= paint.measureText(txt, 0, txt.length());
            float avatarWidth=avatarBitmap.getWidth();
            if(txtWidth>avatarWidth){
                float w=txtWidth-avatarWidth;
                left-=w/2;
            }else if(txtWidth<avatarWidth){
                float w=avatarWidth-txtWidth;
                left+=w/2;
            }
            // drawText treats top as the baseline, so the slogan sits just below the QR inside the
            // extra 25 dp band.
            canvas.drawText(txt, left, top, paint);

            if(!avatarBitmap.isRecycled()){
                avatarBitmap.recycle();
            }
        }

        return shareBitmap;
    }

    /**
     * Statistics are requested whenever this runs; the icon download starts only for a non-empty
     * URL, otherwise the default icon stays.
     */
    private void loadUserProfile(String userID, String userIconURL){

        loadReadingStats(userID);

        if (StringUtil.isEmpty(userIconURL)) {
            return;
        }
        loadUserIcon(userIconURL);
    }

    private void loadUserIcon(String iconUrl){

        // Non-blank URLs go through ApiClient.toMainUrl before use, so the cache key below is
        // built from the resolved URL.
        if(iconUrl!=null&&iconUrl.trim().length()>0){
            iconUrl= ApiClient.toMainUrl(iconUrl);
        }

        String md5 = Md5Util.toMd5(iconUrl);

        // The cache file name is the MD5 of the URL, so the same icon URL maps to the same file on
        // later visits.
        String path = PathUtil.getCachePath() + "user_" + md5 + ".jpgx";
        new CoverLoadTask(this, iconUrl, path) {

            @Override
            protected void onSuccess(Bitmap b) throws Exception {
                super.onSuccess(b);
                if (b == null) {
                    return;
                }
                userIcon.setImageBitmap(b);
            }

        }.execute();
    }

    private void loadReadingStats(String userID){

        // An empty id ends here with a toast and no task, leaving the counters at their layout
        // defaults.
        if(StringUtil.isEmpty(userID))
        {
            ToastUtil.show(this,"userID error !");
            return;
        }

        new ExperienceInfoTask(this,userID){

            @Override
            protected void onSuccess(Object o) throws Exception {
                // The result is cast to ReadStats and handed to applyReadStats, which performs the
                // base onSuccess call itself before checking for null.
                applyReadStats((ReadStats)o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在加载用户阅历...");
            }

            protected void applyReadStats(ReadStats readStats) throws Exception
            {
                super.onSuccess(readStats);
                if(readStats==null){
                    return;
                }
                haveReadNum.setText(String.format("%d",readStats.getReadedBookCount()));
                readTimeNum.setText(String.format("%d",readStats.getReadTimes()));
                // %% prints a literal percent sign, e.g. a rank ratio of 85 shows "超过了85%读书的人".
                exceedText.setText(String.format("超过了%d%%读书的人",readStats.getRankRatio()));

                if(!isOwnProfile){
                    accompanyDesc.setText(String.format("已陪伴Ta度过%d个日夜",readStats.getDays()));
                }else {
                    accompanyDesc.setText(String.format("已陪伴您度过%d个日夜",readStats.getDays()));
                }

                // Must follow the setText above, because highlighting searches the new text for
                // the day count.
                highlightAccompanyDays();

                List<NewCategory> newCategories = getCategories();
                showCategories(newCategories);
                // Categories and read times are read from the task after the statistics are
                // applied, and each view handles its own empty case.
                List<ReadTimeInfo> readTimeInfos = getReadTimes();
                showReadTimeChart(readTimeInfos);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Closes the dialog opened in onPreExecute, whatever the task's outcome.
                closeProgressDialog();
            }
        }.execute();

    }

    private int counter=0;

    // 初始化阅读时间曲线的坐标轴和默认点
    void initReadTimeChart() {

        List<String> xText = new ArrayList<String>();
        xText.add("00:00");
        xText.add("03:00");
        xText.add("06:00");
        xText.add("09:00");
        xText.add("12:00");
        xText.add("15:00");
        xText.add("18:00");
        xText.add("21:00");
        xText.add("24:00");


        List<String> yText = new ArrayList<String>();
        yText.add("");
        yText.add("");
        yText.add("");
        yText.add("");
        yText.add("");
        yText.add("");
        yText.add("");

        List<String> points = new ArrayList<String>();

        points.add("2,0");
        points.add("4,0");
        points.add("6,0");
        points.add("8,0");
        points.add("10,0");
        points.add("12,0");
        points.add("14,0");
        points.add("16,0");
        graph.setData(xText, yText, points);
    }


    // 高亮陪伴天数
    private void highlightAccompanyDays(){
        try {
            
            String text = accompanyDesc.getText().toString();
            SpannableString styledText = new SpannableString(accompanyDesc.getText());
            // The span runs from just after "过" to "个", e.g. "已陪伴您度过120个日夜" highlights "120". A
            // range setSpan rejects throws, and the catch then leaves the plain text.
            int begin = text.indexOf("过") + 1;
            int end = text.indexOf("个");
            
            // The true flag makes the size 16 dp rather than 16 px.
            styledText.setSpan(new AbsoluteSizeSpan(16, true), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            styledText.setSpan(new ForegroundColorSpan(Color.parseColor("#529bff")), begin, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            accompanyDesc.setText(styledText);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void showReadTimeChart(List<ReadTimeInfo> readTimeInfos)
    {
        // A null or empty list leaves the seeded zero points in place.
        if(readTimeInfos==null||readTimeInfos.size()==0)
        {
            return;
        }
        List<String> points = new ArrayList<String>();
        int index=1;
        for(ReadTimeInfo item:readTimeInfos)
        {
            long timeSec=item.getReadTime();
            // Seconds become hours and are clamped to 0–3, e.g. 5400 s gives 1.5 and 14400 s (4 h)
            // is capped at 3.
            float hours=timeSec/3600f;
            float showHours=0;
            if(hours>3)
            {
                showHours=3;
            }
            else if(hours<0)
            {
                showHours=0;
            }
            else
            {
                showHours=hours;
            }
            // The x value is twice the 1-based position, so the first entry lands at x = 2 to
            // match the seeded points.
            String point=(index*2)+","+showHours;
            points.add(point);
            index++;
        }
        graph.setPoint(points);
    }

    private void showCategories(List<NewCategory> newCategories)
    {
        // Without categories the no-data label replaces the type layout.
        if(newCategories==null||newCategories.size()==0)
        {
            readTypeWithoutData.setVisibility(View.VISIBLE);
            readTypeLayout.setVisibility(View.GONE);
            return;
        }
        else {
            readTypeWithoutData.setVisibility(View.GONE);
            readTypeLayout.setVisibility(View.VISIBLE);
        }
        for(int i=0;i<newCategories.size();i++)
        {
            NewCategory newCategory=newCategories.get(i);
            // A null entry is skipped but still uses up its slot, so the matching text view keeps
            // its earlier text.
            if(newCategory==null)
            {
                continue;
            }

            String typeName = newCategory.getNewCategoryName();

            if(i==0){
                likeBookType1.setText(typeName);
            }else if (i==1)
            {
                likeBookType2.setText(typeName);
            }
            else if(i==2) {
                likeBookType3.setText(typeName);
                // Only indexes 0 to 2 have text views; the loop stops after the third.
                break;
            }
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(shareHelper!=null){
            shareHelper.release2();
        }
        if(shareBitmap!=null&&!shareBitmap.isRecycled()){
            shareBitmap.recycle();
            shareBitmap=null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards activity results to the share SDK so it receives results from screens opened
        // during sharing.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_experience_layout_new;
    }
}
