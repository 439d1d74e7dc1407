/*
 * Shows an online dictionary lookup in a WebView by URL-encoding the search text from the intent
 * and appending it to one of several engine URL prefixes. The action bar holds two items, and
 * their order matters: child 0 is the refresh icon and child 1 is the engine icon. Refresh reloads
 * the engine at selectedIndex, and the engine icon opens a popup list whose item click stores the
 * position and calls switchEngine. switchEngine closes the popup, swaps the engine icon, retitles
 * the bar and loads the URL, while PageProgressClient shows a progress dialog during each page
 * load.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.util.DroidUtil;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 在线字典，分别为百度，维基百科，google，有道词典
 */
public class TranslationActivity extends SupperActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener{
    /**
     * Prefix of the action bar title; switchEngine appends titles[index] to it.
     */
    private final String title = "在线字典";
    @InjectView(R.id.act_translation_web)
    WebView webView;
    /**
     * Filled from the intent in onActionBarCreate, so switchEngine depends on that having run
     * before it builds a URL.
     */
    private String location;
    /**
     * 方式地址除位置信息外的关键词
     */
    private String[] urls = new String[]{"http://dict.baidu.com/s?wd=",
    "http://mobile.wikipedia.org/transcode.php?go=",
    "http://translate.google.com/m/translate?sl=auto&tl=zh-CN&hl=zh-CN&q=",
    "http://m.youdao.com/translate?inputtext=",
    "http://www.iciba.com/"};
    /**
     * 相应的名称
     */
    private String[] titles = new String[]{"-Baidu","-维基百科","-Google","-Youdao","-金山词霸"};
    /**
     * Engine chosen last in the popup, used by the refresh icon; it starts at 0 to match the
     * switchEngine(0) call in onCreate.
     */
    private int selectedIndex = 0;

    /**
     * The location text is URL-encoded and appended to the chosen engine's URL prefix. A missing extra
     * ends up as "null" in the URL.
     */
    public static Intent newIntent(Context context, String location) {
        Intent intent = new Intent(context, TranslationActivity.class);
        intent.putExtra("location", location);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // The extra is read here rather than in onCreate, and switchEngine later encodes this
        // value into every URL.
        location = getIntent().getStringExtra("location");
        // The starting title uses titles[0] because onCreate first loads engine 0.
        ActionBarConfig config = new ActionBarConfig(title+titles[0]);
        List<ActionBarConfig.ActionBarItem> items = new ArrayList<>();
        // Item order is relied on elsewhere: onActionBarClick and switchEngine find the refresh
        // icon as child 0 and the engine icon as child 1.
        ActionBarConfig.ActionBarItem item = new ActionBarConfig.ActionBarItem(createRefreshIcon());
        item.setClickable(true);
        items.add(item);
        // The engine icon starts with a generic image; switchEngine replaces it with the icon of
        // the engine actually loaded.
        item = new ActionBarConfig.ActionBarItem(createEngineIcon());
        item.setClickable(true);
        items.add(item);
        config.setItems(items);
        return config;
    }

    private ImageView createRefreshIcon() {
        ImageView imageView = new ImageView(this);
        int itemWidth = DensityUtil.dip2px(this, 40);
        // Padding is an eighth of the square size; for example, if dip2px gives 120 px, each side
        // gets 15 px.
        int padding = itemWidth / 8;
        android.view.ViewGroup.LayoutParams noticeLayoutParams = new android.view.ViewGroup.LayoutParams(
                itemWidth, itemWidth);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        imageView.setLayoutParams(noticeLayoutParams);
        imageView.setImageResource(R.drawable.ic_refresh_white);
        imageView.setColorFilter(getResources().getColor(R.color.skin_action_bar_icon_col));
        // The tag repeats the color resource name used by the color filter just above.
        imageView.setTag("skin:skin_action_bar_icon_col:tint");
        // Lollipop and newer get a ripple; older versions get a drawable background instead.
        if (DroidUtil.isAtLeastLollipop()) {
            setBackClickRipple(imageView);
        } else {
            imageView.setBackgroundResource(R.drawable.sl_back_bg);
        }
        return imageView;
    }

    private ImageView createEngineIcon() {
        ImageView imageView = new ImageView(this);
        int itemWidth = DensityUtil.dip2px(this, 40);
        // Smaller padding than the refresh icon (a twentieth, so 6 px of 120 px), combined with
        // CENTER_CROP so the engine image fills the item.
        int padding = itemWidth / 20;
        android.view.ViewGroup.LayoutParams noticeLayoutParams = new android.view.ViewGroup.LayoutParams(
                itemWidth, itemWidth);
        imageView.setPadding(padding, padding, padding, padding);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setLayoutParams(noticeLayoutParams);
        imageView.setImageResource(R.drawable.icon_bing_tl_selector);
        if (DroidUtil.isAtLeastLollipop()) {
            setBackClickRipple(imageView);
        } else {
            imageView.setBackgroundResource(R.drawable.sl_back_bg);
        }
        return imageView;
    }

