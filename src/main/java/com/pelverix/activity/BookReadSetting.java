/*
 * Builds and runs the reader settings list for one book. onCreate reads a ReaderStyle and a Book
 * from the launching intent, and loadItems fills ReadSettingItemAdapter with toggle rows and value
 * rows separated by divider rows, each tagged with one of the static item ids. Toggle rows act at
 * once through itemClickListener. Value rows open a choice screen via startActivityForResult, and
 * onActivityResult writes the chosen value into readerStyle and into the row's right-hand text.
 * readerStyle is edited in place throughout, and a copy taken in onCreate lets onDestroy decide
 * whether to send a reader-style-changed event.
 */
package com.pelverix.activity;

import commonutil.BitmapUtils;
import commonutil.FileUtil2;
import commonutil.IntentUtil;
import com.pelverix.util.ToastUtil;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.adapter.ReadSettingItemAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ReaderStyle;
import com.pelverix.core.ThemeManager;
import com.pelverix.model.Book;
import com.pelverix.model.FontOption;
import com.pelverix.model.FontTheme;
import com.pelverix.model.SettingItem;
import com.pelverix.model.ListItemModel;
import com.pelverix.model.ChoiceItem;
import com.pelverix.model.AdItem;
import com.pelverix.model.BlankItem;
import com.pelverix.model.ToggleItem;
import com.pelverix.model.VipMembership;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookLoadTask2;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ImageCropper;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.WindowOverlayUtil;
import com.pelverix.util.DroidUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import roboguice.inject.InjectView;

import com.pelverix.core.SkinManager;

import dialog.ConfirmDialog;
import dialog.DialogUtils;

import yuku.ambilwarna.AmbilWarnaDialog;

/**
 * Opened through createIntent. The list rows hold the visible state, while readerStyle,
 * backgroundChanged and fontIsDefault hold the choices that outlive single clicks.
 */
public class BookReadSetting extends SupperActivity implements AdapterView.OnItemClickListener {



	/**
	 * The style being edited: loadItems, onActivityResult and itemClickListener all change this
	 * one object, and onDestroy sends it out.
	 */
	ReaderStyle readerStyle;
	/**
	 * May be null, in which case the per-book auto-buy and free-read rows are not added.
	 * refreshBookItems and the toggle handlers use it only for those rows.
	 */
	Book book;


	@InjectView(R.id.act_reader_setting_list)
	ListView settingList;

	private ReadSettingItemAdapter adapter;

    // item ids are handed out in sequence starting at 100
    private static final AtomicInteger idCounter=new AtomicInteger(100);

    /**
     * Static initialisers run in declaration order, so these ids are 100 through 111 in the order
     * written (night mode 100, simplified/traditional 111). Each row stores its id, and every
     * handler matches rows by comparing against these constants.
     */
    private static final int nightModeItemId=idCounter.getAndIncrement();

    private static final int autoBuyItemId=idCounter.getAndIncrement();

    private static final int freeReadItemId=idCounter.getAndIncrement();

    private static final int volumeKeyItemId=idCounter.getAndIncrement();

    private static final int pageAnimItemId=idCounter.getAndIncrement();

    private static final int pageMarginItemId=idCounter.getAndIncrement();

    private static final int lineSpacingItemId=idCounter.getAndIncrement();

    private static final int fontItemId=idCounter.getAndIncrement();

    private static final int textColorItemId=idCounter.getAndIncrement();

    private static final int imageItemId=idCounter.getAndIncrement();

    private static final int screenTimeoutItemId=idCounter.getAndIncrement();

    private static final int simpleTraditionalItemId=idCounter.getAndIncrement();

    /**
     * Kept from inflateActionBarView so onCreate can set its ripple background once the skin is
     * known; it is null if the layout has no such child.
     */
    private LinearLayout actionBarLeftLayout;

	/**
	 * Both values travel as Serializable extras under the keys "readerStyle" and "book", which
	 * onCreate reads back by the same keys. book may be null, which hides the per-book rows.
	 */
	public static Intent createIntent(Context context, ReaderStyle readerStyle, Book book) {
		Intent intent = new Intent(context, BookReadSetting.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("readerStyle", readerStyle);
		bundle.putSerializable("book", book);
		intent.putExtras(bundle);
		return intent;
	}

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("更多设置");
    }

