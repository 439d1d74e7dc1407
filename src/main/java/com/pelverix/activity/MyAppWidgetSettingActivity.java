/*
 * Configures one home-screen widget instance whose ID comes from the launching intent. It draws
 * the current wallpaper behind a preview and builds three theme choices. Tapping a choice stores
 * its index in themeIndex and recolours the preview parts through updateThemeSelection. Confirming
 * does four things: it pushes the display layout to the widget, returns RESULT_OK with the widget
 * ID, broadcasts the chosen index to MyAppWidgetProviderNew, and saves the index in preferences.
 * Cancelling returns RESULT_CANCELED. The index, from 0 to 2, links the choice views, the preview
 * and the confirm handler.
 */
package com.pelverix.activity;

import android.app.WallpaperManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.MyAppWidgetProviderNew;

import roboguice.inject.InjectView;

public class MyAppWidgetSettingActivity extends SupperActivity implements View.OnClickListener {

    @InjectView(R.id.act_app_widget_set_bg_iv)
    ImageView bgImage;

    @InjectView(R.id.act_app_widget_set_theme_layout)
    LinearLayout themeLayout;//不同的主题

    @InjectView(R.id.act_app_widget_set_top_layout)
    LinearLayout topLayout;//顶部背景

    @InjectView(R.id.act_app_widget_set_bottom_layout)
    LinearLayout bottomLayout;//底部背景

    @InjectView(R.id.act_app_widget_set_top_tv_view)
    ImageView topTvView;

    @InjectView(R.id.act_app_widget_read_layout)
    LinearLayout readLayout;

    @InjectView(R.id.act_app_widget_sort_layout)
    LinearLayout sortLayout;

    @InjectView(R.id.act_app_widget_sign_layout)//签到
    LinearLayout signLayout;

    @InjectView(R.id.act_app_widget_without_data_tv)//暂无数据
    TextView withoutDataTv;

    @InjectView(R.id.act_app_widget_set_book_divider)
    TextView bookDivider;

    @InjectView(R.id.act_app_widget_set_btn_esc)
    Button escButton;

    @InjectView(R.id.act_app_widget_set_btn_ok)
    Button okButton;

    @InjectView(R.id.act_app_widget_set_top_refresh_view)
    ImageView topRefreshView;

    /**
     * Stays 0 when the intent has no extras. AppWidgetManager.INVALID_APPWIDGET_ID is 0, so that
     * case also reaches finish() below.
     */
    private int widgetId;