    @Override
    public void onActionBarClick(View sender) {
        super.onActionBarClick(sender);
        // The clicked view is matched by identity against the two action bar children; refresh
        // rebuilds the URL through switchEngine instead of reloading the current page.
        if (sender == this.getActionBarMenu().getChildItemView(0)) {
            switchEngine(selectedIndex);
        }
        if (sender == this.getActionBarMenu().getChildItemView(1)) {
            showWayPopup();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebSettings settings = webView.getSettings();
        // Caching is off, so each lookup is fetched again, and JavaScript is enabled for the
        // engines' mobile pages.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);//允许javascript脚本运行
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new PageProgressClient());

        // The first engine is loaded as soon as the view is ready, without waiting for a choice.
        switchEngine(0);
        checkPhoneBinding();
    }

    /**
     * 切换方式
     * @param index
     */
    private void switchEngine(int index){
        // Closing the popup here means that choosing an engine from the list also hides the list.
        if (popupWindow!=null&&popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        // The cast holds only because child 1 is the ImageView built by createEngineIcon.
        ImageView modeIcon = (ImageView)getActionBarMenu().getChildItemView(1);
        TextView tv = getActionBarMenu().getTitleView();
        // An index with no case keeps the current icon, while the title and URL are still read
        // from titles and urls at that index.
        switch (index){
            case 0:
                modeIcon.setImageResource(R.drawable.icon_baidu_tl_selector);
                break;
            case 1:
                modeIcon.setImageResource(R.drawable.icon_wikipedia_tl_selector);
                break;
            case 2:
                modeIcon.setImageResource(R.drawable.icon_google_tl_selector);
                break;
            case 3:
                modeIcon.setImageResource(R.drawable.icon_youdao_tl_selector);
                break;
        }
        tv.setText(title + titles[index]);
        // For example, location "hello world" with index 3 loads urls[3] followed by
        // "hello%20world".
        webView.loadUrl(urls[index] + Uri.encode(this.location));

    }

    private void checkPhoneBinding() {
    }

    @Override
    protected int getContentView() {
        return R.layout.act_translation;
    }

    @Override
    public void onClick(View v) {


    }

    /**
     * 拦截url加载，并在页面加载时显示进度框
     */
    private class PageProgressClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            // The result of this first call is discarded; only the call below decides the return
            // value.
            super.shouldOverrideUrlLoading(view, url);
            // A blank or null URL returns true, so the WebView does not load it; any other URL
            // goes to the default handling, which lets the WebView load it in place.
            if (url != null && url.trim().length() != 0) {//如果有链接存在
                return super.shouldOverrideUrlLoading(view, url);
            } else {
                return true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // A dialog is shown for each page start, including redirects, and is closed in
            // onPageFinished.
            showProgressDialog("努力加载中...");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            closeProgressDialog();
        }
    }
    /**
     * 显示弹窗，供选择词典类型
     */
    private void showWayPopup(){
        initInflater();
        View contentView = inflater.inflate(R.layout.popup_translation_way,null);
        // The popup is half the display width; for example, a 1080 px wide display gives 540 px.
        int width = getWindowManager().getDefaultDisplay().getWidth() / 2;
        // The list order must match urls and titles, because the clicked position is used directly
        // as the engine index.
        String[] wayList = {"百度翻译","维基百科","谷歌翻译","有道"};
        ListView lv = (ListView) contentView.findViewById(R.id.pop_translation_way_lv);
        lv.setOnItemClickListener(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,R.layout.popup_translation_lv_item,R.id.popup_translation_item_tv,wayList);
        lv.setAdapter(adapter);
        // Any earlier popup is closed and dropped, so only one engine list is open at a time.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // The popup is focusable, so it takes key events such as back while it is shown.
        popupWindow = new PopupWindow(contentView, width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
            }
        });
        // A background drawable, even one with no bitmap, is what lets PopupWindow close on an
        // outside touch on older platform versions.
        popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        int offsetX = DensityUtil.dip2px(this, 2);
        // The 2 dp value is passed as the vertical offset, so the list opens just below the engine
        // icon.
        popupWindow.showAsDropDown(getActionBarMenu().getChildItemView(1), 0, offsetX);//弹出补了一个偏移量
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Storing the position lets a later refresh reload the same engine.
        selectedIndex = position;
        switchEngine(position);
    }
}
