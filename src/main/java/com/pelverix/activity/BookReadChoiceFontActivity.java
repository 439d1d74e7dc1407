/*
 * Lets the reader pick a reading typeface. The list starts with a default row, then fonts from
 * LoadFontStyleListTask, then custom fonts. The text preview shows the current pick, and leaving
 * the page hands that pick back to the caller as the "data" extra. Each row pairs a SettingItem
 * with a ProgressState, and its stateUI drives everything: 1 selected, 0 file on disk, 2 not
 * downloaded or failed, 3 downloading. FileDownloader does the downloads, and the TaskBase
 * callbacks find their row by the MD5 of its current URL. Fonts can also be imported through
 * WifiUploadService or DataLineUploadActivity; uploaded font files are copied into
 * PathUtil.fontsPath and added as rows.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.FileUtil2;
import commonutil.Md5Util;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Logger;
import com.core.sdk.core.UITask;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskService;
import com.core.sdk.task.TaskType;
import com.pelverix.R;
import com.pelverix.adapter.ReadChoiceFontAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.model.FontOption;
import com.pelverix.model.ProgressState;
import com.pelverix.model.SettingItem;
import com.pelverix.nanohttpd.FileEventListener;
import com.pelverix.nanohttpd.WifiUploadService;
import com.pelverix.service.SettingService;
import com.pelverix.task.FontFileCopyTask;
import com.pelverix.task.FontStyleCustomLoadTask;
import com.pelverix.task.LoadFontStyleListTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.PathUtil;

import app.download.FileDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import roboguice.inject.InjectView;

import dialog.ConfirmDialog;

/**
 * 选择字体页
 */
public class BookReadChoiceFontActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, TaskBase<Object>, FileEventListener {

    /**
     * Sample text whose typeface is swapped whenever a row becomes selected; a null typeface means
     * the default font.
     */
    @InjectView(R.id.act_book_read_choice_font_pre_view)
    TextView previewView;

    @InjectView(R.id.act_book_read_choice_font_list)
    ListView fontListView;

    /**
     * Each adapter item holds a SettingItem as data and a ProgressState as state; every loop in
     * this class casts to those two types.
     */
    ReadChoiceFontAdapter adapter;

    private LinearLayout actionBarLeftLayout;

    /**
     * Lower-cased names of the fonts from the font list task, used as a set (values are always
     * ""), so custom fonts with the same name are not added a second time.
     */
    private Map<String, String> loadedFontNames = new HashMap<>();

    /**
     * Stores choiceLabel, the label of the font currently in use; loadFontItems and
     * loadCustomFonts compare it against rows to decide which one starts selected. A null context
     * falls back to the application instance.
     */
    public static Intent createIntent(Context context, String choiceLabel) {
        Context realContext = (context == null ? SupperApplication.getInstance() : context);
        Intent intent = new Intent(realContext, BookReadChoiceFontActivity.class);
        intent.putExtra("choiceLabel", choiceLabel);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // The single clickable item is the "add" icon; a tap on it lands in onActionBarClick to
        // start a font import.
        ActionBarConfig actionBarConfig = new ActionBarConfig("阅读字体");
        ImageView iconView = createActionBarIcon(this, R.drawable.ic_add_cross_read);
        // Overrides the white filter set in createActionBarIcon with the bar's own icon colour.
        iconView.setColorFilter(getResources().getColor(R.color.col_353C46));
        ActionBarConfig.ActionBarItem actionBarItem = new ActionBarConfig.ActionBarItem(iconView);
        actionBarItem.setClickable(true);
        List<ActionBarConfig.ActionBarItem> items = new ArrayList<>();
        items.add(actionBarItem);
        actionBarConfig.setItems(items);
        return actionBarConfig;
    }