    /**
     * Index of the selected theme, in the order of titleArray in initThemeChoices. Choice 0 is
     * preselected there, so confirming without a tap saves theme 0.
     */
    private int themeIndex=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle=getIntent().getExtras();
        if (bundle!=null){
            widgetId=bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (widgetId==AppWidgetManager.INVALID_APPWIDGET_ID)finish();
        // Window.setStatusBarColor exists only from Lollipop on. The transparent colour lets the
        // wallpaper preview show behind the status bar.
        if (DroidUtil.isAtLeastLollipop()){
            getWindow().setStatusBarColor(getResources().getColor(R.color.transparent));
        }
        bgImage.setImageBitmap(getWallpaperBitmap());
        initThemeChoices();
        okButton.setOnClickListener(this);
        escButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v==okButton){
            final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.app_widget_display_layout);
            // The widget host receives the plain display layout here. The theme index reaches the
            // provider separately, through the broadcast below.
            appWidgetManager.updateAppWidget(widgetId, views);
            Intent resultValue = new Intent();
            // The result carries the same widget ID so the host knows which instance was
            // configured.
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            setResult(RESULT_OK, resultValue);
            /*更新该Widget主题*/
            Intent intent=new Intent();
            intent.setAction("com.pelverix.WIDGET_THEME_CHANGE");
            intent.putExtra("choiceIndex",themeIndex);
            // Sent explicitly to MyAppWidgetProviderNew with action
            // com.pelverix.WIDGET_THEME_CHANGE and extra choiceIndex. The same index is then
            // stored through AppPreferences.setWidgetThemeId.
            DroidUtil.sendExplicitBroadcast(this,intent,MyAppWidgetProviderNew.class);
            AppPreferences.setWidgetThemeId(themeIndex);
            finish();
        }else if (v==escButton){
            // Cancelling reports RESULT_CANCELED and leaves both the widget and the stored theme
            // untouched.
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    //  获取主题 布置主题
    private void initThemeChoices() {
        // count must match the lengths of titleArray and imageArray, because both are indexed by
        // the same i.
        int count=3;
        String[] titleArray=new String[]{"书香蓝色","黑色透明","白色透明"};
        int[] imageArray=new int[]{R.drawable.icon_widget_set_sx,R.drawable.icon_widget_set_b,R.drawable.icon_widget_set_w};
        final View[] choiceArray=new View[count];
        for (int i=0;i<count;i++){
            View view= LayoutInflater.from(this).inflate(R.layout.act_app_widget_set_theme_item,null);
            ImageView icon=(ImageView)view.findViewById(R.id.act_app_widget_set_theme_iv);
            TextView title=(TextView)view.findViewById(R.id.act_app_widget_set_theme_desc);
            ImageView choice=(ImageView)view.findViewById(R.id.act_app_widget_set_theme_choice);
            choiceArray[i]=choice;
            // Only the first choice starts with its check mark visible, matching the initial
            // themeIndex of 0.
            if (i==0){
                choice.setVisibility(View.VISIBLE);
            }else {
                choice.setVisibility(View.GONE);
            }
            title.setText(titleArray[i]);
            icon.setImageResource(imageArray[i]);
            // The position is stored as the view's tag so the shared listener body can recover
            // which choice was tapped; for example, tapping the third view yields 2.
            view.setTag(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer index  = (Integer)v.getTag();
                    themeIndex=index;
                    updateThemeSelection(choiceArray,index);
                }
            });
            // Zero width with weight 1 splits themeLayout's width equally among the three choices.
            LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            themeLayout.addView(view,layoutParams);
        }
    }

    /**
     * Hides every check mark, shows the selected one, then picks the preview colours. The defaults
     * are #111111 text, #26000000 dividers, the _b top icon, a white refresh tint and white top
     * and bottom fills. Case 0 changes only the top fill, to col_529bff. Case 1 uses translucent
     * black fills, white text and #26ffffff dividers. Case 2 uses translucent white fills, the _w
     * top icon and a col_529bff refresh tint.
     */
    private void updateThemeSelection(View[] choiceArray,int selectedIndex){
        for (int i=0,len=choiceArray.length;i<len;i++){
            View c= choiceArray[i];
            c.setVisibility(View.GONE);
        }
        choiceArray[selectedIndex].setVisibility(View.VISIBLE);
        int colorText=Color.parseColor("#111111");
        int colorDivider=Color.parseColor("#26000000");
        int topImage=R.drawable.icon_widget_top_tv_b;
        int refreshColor=Color.WHITE;
        int colorTop=Color.WHITE;
        int colorBottom=Color.WHITE;
        switch (selectedIndex){
            case 0:
                colorTop=getResources().getColor(R.color.col_529bff);
                break;
            case 1:
                colorTop=getResources().getColor(R.color.trans_black_70);
                colorBottom=getResources().getColor(R.color.trans_black_50);
                colorText=Color.WHITE;
                colorDivider=Color.parseColor("#26ffffff");

                break;
            case 2:
                colorTop=Color.parseColor("#B4ffffff");
                colorBottom=Color.parseColor("#80ffffff");
                topImage=R.drawable.icon_widget_top_tv_w;
                refreshColor=getResources().getColor(R.color.col_529bff);
                break;
            default:
                topImage=-1;
                break;
        }
        // The text colour goes to the empty-state text here and, below, to the second child of the
        // read, sort and sign rows. Each of those children must be a TextView for the casts to
        // hold.
        withoutDataTv.setTextColor(colorText);
        topRefreshView.setColorFilter(refreshColor);
        topTvView.setImageResource(topImage);
        bookDivider.setBackgroundColor(colorDivider);
        topLayout.setBackgroundDrawable(createTopBackground(colorTop));
        bottomLayout.setBackgroundDrawable(createBottomBackground(colorBottom));
        ((TextView)readLayout.getChildAt(1)).setTextColor(colorText);
        ((TextView)sortLayout.getChildAt(1)).setTextColor(colorText);
        ((TextView)signLayout.getChildAt(1)).setTextColor(colorText);

    }
    @Override
    protected int getContentView() {
        return R.layout.act_app_widget_set;
    }

    // 顶部背景
    protected Drawable createTopBackground(int topbgcolor) {
        // The resource drawable is cast to GradientDrawable and only its fill colour is replaced
        // with the given value. The bottom background below works the same way.
        GradientDrawable gradientDrawable=(GradientDrawable)getResources().getDrawable(R.drawable.sh_act_widget_set_top_bg);
        gradientDrawable.setColor(topbgcolor);
        return gradientDrawable;
    }

    // 底部背景
    protected Drawable createBottomBackground(int bottombgcolor) {
        GradientDrawable gradientDrawable=(GradientDrawable)getResources().getDrawable(R.drawable.sh_act_widget_set_bottom_bg);
        gradientDrawable.setColor(bottombgcolor);
        return gradientDrawable;
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    private Bitmap getWallpaperBitmap(){
        // The wallpaper drawable is cast to BitmapDrawable, and its bitmap becomes the preview
        // background.
        BitmapDrawable bd = (BitmapDrawable) WallpaperManager.getInstance(this).getDrawable();
        Bitmap bitmap = bd.getBitmap();
        return  bitmap;
    }
}