    @Override
    protected View inflateActionBarView() {
        LinearLayout view = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.layout_actionbar_night, null);
        this.actionBarLeftLayout = (LinearLayout) view.findViewById(R.id.action_bar_left_linear_layout);
        // On Lollipop and later, when the activity pads for the status bar, the bar gets top
        // padding equal to the status bar height so its content starts below it. Otherwise the
        // view is returned without padding.
        if(DroidUtil.isAtLeastLollipop()){
            if(!this.isStatusBarPadded())return view;
            int statusBarHeight = this.getStatusBarHeight();
            view.setPadding(0,statusBarHeight,0,0);
        }
        return view;
    }

    @Override
    protected int getContentView() {
		return R.layout.act_book_setting;
	}

    /**
     * Request codes 1 to 8 route results in onActivityResult. The overlay-permission screens use
     * the literal 2002, which must stay distinct from all of these.
     */
    private static final int requestPageMargin = 1;
    private static final int requestLineSpacing = 2;
    private static final int requestFont = 3;
    private static final int requestPageAnim = 4;
    private static final int requestPickImage = 5;
    private static final int requestCropImage = 6;
    private static final int requestScreenTimeout = 7;
    private static final int requestLanguage = 8;
    /**
     * Set when a crop produces a wallpaper or the text colour changes. onDestroy counts it as a
     * change even when readerStyle.equalsStyle reports the style unchanged.
     */
    private boolean backgroundChanged=false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Registered here and unregistered in onDestroy, so the skin manager drops its reference
        // to the view along with the activity.
        SkinManager.getInstance().register(getGlobalView());
        styleActionBarIcon();
		// Both extras must be read before loadItems, which uses readerStyle unconditionally and
		// book when it is present.
		readerStyle = (ReaderStyle) this.getSerializableExtraByKey("readerStyle");
		book = (Book) this.getSerializableExtraByKey("book");
        // The snapshot is taken before loadItems. If loadItems forces simplified script for a
        // custom font, that adjustment already counts as a change in onDestroy.
        originalStyle=this.readerStyle.copy();
		adapter = new ReadSettingItemAdapter(this);
		settingList.setAdapter(adapter);
		settingList.setOnItemClickListener(this);
		loadItems();
        if(DroidUtil.isAtLeastLollipop()){
            // True when the current skin is named "night". That case gets a dark status bar colour
            // and the night ripple on the back button; every other skin gets the day ripple.
            boolean isDay = SkinManager.getInstance().getSkinName().equals("night");
            if(isDay) {
                this.getWindow().setStatusBarColor(this.getResources().getColor(R.color.col_101418));
                if(this.actionBarLeftLayout!=null){
                    this.setBackgroundRes(actionBarLeftLayout,R.drawable.back_ripple_xdf_night);
                }
            }else{
                if(this.actionBarLeftLayout!=null){
                    this.setBackgroundRes(actionBarLeftLayout,R.drawable.back_ripple_day_def);
                }
            }
        }
        // Read once here so onDestroy can tell whether the TTS speed preference changed while this
        // screen was open.
        this.initialSpeed= AppPreferences.getTtsSpeedNum();
    }

    /**
     * Rows are appended in display order, and the eye-protection toggle must stay at adapter
     * position 1, right after the first divider, because onActivityResult and itemClickListener
     * fetch it by that index. Only toggle rows receive itemClickListener; value rows are handled
     * in onItemClick.
     */
    private void loadItems() {
        adapter.addItem(ListItemModel.getLineBItem(),null,itemClickListener);

        // 护眼模式
        adapter.addItem(new ToggleItem("护眼模式",nightModeItemId, WindowOverlayUtil.isShown()),null,itemClickListener);

        if(book!=null){
            // Per-book rows need an online book with a positive score. Free-read also needs the
            // GDT ad flag, BookLoadTask2.hasAdvFlag false for this book, no compatibility mode and
            // no free chapters, and then shouldShowFreeRead must agree.
            if(book.getBookType() == Book.BookType.ONLINE&&book.getBookScore()>0){
                boolean showAutoBuy=isAutoBuyEnabled(book);
                if(showAutoBuy){
                    adapter.addItem(ListItemModel.getLineSItem(),null);
                    boolean autoBuy=PathUtil.isAutoBuy(book.getBookID());
                    adapter.addItem(new ToggleItem("自动购买章节",autoBuyItemId, autoBuy),null,itemClickListener);
                }

                if(AppPreferences.hasAdvertGdt()&&!BookLoadTask2.hasAdvFlag(book.getBookID())&&!DroidUtil.isCompatibilityMode()){
                    if(!book.hasFree()){
                        boolean showFreeRead=shouldShowFreeRead(book);
                        if(showFreeRead){
                            adapter.addItem(ListItemModel.getLineSItem(),null);
                            boolean freeRead=PathUtil.getAdvertAutoBuyFlag(book.getBookID());
                            adapter.addItem(new ToggleItem("免费阅读（有广告）",freeReadItemId, freeRead),null,itemClickListener);
                        }
                    }
                }
            }
        }

        // 音量键翻页
        adapter.addItem(ListItemModel.getLineSItem(),null);
        // A stored value of 1 means the volume keys turn pages; any other value shows the toggle
        // off.
        boolean volumeKey = readerStyle.getUseSoundControl() == 1;
        adapter.addItem(new ToggleItem("音量键翻页", volumeKeyItemId, volumeKey),null,itemClickListener);


        // 翻页动画
        adapter.addItem(ListItemModel.getLineBItem(),null);
        String pageAnim = getPageAnimName(readerStyle);
        adapter.addItem(new ListItemModel("翻页动画", pageAnim, pageAnimItemId, 0),null);

        // 行间距
        adapter.addItem(ListItemModel.getLineSItem(),null);
        // The text is the step count from getLineSpacingText. A 0 becomes 默认, positive values get
        // a plus sign and negatives keep their minus: rate 10.9 shows "+3" and 10.4 shows "-2".
        String lineSpacing= getLineSpacingText(readerStyle);
        if (lineSpacing.equals("0")) {
            lineSpacing = "默认";
        }
        // parseInt runs only after the 默认 check, because that label would not parse.
        if (!lineSpacing.equals("默认") && (Integer.parseInt(lineSpacing) > 0)) {
            lineSpacing = "+" + lineSpacing;
        }
        adapter.addItem(new ListItemModel("行间距", lineSpacing, lineSpacingItemId, 0),null);

        // 页边距
        adapter.addItem(ListItemModel.getLineSItem(),null);
        // Padding is shown as steps of 10 around 60: padding 80 gives +2, 40 gives -2 and 60 gives
        // 默认. Since getPageMargin clamps to 0..110, the label ranges from -6 to +5.
        int pageMargin = Math.round(((getPageMargin(readerStyle) - 60) / 10.0f));
        String pageMarginStr = "";
        if (pageMargin == 0) {
            pageMarginStr = "默认";
        } else if (pageMargin > 0) {
            pageMarginStr = "+" + pageMargin;
        } else {
            pageMarginStr = pageMargin + "";
        }
        adapter.addItem(new ListItemModel("页边距", pageMarginStr, pageMarginItemId, 0),null);


        // 字体
        adapter.addItem(ListItemModel.getLineBItem(),null);
        String font = getFontName(readerStyle);
        // Recorded here so the script row and onItemClick know whether a custom font is active.
        fontIsDefault=font.equalsIgnoreCase("默认");
        adapter.addItem(new ListItemModel("字体", font, fontItemId, 0),null);

        // 简繁切换
        adapter.addItem(ListItemModel.getLineSItem(),null);
        // A custom font forces simplified script, so the script row shows 简体 whenever one is set.
        // This write changes readerStyle before the user touches anything.
        if(!fontIsDefault){
            if(!readerStyle.isLanguageSimple()){
                readerStyle.setLanguageSimple(true);
            }
        }
        boolean isSimpleFont=readerStyle.isLanguageSimple();
        String simpleTraditionalName=isSimpleFont?"简体":"繁体";
        adapter.addItem(new ListItemModel("简繁切换", simpleTraditionalName, simpleTraditionalItemId, 0), null);

        // 屏幕保持时间
        adapter.addItem(ListItemModel.getLineBItem(),null);
        // getScreenOpenTime is in minutes, and setScreenTimeoutValue later rebuilds the same "N分钟"
        // format.
        String screenTimeout=readerStyle.getScreenOpenTime() + "分钟";
        adapter.addItem(new ListItemModel("屏幕保护时间",screenTimeout , screenTimeoutItemId, 0), null);
        adapter.notifyDataSetChanged();
    }

    /**
     * Called after the auto-buy or free-read toggle writes its flag. It re-reads both persisted
     * flags for this book into their toggle rows, so each row shows the stored value rather than
     * the tap state. It dereferences book, so it may only run when those rows exist.
     */
    private void refreshBookItems(){
        for (AdapterItem item : this.adapter.getItems()) {
            if (!(item.getData() instanceof  ToggleItem)) {
                continue;
            }
            ToggleItem toggleItem = (ToggleItem) item.getData();
            int itemId=toggleItem.getItemId();
            if(itemId==autoBuyItemId){
                boolean autoBuy=PathUtil.isAutoBuy(book.getBookID());
                toggleItem.setCheck(autoBuy);
            }else if(itemId==freeReadItemId){
                boolean freeRead=PathUtil.getAdvertAutoBuyFlag(book.getBookID());
                toggleItem.setCheck(freeRead);
            }
        }
        this.adapter.notifyDataSetChanged();
    }

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(adapter==null||adapter.getCount()<1) return;
        AdapterItem adapterItem = adapter.getAdapterItem(position);
		Object o = adapterItem.getData();
		// Ad, blank and choice rows do nothing on tap, and toggle rows are handled through
		// itemClickListener. What remains is cast to ListItemModel and dispatched by item id to a
		// choice screen, whose answer returns to onActivityResult under the matching request code.
		if(o instanceof AdItem||o instanceof BlankItem||o instanceof ChoiceItem){
			return;
		}
        if(o instanceof ToggleItem){
            return;
        }
		ListItemModel listItemModel = (ListItemModel) o;
		int itemId=listItemModel.getItemId();
		// 翻页动画
		if (itemId==pageAnimItemId) {
			Intent intent = BookReadSettingForChoiceActivity.createFlipEffectIntent(this, readerStyle.getSimpleFlipEffect());
			startActivityForResult(intent, requestPageAnim);
			return;
		}
		
		// 页边距
		if (itemId==pageMarginItemId) {
			Intent intent = BookReadSettingForChoiceActivity.createSpaceIntent(this, this.getPageMargin(readerStyle), readerStyle);
			startActivityForResult(intent, requestPageMargin);
			return;
		}
		
		// 行间距
		if (itemId==lineSpacingItemId) {
			// Passes the current step count as the selected value, for example 3 for rate 10.9.
			Intent intent = BookReadSettingForChoiceActivity.createLineSpaceIntent(this, Integer.parseInt(getLineSpacingText(readerStyle)), readerStyle);
			startActivityForResult(intent, requestLineSpacing);
			return;
		}
		
		// 字体
		if (itemId==fontItemId) {
			// The current label is passed so the font screen can mark it; the chosen SettingItem
			// comes back under requestFont.
			Intent intent = BookReadChoiceFontActivity.createIntent(this, this.getFontName(readerStyle));
			startActivityForResult(intent, requestFont);
			return;
		}
		
		// 文字颜色
		if (itemId==textColorItemId) {
			showTextColorDialog();
			return;
		}
		if (itemId==imageItemId) {
			Intent intent = IntentUtil.createPhotoPickerIntent();
			try {
				// If the photo picker intent cannot be started, a plain ACTION_PICK on external
				// images is tried instead with the same request code.
				this.startActivityForResult(intent, requestPickImage);
			} catch (Exception e) {
				e.printStackTrace();
				intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				this.startActivityForResult(intent, requestPickImage);
			}
			return;
		}
        if(itemId==screenTimeoutItemId){
            Intent intent=BookReadSettingForChoiceActivity.createScreenProtectIntent(this,readerStyle.getScreenOpenTime());
            this.startActivityForResult(intent,requestScreenTimeout);
            return;
        }
        // 简繁切换
        if(itemId==simpleTraditionalItemId){
            // Script switching is refused while a custom font is active, which keeps such fonts on
            // simplified script.
            if(!fontIsDefault){
                ToastUtil.show(this,"当前字体不支持简繁切换");
                return;
            }
            Intent intent=BookReadSettingForChoiceActivity.createLanguageIntent(this,readerStyle.isLanguageSimple());
            this.startActivityForResult(intent,requestLanguage);
            return;
        }
	}

    /**
     * Each of these setters scans the adapter for the first ListItemModel with its item id,
     * replaces the right-hand text, stops, and redraws the list. If no row matches, only the
     * redraw happens.
     */
    private void setFontValue(String fontValue){
        for (AdapterItem item : this.adapter.getItems()) {
            Object o=item.getData();
            if(!(o instanceof ListItemModel)){
                continue;
            }
            ListItemModel om=(ListItemModel)o;
            if(om.getItemId()==fontItemId){
                om.setRightTv(fontValue);
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    private void setPageAnimValue(String fontValue){
        for (AdapterItem item : this.adapter.getItems()) {
            Object o=item.getData();
            if(!(o instanceof ListItemModel)){
                continue;
            }
            ListItemModel om=(ListItemModel)o;
            if(om.getItemId()==pageAnimItemId){
                om.setRightTv(fontValue);
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }
    private void setPageMarginValue(String fontValue){
        for (AdapterItem item : this.adapter.getItems()) {
            Object o=item.getData();
            if(!(o instanceof ListItemModel)){
                continue;
            }
            ListItemModel om=(ListItemModel)o;
            if(om.getItemId()==pageMarginItemId){
                om.setRightTv(fontValue);
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }
    private void setLineSpacingValue(String fontValue){
        for (AdapterItem item : this.adapter.getItems()) {
            Object o=item.getData();
            if(!(o instanceof ListItemModel)){
                continue;
            }
            ListItemModel om=(ListItemModel)o;
            if(om.getItemId()==lineSpacingItemId){
                om.setRightTv(fontValue);
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }
    /**
     * Appends 分钟 so the label matches the format loadItems uses; 10 becomes "10分钟".
     */
    private void setScreenTimeoutValue(int time){
        for (AdapterItem item : this.adapter.getItems()) {
            Object o=item.getData();
            if(!(o instanceof ListItemModel)){
                continue;
            }
            ListItemModel om=(ListItemModel)o;
            if(om.getItemId()==screenTimeoutItemId){
                om.setRightTv(time+"分钟");
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    private void setSimpleTraditionalValue(String fontValue){
        for (AdapterItem item : this.adapter.getItems()) {
            Object o=item.getData();
            if(!(o instanceof ListItemModel)){
                continue;
            }
            ListItemModel om=(ListItemModel)o;
            if(om.getItemId()==simpleTraditionalItemId){
                om.setRightTv(fontValue);
                break;
            }
        }
        this.adapter.notifyDataSetChanged();
    }


    /**
     * False while a custom font is selected. Set in loadItems and updated when a font result
     * arrives.
     */
    private boolean fontIsDefault;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Handled before the resultCode check, because the permission screens are judged by
        // re-reading the permission, not by their result code. On API 23+ canDrawOverlays decides.
        // Below that, the app-op check runs only when isMiuiSystem() reports true. Either way the
        // toggle at position 1 is reset to WindowOverlayUtil.isShown(), which unchecks it when the
        // overlay did not start.
        if(requestCode==2002){
            boolean isMIUI = AppPreferences.isMiuiSystem();
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                if(Settings.canDrawOverlays(SupperApplication.getInstance())){
                    AppPreferences.setTipsForEye(true);
                    WindowOverlayUtil.show(this);
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","护眼开启");
                }else{
                    ToastUtil.show(this, "未获取到“允许在其它应用的上层显示”权限，护眼模式将不能正常使用");
                }
            }else{
                if(isMIUI){
                    if(isOverlayOpAllowed(this)){
                        AppPreferences.setTipsForEye(true);
                        WindowOverlayUtil.show(this);
                        DroidUtil.reportEventWithKeyValue("Read_Setting_Used","护眼开启");
                    }
                }
            }
            Object o = this.adapter.getAdapterItem(1).getData();
            ToggleItem t = (ToggleItem) o;
            t.setCheck(WindowOverlayUtil.isShown());
            this.adapter.notifyDataSetChanged();
        }
		// Every other result needs RESULT_OK, so a cancelled choice leaves readerStyle and the
		// rows untouched.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == requestPickImage) {
			// The picked image is resolved to a file path and handed to the cropper, which writes
			// a screen-sized image to the wallpaper path. The crop result then returns as
			// requestCropImage.
			Uri pickUri = data.getData();
            String localPath = BitmapUtils.getLocalPathFromUri(pickUri,this);
            if(localPath==null||localPath.trim().length()==0){
                ToastUtil.show(this,"图片路径获取失败");
                return;
            }
            Intent cropIntent = ImageCropper.createCropIntent(this, localPath, PathUtil.getWallpaperPath(), SupperApplication.getScreenWidth(),SupperApplication.getScreenHeight());
            startActivityForResult(cropIntent, requestCropImage);
        }else if(requestCode== requestCropImage){
            Logger.d(tag,"裁剪成功");
            FontTheme theme = ThemeManager.getThemeById(readerStyle.getThemeId());
            String savePath=PathUtil.getWallpaperPath();
            // The theme switches to the cropped image only if a file exists at the wallpaper path.
            // The theme object is changed in place, and the path is also stored in preferences.
            if (FileUtil2.fileExist(savePath)) {
                theme.setBgLocalPath(savePath);
                readerStyle.setThemeId(theme.getId());
                backgroundChanged=true;
                AppPreferences.setBgLocalPath(theme.getBgLocalPath());
            }
        }
		
		if (data == null) {
			return;
		}
		// A font result either points readerStyle at the downloaded file, as "[custom]" plus the
		// save path, or falls back to 默认 when the file is absent. A custom font then forces
		// simplified script and updates that row too.
		if (requestCode == requestFont) {
			SettingItem fontItem= (SettingItem) data.getSerializableExtra("data");
			if(fontItem!=null){
				String savePath = BookReadChoiceFontActivity.getFontSavePath(fontItem.getUrl(), fontItem.getNameCN());
		        boolean isExist = FileUtil2.fileExist(savePath);
		        if (isExist) {
		        	readerStyle.setFontStyle("[custom]" + savePath);
				} else {
					readerStyle.setFontStyle("默认");
				}
				String fontName=isExist?fontItem.getNameCN():"默认";
				setFontValue(fontName);
                DroidUtil.reportEventWithKeyValue("Read_Setting_Used",fontName);
                fontIsDefault=fontName.equals("默认");
                if(!fontIsDefault){
                    readerStyle.setLanguageSimple(true);
                    setSimpleTraditionalValue("简体");
                }
			}
			return;
		}
		
		// Every remaining request returns a ChoiceItem whose item id carries the value and whose
		// title is the label shown in the row.
		ChoiceItem choice = (ChoiceItem) data.getSerializableExtra("data");
		if(choice==null){
			return;
		}
		if (requestCode == requestPageAnim) {
			readerStyle.setSimpleFlipEffect(choice.getItemId());
            String flipEffect=choice.getItemTitle();
            setPageAnimValue(flipEffect);
            DroidUtil.reportEventWithKeyValue("Read_Setting_Used",flipEffect);
			return;
		}
		
		// pageMargin
		if (requestCode == requestPageMargin) {
			// One value sets both left and right padding, so getPageMargin, which reads only the
			// left, reflects it.
			int margin = choice.getItemId();
			readerStyle.setPaddingLeft(margin);
			readerStyle.setPaddingRight(margin);
            String pm=choice.getItemTitle();
            setPageMarginValue(pm);
            DroidUtil.reportEventWithKeyValue("Read_Setting_Used","页边距:"+pm);
			return;
		}
		
		// lineSpacing
		if (requestCode == requestLineSpacing) {
			// The inverse of getLineSpacingText: item id 3 gives 3/10 + 10.6 = 10.9, and id 0
			// gives the baseline 10.6.
			float lineSpace = ((float) choice.getItemId()) / 10 + (10.6f);
			readerStyle.setLineSpaceRate(lineSpace);
            String ls=choice.getItemTitle();
            setLineSpacingValue(ls);
            DroidUtil.reportEventWithKeyValue("Read_Setting_Used","行间距："+ls);
			return;
		}

        if(requestCode==requestScreenTimeout){
            int timeOut=choice.getItemId();
            // The minutes value is kept in readerStyle and also written to the system screen-off
            // timeout in milliseconds, so 5 becomes 300000. If the system refuses the write, the
            // exception is caught and only the in-app value and label change.
            readerStyle.setScreenOpenTime(timeOut);
            setScreenTimeoutValue(timeOut);
            try {
                Settings.System.putInt(getContentResolver(), Settings.System.SCREEN_OFF_TIMEOUT, timeOut*60*1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
            DroidUtil.reportEventWithKeyValue("Read_Setting_Used","屏幕保护时间:"+timeOut);
        }

        if(requestCode==requestLanguage){
            int languageType=choice.getItemId();
            // Item id 0 means simplified. Choosing traditional resets a custom font to 默认, so a
            // custom font and traditional script are never both selected.
            boolean isSimple=languageType==0;
            readerStyle.setLanguageSimple(isSimple);
            if(!isSimple){
                String sf=this.getFontName(readerStyle);
                if(!sf.equals("默认")){
                    readerStyle.setFontStyle("默认");
                    this.setFontValue("默认");
                }
            }
            String simpleTraditionalName=choice.getItemTitle();
            setSimpleTraditionalValue(simpleTraditionalName);
            DroidUtil.reportEventWithKeyValue("Read_Setting_Used",simpleTraditionalName);
        }
	}

	/**
	 * Returns true below API 19 and the app-op result otherwise. onActivityResult consults it only
	 * when isMiuiSystem() reports true.
	 */
	public static boolean isOverlayOpAllowed(Context context) {
		boolean result = true;
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			result = checkAppOp(context, 24);
		}
		return result;
	}


	/*
	 * Calls the hidden AppOpsManager.checkOp through reflection.
     */
	private static boolean checkAppOp(Context context, int op) {
		// Defaults to false, so a reflection failure or a pre-19 device counts as not allowed;
		// only a returned MODE_ALLOWED yields true.
		boolean result = false;
		if (android.os.Build.VERSION.SDK_INT >= 19) {
			AppOpsManager manager = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
			try {
				Class clazz = AppOpsManager.class;
				Method method = clazz.getDeclaredMethod("checkOp", int.class, int.class, String.class);
				// checkOp is looked up by its (int, int, String) signature and invoked on the
				// system service with the calling uid and this package name.
				int ret = (int) method.invoke(manager, op, Binder.getCallingUid(), context.getPackageName());
				result = ret == AppOpsManager.MODE_ALLOWED;
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			Logger.e("BookReadSetting checkOp","Below API 19 cannot invoke!");
		}
		return result;
	}
	
	
	
	/**
	 * Maps the flip-effect code to its label. 2 is 3D, 3 is 左右滑动, and 4, 5 and 6 all show 左右平移;
	 * any other code shows 无动画.
	 */
	private String getPageAnimName(ReaderStyle readerStyle) {
		if (readerStyle.getSimpleFlipEffect() == 2) {
			return "3D";
		}
		if (readerStyle.getSimpleFlipEffect() == 4) {
			return "左右平移";
		}
		if (readerStyle.getSimpleFlipEffect() == 3) {
			return "左右滑动";
		}
		if (readerStyle.getSimpleFlipEffect() == 6) {
			return "左右平移";
		}
		if (readerStyle.getSimpleFlipEffect() == 5) {
			return "左右平移";
		}
		
		if (readerStyle.getSimpleFlipEffect() == 10) {
		}
		return "无动画";
	}
	
	/**
	 * Reads only the left padding and clamps it to 0..110, so 130 becomes 110 and -5 becomes 0.
	 */
	private int getPageMargin(ReaderStyle readerStyle) {
		int width = readerStyle.getPaddingLeft();
		
		if (width > 110) {
			width = 110;
		} else if (width < 0) {
			width = 0;
		}
		
		return width;
	}
	
	private String getLineSpacingText(ReaderStyle readerStyle) {
		// 10.6 is the baseline rate, and each tenth above or below it is one step: 10.9 gives 3,
		// 10.6 gives 0 and 10.4 gives -2.
		int lineS=Math.round((readerStyle.getLineSpaceRate() - 10.6f) * 10);
		return String.valueOf(lineS);
	}
	
	/**
	 * The label comes from FontOption. loadItems and onActivityResult compare it with 默认 to tell
	 * the default font from a custom one.
	 */
	private String getFontName(ReaderStyle readerStyle) {
		return FontOption.getFontStyleLable(readerStyle);
	}


	/**
	 * The TTS speed when the screen opened, compared with the current preference in onDestroy.
	 */
	int initialSpeed=0;

    /**
     * A snapshot of readerStyle from onCreate, compared through equalsStyle in onDestroy.
     */
    ReaderStyle originalStyle;



    @Override
	protected void onDestroy() {
        if(readerStyle!=null) {
            int newSpeed=AppPreferences.getTtsSpeedNum();
            // The event fires if any of three things changed: the background or text colour, a
            // style field relative to the snapshot, or the TTS speed. Otherwise leaving the screen
            // sends nothing. It is sent before super.onDestroy and the adapter teardown.
            if(this.backgroundChanged||!this.readerStyle.equalsStyle(this.originalStyle)||this.initialSpeed!=newSpeed) {
                AppEvent appEvent = new com.core.sdk.core.AppEvent(BookReadingActivityNew.EVENT_SCOPE, SettingService.WHAT_READER_STYLE_CHANGED);
                appEvent.setData(readerStyle);
                sendEvent(appEvent);
            }
        }
		super.onDestroy();
        this.adapter.destroy();
        SkinManager.getInstance().unregister(getGlobalView());
    }

	private void showTextColorDialog() {
		// The theme object from ThemeManager is edited in place when the user confirms.
		final FontTheme theme = ThemeManager.getThemeById(readerStyle.getThemeId());

		AmbilWarnaDialog dialog = new AmbilWarnaDialog(this, theme.getTextColor(),
				new AmbilWarnaDialog.OnAmbilWarnaListener() {
					@Override
					public void onCancel(AmbilWarnaDialog dialog) {
					}

					@Override
					public void onColorChanged(AmbilWarnaDialog dialog, int color) {

					}

					@Override
					public void onOk(AmbilWarnaDialog dialog, int color) {
						// Only a different colour marks a change for onDestroy; confirming the
						// same colour still rewrites the theme and the preference.
						if (theme.getTextColor() != color) {
                            backgroundChanged=true;
						}
                        for (AdapterItem item : adapter.getItems()) {
                            ListItemModel lb=(ListItemModel)item.getData();
                            if(lb.getItemId()==textColorItemId){
                                lb.setRightTvColor(color);
                                break;
                            }
                        }

                        adapter.notifyDataSetChanged();
                        theme.setTextColor(color);
                        readerStyle.setThemeId(theme.getId());
                        AppPreferences.setBgTextColor(theme.getTextColor());
					}
				});
		dialog.show();
	}

    /**
     * isCheck() is read as the state the user has just chosen. Free-read and auto-buy write a
     * per-book flag and then refresh both rows. Volume keys write 1 or 0 into readerStyle. Night
     * mode shows or hides the overlay, subject to the permission checks below.
     */
    private ItemClickListener itemClickListener=new ItemClickListener() {
        @Override
        public void onClick(AdapterItem item, View view, int... position) {
            Object o = item.getData();
            ToggleItem toggleItem = (ToggleItem) o;
            int id = toggleItem.getItemId();
            if(id==freeReadItemId){
                PathUtil.setAdvertAutoBuyFlag(book.getBookID(), toggleItem.isCheck(),"BookReadSetting");
                refreshBookItems();
            }
            else if(id==autoBuyItemId){

                PathUtil.setOnLineAutoBuyFlag(book.getBookID(), toggleItem.isCheck());
                if(toggleItem.isCheck()){
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","自动购买开启");
                }else{
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","自动购买关闭");
                }
                refreshBookItems();
            } else if(id==nightModeItemId){
                if(toggleItem.isCheck()){
                    boolean isMIUI = AppPreferences.isMiuiSystem();
                    // The tip flag is set after the overlay was granted or the user was sent to a
                    // permission screen, so this is true only before that.
                    boolean isFirstUseNightMode=!AppPreferences.isTipsForEye();
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        if(!Settings.canDrawOverlays(SupperApplication.getInstance())){
                            // On API 23+ the overlay cannot be shown without permission. The
                            // toggle stays checked until the 2002 result re-reads the real state,
                            // or 取消 turns it off.
                            SupperActivity.showConfirmDialog(BookReadSetting.this, "提示", "护眼功能必须要获取“允许在其它应用的上层显示”的权限才能正常使用，是否前往授权?", null, new ConfirmDialog.DialogCallback() {
                                @Override
                                public void onOK(Bundle b) {
                                    Intent intent=new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + BookReadSetting.this.getPackageName()));
                                    startActivityForResult(intent,2002);
                                }

                                @Override
                                public void onCancel(Bundle b) {
                                    toggleItem.setCheck(false);
                                    adapter.notifyDataSetChanged();
                                }
                            },"取消","去授权");
                            return;
                        }
                    }
                    // When isMiuiSystem() reports true on first use, the user is sent to the app
                    // details screen instead. The toggle is reset and the overlay hidden now, and
                    // the 2002 result later re-reads the real state.
                    if(isFirstUseNightMode&&isMIUI){
                        SupperActivity.showMessageDialog(BookReadSetting.this, "MIUI用户提示","开启护眼模式需进入\"系统设置>应用>墨卷阅读\"中打开\"显示悬浮窗\"设置", "去设置", new DialogUtils.DialogCloseListener() {
                            @Override
                            public void onDismiss(Context context, Bundle extras) {
                                Intent localIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                localIntent.setComponent(new ComponentName("com.android.settings",                              "com.android.settings.applications.InstalledAppDetails"));
                                localIntent.setData(Uri.parse("package:" + BookReadSetting.this.getPackageName()));
                                startActivityForResult(localIntent,2002);
                                AppPreferences.setTipsForEye(true);
                            }
                        },null);
                        // Position 1 is the eye-protection toggle, the second row added in
                        // loadItems.
                        ToggleItem t = (ToggleItem) BookReadSetting.this.adapter.getAdapterItem(1).getData();
                        t.setCheck(false);
                        WindowOverlayUtil.hide();
                        return;
                    }
                    WindowOverlayUtil.show(BookReadSetting.this);
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","护眼开启");
                }else{
                    WindowOverlayUtil.hide();
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","护眼关闭");
                }
            }else if(id==volumeKeyItemId){
                // 1 enables volume-key paging, matching the check in loadItems.
                int volumeEnable = toggleItem.isCheck() ? 1 : 0;
                readerStyle.setUseSoundControl(volumeEnable);
                if(toggleItem.isCheck()){
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","音量键翻页开启");
                }else{
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used","音量键翻页关闭");
                }
            }
        }
    };

    /**
     * Free-read is offered only when all of these hold: ads are enabled and a book is given. The
     * book must not be a VIP book for a user with remaining VIP free time. It must have a positive
     * score and no free chapters. It must also not be a buy-all book while getBuyedBookIds()
     * returns a non-empty map.
     */
    private static boolean shouldShowFreeRead(Book book){
        if(!AppPreferences.isNeedShowAdv2()) return false;
        if(!AppPreferences.hasAdvertGdt()) return false;
        if(book==null) return false;
        VipMembership vipMembership= AppPreferences.getVipInfo();
        boolean isVip=vipMembership!=null && vipMembership.getVipFreeTime()>0;
        if(isVip){
            if(book.isVip()){
                return false;
            }
        }
        if(book.getBookScore()<=0){
            return false;
        }
        if(book.hasFree()){
            return false;
        }
        boolean isBuyAll=false;
        if(book.isNeedBuyAll()){
            HashMap<String,String> boughtMap=BookReadingActivityNew.getBuyedBookIds();
            isBuyAll=boughtMap!=null&&boughtMap.size()>0;
        }
        if(isBuyAll){
            return false;
        }
        return true;
    }

    private static boolean isAutoBuyEnabled(Book book){return false;}
}