    private ImageView createActionBarIcon(Activity activity, int resId) {
        ImageView iconView = new ImageView(activity);
        // A 40dp square with 13dp padding left and right and 16dp padding top and bottom leaves a
        // 14dp by 8dp area for the image.
        int icon = DensityUtil.dip2px(activity, 40);
        int iconPadding16 = DensityUtil.dip2px(activity, 16);
        int iconPadding13 = DensityUtil.dip2px(activity, 13);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(icon, icon);
        iconView.setPadding(iconPadding13, iconPadding16, iconPadding13, iconPadding16);
        iconView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iconView.setLayoutParams(lp);
        iconView.setImageResource(resId);
        iconView.setColorFilter(Color.WHITE);
        return iconView;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        DroidUtil.reportEventWithKeyValue("Read_Setting_Used", "导入字体");
        // On Wi-Fi the upload server is started and the address popup is shown later from
        // executeEvent. Otherwise the data-line popup offers the other import path.
        if (NetworkUtil.isWifi(this)) {
            if (popupWindow != null) {
                // Removes the dismiss listener first, so dismissing the old popup here does not
                // run the listener that restores window alpha.
                popupWindow.setOnDismissListener(null);
            }
            WifiUploadService.start(this, this);
            dismissPopupWindow();
        } else {
            showDataLinePopup();
        }
    }

    @Override
    protected void onGoBack() {
        // Scans the rows in adapter order and returns the first one with stateUI 1. If no row is
        // selected, the "data" extra is null, but RESULT_OK is still set.
        Iterator<AdapterItem> iterator = adapter.getItems().iterator();
        SettingItem resultItem = null;
        while (iterator.hasNext()) {
            AdapterItem adapterItem = iterator.next();
            ProgressState progressState = (ProgressState) adapterItem.getState();
            if (progressState.getStateUI() == 1) {
                resultItem = (SettingItem) adapterItem.getData();
                break;
            }
        }
        Intent intent = new Intent();
        intent.putExtra("data", resultItem);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected View inflateActionBarView() {
        LinearLayout actionBarView = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_actionbar_night, null);
        ThemeManager.getInstance().register(actionBarView);
        actionBarLeftLayout = (LinearLayout) actionBarView.findViewById(R.id.action_bar_left_linear_layout);
        // From Lollipop on, when the status bar is padded, the bar is pushed down by the status
        // bar height so its content does not sit under it.
        if (DroidUtil.isAtLeastLollipop() && isStatusBarPadded()) {
            actionBarView.setPadding(0, getStatusBarHeight(), 0, 0);
        }
        return actionBarView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with ThemeManager here and unregistered in onDestroy; the two calls must stay
        // paired.
        ThemeManager.getInstance().register(getGlobalView());

        styleActionBarIcon();

        // The adapter must exist before loadFontItems adds the default row to it.
        adapter = new ReadChoiceFontAdapter(this);
        fontListView.setAdapter(adapter);
        fontListView.setOnItemClickListener(this);

        // Starts the chain: default row, then the font list task, then (from its onFinally) the
        // custom font task.
        loadFontItems();

        // Subscribes this activity to task events; the TaskBase callbacks below only fire after
        // this, and onDestroy removes the watcher.
        TaskService.addWatcher(this, this);

        if (DroidUtil.isAtLeastLollipop()) {
            // The status bar colour and the back-button ripple follow the theme name: "night" gets
            // the dark pair, any other name gets the day pair.
            if (ThemeManager.getInstance().getThemeName().equals("night")) {
                getWindow().setStatusBarColor(getResources().getColor(R.color.col_101418));
                if (actionBarLeftLayout != null) {
                    setBackgroundRes(actionBarLeftLayout, R.drawable.back_ripple_xdf_night);
                }
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.col_529bff));
                if (actionBarLeftLayout != null) {
                    setBackgroundRes(actionBarLeftLayout, R.drawable.back_ripple_day_def);
                }
            }
        }
    }

    /**
     * Runs only after the font list task has finished, so loadedFontNames is already filled when
     * custom fonts are checked for duplicates.
     */
    private void loadCustomFonts() {
        new FontStyleCustomLoadTask(this) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                onFontsLoaded((List<FontOption>) data);
            }

            protected void onFontsLoaded(List<FontOption> fontOptionList) throws Exception {
                if (fontOptionList == null || fontOptionList.size() == 0) {
                    return;
                }
                String choiceLabel = getIntent().getStringExtra("choiceLabel");
                for (int i = 0; i < fontOptionList.size(); i++) {
                    FontOption fontOption = fontOptionList.get(i);
                    String nameStr = fontOption.getLabel();
                    // Lower-cases before the lookup, so "Kai" and "kai" count as the same font and
                    // the list task's entry wins.
                    if (loadedFontNames.containsKey(StringUtil.toLowerCase(nameStr))) {
                        continue;
                    }
                    // An exact, case-sensitive match with choiceLabel marks the row selected and
                    // applies its typeface to the preview at once.
                    int stateUi = choiceLabel.equals(nameStr) ? 1 : 0;
                    adapter.addItem(new SettingItem(nameStr, 0, "", fontOption.getValue()), new ProgressState(stateUi));
                    if (stateUi == 1) {
                        Typeface typeface = FontOption.getTypeface(fontOption.getValue(), BookReadChoiceFontActivity.this);
                        previewView.setTypeface(typeface);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Row 0 is always the default row added synchronously in loadFontItems, so this
                // index exists even if both tasks return nothing.
                SettingItem settingItem = (SettingItem) adapter.getAdapterItem(0).getData();
                settingItem.setShowDivider(false);
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    private void loadFontItems() {
        String choiceLabel = getIntent().getStringExtra("choiceLabel");
        // The default row starts selected when choiceLabel contains "默认". It is added before the
        // task runs, so it always stays at position 0.
        int defo = choiceLabel.contains("默认") ? 1 : 0;
        adapter.addItem(new SettingItem("默认", 0, "", ""), new ProgressState(defo));
        new LoadFontStyleListTask(this) {
            @Override
            protected void onSuccess(Object data) throws Exception {
                onFontListLoaded((List<SettingItem>) data);
            }

            protected void onFontListLoaded(List<SettingItem> list) throws Exception {
                super.onSuccess(list);
                if (list == null || list.size() == 0) {
                    return;
                }
                // Running download tasks are keyed by the MD5 of their URL; a match means this
                // font is still downloading, so it gets state 3.
                ConcurrentHashMap<String, com.core.sdk.task.Task> pollTaskMap = TaskService.getPollTaskMap(TaskType.download);
                for (SettingItem settingItem : list) {
                    String nameCN = settingItem.getNameCN();
                    int showStatus;
                    // Recorded for every listed font, even when its file is missing, so custom
                    // fonts never duplicate a listed name.
                    loadedFontNames.put(StringUtil.toLowerCase(nameCN), "");
                    String url = settingItem.getUrl();
                    String fontSavePath = getFontSavePath(url, nameCN);
                    String md5ForUrl = Md5Util.toMd5(url);
                    if (pollTaskMap.containsKey(md5ForUrl)) {
                        showStatus = 3;
                    } else {
                        if (FileUtil2.fileExist(fontSavePath)) {
                            showStatus = 0;
                            // Rewrites the URL to "[custom]" plus the local path once the file
                            // exists. From then on the row's MD5 no longer matches any download
                            // key, and applyFontFromPath strips the prefix again.
                            settingItem.setUrl("[custom]" + fontSavePath);
                            // Unlike the custom-font check, this comparison ignores case.
                            if (choiceLabel.equalsIgnoreCase(settingItem.getNameCN())) {
                                showStatus = 1;
                                Typeface typeface = FontOption.getTypeface(settingItem.getUrl(), BookReadChoiceFontActivity.this);
                                previewView.setTypeface(typeface);
                            }
                        } else {
                            // State 2 means not on disk and not downloading; only rows added in
                            // this loop get itemClickListener to start a download.
                            showStatus = 2;
                        }
                    }
                    adapter.addItem(settingItem, new ProgressState(showStatus), itemClickListener);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                adapter.notifyDataSetChanged();
                // Custom fonts are loaded here, after the refresh, whether the list task succeeded
                // or not.
                loadCustomFonts();
            }
        }.execute();
    }

    /**
     * Accepts either a plain path or one prefixed with "[custom]". A missing or failing file
     * resets the preview to the default typeface instead of throwing.
     */
    private void applyFontFromPath(String path) {
        if (path.startsWith("[custom]")) {
            // replace removes every occurrence of the marker, not only a leading one.
            path = path.replace("[custom]", "");
        }
        if (!FileUtil2.fileExist(path) || StringUtil.isEmpty(path)) {
            previewView.setTypeface(null);
            return;
        }
        try {
            if (FileUtil2.fileExist(path)) {
                Typeface fromFile = Typeface.createFromFile(path);
                previewView.setTypeface(fromFile);
            } else {
                ToastUtil.show(this, "file:" + path + "不存在！", Toast.LENGTH_LONG);
            }
        } catch (Exception e) {
            e.printStackTrace();
            previewView.setTypeface(null);
        }
    }

    /**
     * Starts a download for a listed font. Off Wi-Fi it first asks for confirmation, and "继续" runs
     * the same startDownload call as the Wi-Fi path.
     */
    private ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onClick(AdapterItem adapterItem, View view, int... viewTypes) {
            final SettingItem settingItem = (SettingItem) adapterItem.getData();
            final ProgressState progressState = (ProgressState) adapterItem.getState();
            if (!NetworkUtil.isWifi(BookReadChoiceFontActivity.this)) {
                showConfirmDialog(BookReadChoiceFontActivity.this, "提示", "系统检测到您并非WIFI网络情况，是否继续下载?", null, new ConfirmDialog.DialogCallback() {
                    @Override
                    public void onOK(Bundle bundle) {
                        startDownload(settingItem, progressState);
                    }

                    @Override
                    public void onCancel(Bundle bundle) {

                    }
                }, "取消", "继续");
                return;
            }
            startDownload(settingItem, progressState);

        }
    };

    @Override
    public void onClick(View v) {
        // Both cancel buttons close the popup, restore full window alpha and stop the upload
        // service, even if it was never started from the data-line popup.
        if (v.getId() == R.id.popup_upload_wifi_btn_cancel || v.getId() == R.id.popup_upload_data_line_btn_cancel) {
            dismissPopupWindow();
            setWindowAlpha(this, 1.0f);
            WifiUploadService.stop(this);
        } else if (v.getId() == R.id.popup_upload_data_line) {
            dismissPopupWindow();
            setWindowAlpha(this, 1.0f);
            // The data-line route leaves this page for DataLineUploadActivity instead of running
            // an upload service here.
            Intent intent = DataLineUploadActivity.createFontImportIntent(this);
            startActivity(intent);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Subtracts header views so the position indexes the adapter's own items; an out-of-range
        // index yields null and the tap is ignored.
        int realPosition = position - (fontListView.getHeaderViewsCount());
        AdapterItem adapterItem = adapter.getAdapterItem(realPosition);
        if (adapterItem == null) {
            return;
        }
        SettingItem settingItem = (SettingItem) adapterItem.getData();
        ProgressState progressState = (ProgressState) adapterItem.getState();
        int shownStatus = progressState.getStateUI();
        // Tapping the selected row does nothing. Rows in state 2 or 3 are not handled here either;
        // only rows in state 0 switch the preview and the selection.
        if (shownStatus == 1) {
            return;
        }
        if (shownStatus == 0) {
            // Rebuilds the local path from name and URL. When that file does not exist,
            // applyFontFromPath clears the typeface, so the default row previews with the system
            // font.
            String filePaht = getFontSavePath(settingItem.getUrl(), settingItem.getNameCN());
            applyFontFromPath(filePaht);
            selectFontState(progressState);
        }
    }

    private void startDownload(SettingItem settingItem, ProgressState progressState) {
        String url = settingItem.getUrl();
        int size = settingItem.getSize();
        String path = getFontSavePath(url, settingItem.getNameCN());
        // The save path matches the one used to check for an existing file, so a finished download
        // is found at the next load.
        FileDownloader.createTask(BaseApplication.getDefaultMessageSender(), this, url, path, size);
        // Sets state 3 right away, without waiting for onCreated or a progress callback.
        progressState.setStateUI(3);
        adapter.notifyDataSetChanged();
    }

    /**
     * Keeps at most one row selected: it clears the first row found in state 1, then selects the
     * given state and refreshes the list.
     */
    private void selectFontState(ProgressState progressState) {
        Collection<AdapterItem> adapterItems = adapter.getItems();
        for (AdapterItem adapterItem : adapterItems) {
            ProgressState loopState = (ProgressState) adapterItem.getState();
            int loopShownStatus = loopState.getStateUI();
            if (loopShownStatus == 1) {
                loopState.setStateUI(0);
                break;
            }
        }
        progressState.setStateUI(1);
        adapter.notifyDataSetChanged();
    }

    /**
     * The file name is the font's name plus the suffix FileUtil2 takes from the URL; if that
     * suffix is ".ttf", nameCN "Kai" yields PathUtil.fontsPath + "Kai.ttf".
     */
    public static String getFontSavePath(String url, String nameCN) {
        String fileName = nameCN + FileUtil2.getFileSuffix(url);
        Logger.e("getFontSavePathByNameCN", "fileName:" + fileName);
        return PathUtil.fontsPath + fileName;
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        // Reacts only to WIFI_SERVICE_STATE. The extra map must hold "started" equal to "true"
        // (case ignored) before the popup with the "url" address is shown; anything else shows a
        // failure toast.
        if (appEvent.getWhat() == SettingService.WIFI_SERVICE_STATE) {
            HashMap data = appEvent.getExtra();
            postRunOnUi(new UITask(this, data) {
                @Override
                public void run() {
                    try {
                        HashMap map = (HashMap) getData();
                        String success = (String) map.get("started");
                        if (!"true".equalsIgnoreCase(success)) {
                            ToastUtil.show(getContext(), "WIFI服务启动失败");
                            return;
                        }
                        String address = (String) map.get("url");
                        showWifiUploadPopup(address);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private void showWifiUploadPopup(String address) {
        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_upload_wifi_new, null, false);
        contentView.findViewById(R.id.popup_upload_wifi_btn_cancel).setOnClickListener(this);
        TextView tvName = (TextView) contentView.findViewById(R.id.popup_upload_wifi_tv_name);
        TextView typeTvName = (TextView) contentView.findViewById(R.id.popup_upload_wifi_type_tv_name);
        TextView addressTv = (TextView) contentView.findViewById(R.id.popup_upload_wifi_tv_address);


        tvName.setText(String.format("已连接WiFi:%s", getWifiSsid()));
        typeTvName.setText("请确保手机与电脑在同一局域网下\n上传字体过程中请勿关闭此页面");

        addressTv.setText(address);

        // Only one popup exists at a time; an earlier one is dismissed and dropped before the new
        // one is built.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        // Full width, content height and focusable. It is anchored at the bottom in showAtLocation
        // below.
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        // A tap anywhere on the popup content closes it and undoes the 0.5 dimming set below.
        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
                setWindowAlpha(BookReadChoiceFontActivity.this, 1.0f);
            }
        });

        ColorDrawable bg = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(bg);
        // Dims the whole activity window while the popup is open; each close path brings alpha
        // back to 1.0.
        setWindowAlpha(this, 0.5f);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopupWindow();
                setWindowAlpha(BookReadChoiceFontActivity.this, 1.0f);
            }
        });
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Built the same way as showWifiUploadPopup but with the data-line layout; its two buttons
     * route through onClick.
     */
    private void showDataLinePopup() {

        View contentView = LayoutInflater.from(this).inflate(R.layout.popup_upload_data_line, null, false);
        View backToPCBtn = contentView.findViewById(R.id.popup_upload_data_line_btn_cancel);
        backToPCBtn.setOnClickListener(this);
        View add_binding_btn = contentView.findViewById(R.id.popup_upload_data_line);
        add_binding_btn.setOnClickListener(this);

        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        popupWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        contentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissPopupWindow();
                setWindowAlpha(BookReadChoiceFontActivity.this, 1.0f);
            }
        });

        ColorDrawable bg = new ColorDrawable(0);
        popupWindow.setBackgroundDrawable(bg);
        setWindowAlpha(this, 0.5f);

        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        popupWindow.setAnimationStyle(R.style.PopupWindowAnimation);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopupWindow();
                setWindowAlpha(BookReadChoiceFontActivity.this, 1.0f);
            }
        });
        popupWindow.showAtLocation(contentView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * 设置屏幕透明度
     */
    public void setWindowAlpha(Activity activity, float alpha) {
        // Changes the alpha of the entire activity window, not only the popup; 1.0 restores it
        // fully.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        activity.getWindow().setAttributes(lp);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_read_choice_font;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public void onFileUploaded(String fn, String path) {
        Logger.i(tag, "onuploaded====fn:" + fn + ",path:" + path);
        if (!FileUtil2.fileExist(path)) {
            return;
        }
        String fileName = new File(fn).getName();
        // Only .ttf, .otf and .ttc files (extension case ignored) are imported; any other upload
        // is dropped without notice.
        if (fileName.toLowerCase().endsWith(".ttf") || fileName.toLowerCase().endsWith(".otf") || fileName.toLowerCase().endsWith(".ttc")) {
            // The copy keeps the uploaded file name, so a later upload with the same name targets
            // the same path.
            String desPath = PathUtil.fontsPath + fileName;
            new FontFileCopyTask(this, path, desPath) {
                @Override
                protected void onSuccess(Object data) throws Exception {
                    onCopied((Boolean) data);
                }

                protected void onCopied(Boolean res) throws Exception {
                    super.onSuccess(res);
                    if (res != null && res) {
                        String nPath = "[custom]" + desPath;
                        // The row name is the uploaded file's name without its suffix, and it
                        // starts in state 0, ready to be tapped.
                        adapter.addItem(new SettingItem(FileUtil2.getFileNameNoSuffix(path), 0, "", nPath), new ProgressState(0));
                        adapter.notifyDataSetChanged();
                    } else {
                        ToastUtil.show(BookReadChoiceFontActivity.this, "字体文件copy失败");
                    }
                }
            }.execute();
        }
    }

    @Override
    public void onFileDeleted(String fn) {
        Logger.i(tag, "deletefile====fn:" + fn);
    }

    @Override
    public void onSuccess(String key, Object data) {
        // Each task callback wraps its work in a UITask passed to postRunOnUi, and the task key
        // travels as the task's data.
        postRunOnUi(new UITask(SupperApplication.getInstance(), key) {
            @Override
            public void run() {
                String keyStr = (String) getData();
                Collection<AdapterItem> adapterItems = adapter.getItems();
                for (AdapterItem adapterItem : adapterItems) {
                    SettingItem settingItem = (SettingItem) adapterItem.getData();
                    String md5ForUrl = Md5Util.toMd5(settingItem.getUrl());
                    if (md5ForUrl.equalsIgnoreCase(keyStr)) {
                        // The path is built before the URL is rewritten, because getFontSavePath
                        // needs the original URL's suffix.
                        String filePaht = getFontSavePath(settingItem.getUrl(), settingItem.getNameCN());
                        applyFontFromPath(filePaht);
                        // After this rewrite the row's MD5 no longer equals the task key, so later
                        // callbacks for that key skip this row.
                        settingItem.setUrl("[custom]" + filePaht);
                        ProgressState progressState = (ProgressState) adapterItem.getState();
                        // A finished download becomes the selection straight away and replaces the
                        // previous selected row.
                        selectFontState(progressState);
                        break;
                    }
                }
            }
        });
    }

    @Override
    public void onError(String key, Throwable e) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", key);
        postRunOnUi(new UITask(SupperApplication.getInstance(), bundle) {
            @Override
            public void run() {
                Bundle bundle1 = getExtra();
                String md5Id = bundle1.getString("taskId");
                // The leading newline puts the error message on its own line under the font name
                // in the toast.
                markDownloadFailed(md5Id, "\n下载失败,请稍后再试!");
            }
        });
    }

    /**
     * Finds the first row whose URL MD5 equals the task key, moves it back to state 2 so it can be
     * downloaded again, and shows a toast only when errMsg is non-empty.
     */
    private void markDownloadFailed(String md5Id, String errMsg) {
        Collection<AdapterItem> adapterItems = adapter.getItems();
        for (AdapterItem adapterItem : adapterItems) {
            SettingItem settingItem = (SettingItem) adapterItem.getData();
            String md5ForUrl = Md5Util.toMd5(settingItem.getUrl());
            if (md5ForUrl.equalsIgnoreCase(md5Id)) {
                if (StringUtil.isNotEmpty(errMsg)) {
                    ToastUtil.show(this, settingItem.getNameCN() + errMsg);
                }
                ProgressState progressState = (ProgressState) adapterItem.getState();
                progressState.setStateUI(2);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public void onProgressUpdate(String key, Task.Progress progress) {
        Bundle bundle = new Bundle();
        bundle.putString("taskId", key);
        bundle.putInt("scale", progress.getScale());
        postRunOnUi(new UITask(SupperApplication.getInstance(), bundle) {
            @Override
            public void run() {
                Bundle bundle = getExtra();
                String md5Id = bundle.getString("taskId");
                int scale = bundle.getInt("scale");
                Collection<AdapterItem> adapterItems = adapter.getItems();
                for (AdapterItem adapterItem : adapterItems) {
                    SettingItem settingItem = (SettingItem) adapterItem.getData();
                    String md5ForUrl = Md5Util.toMd5(settingItem.getUrl());
                    if (md5ForUrl.equalsIgnoreCase(md5Id)) {
                        ProgressState progressState = (ProgressState) adapterItem.getState();
                        // Stores the scale reported by the task on the row's ProgressState; the
                        // adapter draws it after the refresh.
                        progressState.setProgress(scale);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                }
            }
        });
    }


    @Override
    public void onCanceled(String key) {
        postRunOnUi(new UITask(SupperApplication.getInstance(), key) {
            @Override
            public void run() {
                String md5Id = (String) getData();
                // Passing an empty message resets the row to state 2 without a toast.
                markDownloadFailed(md5Id, "");
            }
        });
    }

    /**
     * Ids of the tasks created while this activity watches, collected by onCreated and handed back
     * through getTaskIdList.
     */
    List<String> taskIdList = new ArrayList<>();

    @Override
    public void onCreated(Task task) {
        if (task != null) {
            taskIdList.add(task.getId());
        }
    }

    @Override
    public boolean isDisabled() {
        // Reports the activity's destroyed flag to the task service.
        return destroyed;
    }

    @Override
    public String getKeyForUrl(String url) {
        return null;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.download;
    }

    @Override
    public List<String> getTaskIdList() {
        return taskIdList;
    }

    @Override
    public void onStatusChanged(String key, Task task, Task.Status currentStatus, Task.Status oldStatus) {

    }

    @Override
    public String getWatcherTag() {
        return null;
    }

    /**
     * 获得wifi的ssid
     */
    private String getWifiSsid() {
        // Any failure while reading the connection info leaves the empty string as the result.
        String ssid = "";
        try {
            Context context = getApplicationContext();
            WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
            ssid = wifiInfo.getSSID();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssid;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        TaskService.removeWatcher(this);
        // Runs after the watcher is removed.
        adapter.destroy();
        ThemeManager.getInstance().unregister(getGlobalView());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A single back press goes through onGoBack so the selection result is always set.
        // Repeated key events and other keys fall through to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onGoBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
