package com.pelverix.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.core.sdk.core.Logger;
import com.google.zxing.WriterException;
import com.pelverix.R;
import com.pelverix.adapter.FontThemeAdapter;
import com.pelverix.base.SupperApplication;
import com.pelverix.core.ErrorHandler;
import com.pelverix.core.ReaderCallback;
import com.pelverix.core.wdiget.SimpleReaderView;
import com.pelverix.model.UserInfo2;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ActivityHelper;
import com.pelverix.util.ViewBitmapUtil;
import com.pelverix.widget.SharePreTextView;
import com.lg.qrcode.sample.CaptureActivity;
import com.yq.adt.impl.FailModel;
import app.api.ApiClient;
import app.reader.ChapterCallback;
import commonutil.DensityUtil;
import commonutil.DateUtil2;
import java.io.Serializable;

import pub.devrel.easypermissions.EasyPermissions;

import roboguice.inject.InjectView;

/**
 * 阅读器
 */
public class BookReadingActivityNew extends R2cActivity implements ChapterCallback,
        View.OnClickListener, View.OnTouchListener, AdapterView.OnItemClickListener,
        RadioGroup.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener, ErrorHandler
        , ReaderCallback, EasyPermissions.PermissionCallbacks {

    public static final String TAG = BookReadingActivityNew.class.getSimpleName();

    @InjectView(R.id.act_book_reading_progress_loading)
    View progressLoadingView;

    FailModel failModel;

    @InjectView(R.id.act_book_reading_progress_layout_child_pro_night)
    ProgressBar nightProgressBar;

    //夜间
    @InjectView(R.id.layout_reader_bottom_menu_night_tv)
    TextView layoutReaderBottomMenuNightTv;

    FontThemeAdapter fontThemeAdapter;
    //字体大小
    @InjectView(R.id.layout_reader_style_font_size_reduce)
    TextView fontSizeReduce;

    ///////////更多//////////////////////
    @InjectView(R.id.layout_reader_bottom_menu_more_iv)
    View bottomMenuMore;

    @InjectView(R.id.act_book_reading_layout)
    private volatile SimpleReaderView readerView;
    //阅读器帮助类
    ReaderHelper readerHelper;

    ///////////分享//////////////////////
    @InjectView(R.id.layout_reader_share_root_layout)
    View shareRootLayout;
    @InjectView(R.id.layout_reader_share_top_close_iv)
    View shareCloseView;
    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareTopScrollView;
    @InjectView(R.id.layout_reader_share_ban_shi_radio_group)
    RadioGroup banShiRadioGroup;
    @InjectView(R.id.layout_reader_share_bg_radio_group)
    RadioGroup bgRadioGroup;
    @InjectView(R.id.layout_reader_share_bottom_layout)
    View shareBottomLayout;
    @InjectView(R.id.layout_reader_share_btn)
    View shareBtn;

    @InjectView(R.id.act_book_reading_rd_layout_close_iv)
    View rdLayoutCloseIv;

    SharePreTextView sharePreTextView;
    TextView bookTitleChapterTv;
    TextView bookChapterTv;
    ImageView qrCodeImage;
    ViewGroup menuContainer;
    ImageView logoImage;
    Bitmap qrCodeBitmap;
    // text shown in the share preview
    String selectedText;

    private String detailContent;

    private Bitmap shareBitmap;

    /**
     * Restyles the preview that showSharePreview inflated for the checked layout and background.
     * It rebuilds the QR code each time. It needs menuContainer and sharePreTextView to exist
     * already.
     */
    private void applyShareStyle() {
        ShareStyle shareStyle = getShareStyle();
        // Set only for the black background. Only then does the QR image get a solid backing color
        // and a 1dp padding frame.
        boolean isIngo = false;
        // Stays 0 when no layout button is checked. Otherwise the size is 58, 48 or 50 dp for
        // layouts 1, 2 and 3.
        int qrCodeWH = 0;
        if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
            qrCodeWH = DensityUtil.dip2px(this, 58.0F);
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
            qrCodeWH = DensityUtil.dip2px(this, 48.0F);
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
            qrCodeWH = DensityUtil.dip2px(this, 50.0F);
        }
        qrCodeImage = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_qr_code);
        // The drawable is detached before the old bitmap is recycled, so the view never draws a
        // recycled bitmap. The field is then cleared, so a failed encode below leaves null rather
        // than a recycled reference.
        qrCodeImage.setImageDrawable(null);
        if (qrCodeBitmap != null && !qrCodeBitmap.isRecycled()) {
            qrCodeBitmap.recycle();
        }
        qrCodeBitmap = null;
        try {
            int foregroundColor = shareStyle.getTextColor();
            int backgroundColor = 0;
            if (bgRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_black) {
                isIngo = true;
                // On black, layout 1 swaps the style colors, drawing the code in the text
                // background color over the text color. Layouts 2 and 3 use fixed dark modules.
                if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                    foregroundColor = shareStyle.getTextBgColor();
                    backgroundColor = shareStyle.getTextColor();
                } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                    foregroundColor = Color.parseColor("#232323");
                    backgroundColor = Color.parseColor("#A98D5F");
                } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                    foregroundColor = Color.parseColor("#232323");
                    backgroundColor = shareStyle.getTextColor();
                }
            }
            String content = detailContent;
            // Imported books encode the app share URL. All other books encode detailContent.
            qrCodeBitmap = CaptureActivity.createQRCode(getCurrentBook().isImportedBook() ? ReaderHelper.getAppShareUrl() : content,
                    qrCodeWH, null, foregroundColor);
            qrCodeImage.setImageDrawable(new BitmapDrawable(getResources(), qrCodeBitmap));
            if (isIngo) {
                int padding = DensityUtil.dip2px(this, 1.0F);
                qrCodeImage.setBackgroundColor(backgroundColor);
                qrCodeImage.setPadding(padding, padding, padding, padding);
            } else {
                qrCodeImage.setBackgroundColor(0);
                qrCodeImage.setPadding(0, 0, 0, 0);
            }
        } catch (WriterException e) {
            e.printStackTrace();
        }

        sharePreTextView.setBgColor(shareStyle.getTextBgColor(), shareStyle.getTextColor());
        sharePreTextView.setLineColor(shareStyle.getLineColor());

        bookTitleChapterTv.setTextColor(shareStyle.getTextColor());
        bookChapterTv.setTextColor(shareStyle.getTextColor());
        logoImage.setImageResource(shareStyle.getLogoResId());
        // A border id of 0 means no border, and the parent's current background is left unchanged.
        if (shareStyle.getBorderResId() != 0) {
            ((View) sharePreTextView.getParent()).setBackgroundResource(shareStyle.getBorderResId());
        }
        if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
            Book book = getCurrentBook();
            menuContainer.setBackgroundColor(shareStyle.getBackgroundColor());
            ImageView backgroundImage = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_cover);
            ImageLoaderUtil.displayBookCover(book.getGenericBookCoverURL(), book, backgroundImage);
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
            menuContainer.setBackgroundColor(shareStyle.getBackgroundColor());
            ImageView yinHaoBefore = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
            ImageView yinHaoAfter = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
            ImageView userHeaderIv = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_user_header_iv);
            TextView userIdTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
            userIdTv.setTextColor(shareStyle.getTextColor());
            TextView dateTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
            dateTv.setTextColor(shareStyle.getTextColor());
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            if (userInfo2 != null) {
                ImageLoaderUtil.displayUserIcon(ApiClient.toGoodBooksUrl(userInfo2.getUserIconURL()), userInfo2, userHeaderIv);
                userIdTv.setText(userInfo2.getTempNickNameBy());
            }
            dateTv.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
            yinHaoBefore.setColorFilter(shareStyle.getLineColor());
            yinHaoAfter.setColorFilter(shareStyle.getLineColor());
            // These colors override the style text colors set just above. The date is always grey.
            // The user id is grey on black and dark otherwise.
            int btnId = bgRadioGroup.getCheckedRadioButtonId();
            int darkColor = getResources().getColor(R.color.col_353C46);
            int greyColor = getResources().getColor(R.color.col_919191);
            if(btnId==R.id.layout_reader_share_black){
                userIdTv.setTextColor(greyColor);
                dateTv.setTextColor(greyColor);
            }else{
                userIdTv.setTextColor(darkColor);
                dateTv.setTextColor(greyColor);
            }
        } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
            ImageView yinHaoBefore = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_before);
            ImageView yinHaoAfter = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_ying_hao_after);
            TextView userIdTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_user_id_tv);
            userIdTv.setTextColor(shareStyle.getTextColor());
            TextView dateTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_date_tv);
            dateTv.setTextColor(shareStyle.getTextColor());
            UserInfo2 userInfo2 = AppPreferences.getUserInfo();
            if (userInfo2 != null) {
                userIdTv.setText(userInfo2.getTempNickNameBy());
            }
            dateTv.setText(DateUtil2.formatDate(System.currentTimeMillis(), "yyyy.MM.dd"));
            int btnId = bgRadioGroup.getCheckedRadioButtonId();
            // Layout 3 takes its background and quote images from drawables. Its style colors use
            // 0 (transparent) backgrounds so these images show through.
            if (btnId == R.id.layout_reader_share_white) {
                yinHaoBefore.setImageResource(R.drawable.bs3_white_img_top);
                yinHaoAfter.setImageResource(R.drawable.bs3_white_img_bottom);
                menuContainer.setBackgroundResource(R.drawable.bs3_bg_white);
            } else if (btnId == R.id.layout_reader_share_black) {
                yinHaoBefore.setImageResource(R.drawable.bs3_black_img_top);
                yinHaoAfter.setImageResource(R.drawable.bs3_black_img_bottom);
                menuContainer.setBackgroundResource(R.drawable.bs3_bg_black);
            } else if (btnId == R.id.layout_reader_share_pink) {
                yinHaoBefore.setImageResource(R.drawable.bs3_pink_img_top);
                yinHaoAfter.setImageResource(R.drawable.bs3_pink_img_bottom);
                menuContainer.setBackgroundResource(R.drawable.bs3_bg_pink);
            }
            TextView logoTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_tv);
            View logoLineBefore = menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_before);
            View logoLineAfter = menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo_line_after);
            logoTv.setTextColor(shareStyle.getTextColor());
            logoLineBefore.setBackgroundColor(shareStyle.getTextColor());
            logoLineAfter.setBackgroundColor(shareStyle.getTextColor());
        }
    }

    /**
     * Replaces the preview with a fresh inflation of the chosen layout. Sizing and styling are
     * deferred until layout has run.
     */
    private void showSharePreview(final int styleId) {
        try {
            // ScrollView accepts only one direct child, so the previous preview must be removed
            // before the new one is added.
            if (shareTopScrollView.getChildCount() > 0) {
                shareTopScrollView.removeAllViews();
            }
            if (styleId == R.id.layout_reader_share_ban_shi_1) {
                // It is inflated with attachToRoot false so the layout parameters from the XML are
                // kept while the view is added explicitly further down.
                menuContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_1, shareTopScrollView, false);
            } else if (styleId == R.id.layout_reader_share_ban_shi_2) {
                menuContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_2, shareTopScrollView, false);
            } else if (styleId == R.id.layout_reader_share_ban_shi_3) {
                menuContainer = (ViewGroup) LayoutInflater.from(this).inflate(R.layout.layout_share_ban_shi_3, shareTopScrollView, false);
            }
            final ViewGroup preContentLayout = (ViewGroup) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_pre_content_layout);
            logoImage = (ImageView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_logo);
            bookTitleChapterTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_title_chapter);
            bookTitleChapterTv.setText("摘自 《" + getCurrentBook().getBookTitle() + "》");
            bookChapterTv = (TextView) menuContainer.findViewById(R.id.layout_reader_share_ban_shi_book_chapter);
            bookChapterTv.setText(readerView.getHelper().getCurrentChapterName());

            shareCloseView.setOnClickListener(this);
            bgRadioGroup.setOnCheckedChangeListener(this);
            banShiRadioGroup.setOnCheckedChangeListener(this);
            shareBtn.setOnClickListener(this);
            shareRootLayout.setOnClickListener(this);
            shareTopScrollView.addView(menuContainer);
            shareRootLayout.setVisibility(View.VISIBLE);
            // size the preview once the layout has been measured
            shareRootLayout.post(new Runnable() {
                @Override
                public void run() {
                    ShareStyle shareStyle = getShareStyle();
                    int textColor = shareStyle.getTextColor();
                    int bgColor = shareStyle.getTextBgColor();
                    // The preview may take the screen height minus 209dp of surrounding controls.
                    int maxHeight = SupperApplication.getScreenHeight()
                            - DensityUtil.dip2px(SupperApplication.getInstance(), 209.0F);
                    int margin20 = DensityUtil.dip2px(SupperApplication.getInstance(), 20.0F);
                    int tWidth = preContentLayout.getWidth();
                    int tHeight = 0;
                    if (styleId == R.id.layout_reader_share_ban_shi_1) {//出版
                        // Layout 1 narrows the text by 34 raw pixels (not dp) and adds the same 34
                        // back to the height, plus 154dp for the cover and footer.
                        tWidth = preContentLayout.getWidth() - 34;
                        sharePreTextView = new SharePreTextView(preContentLayout.getContext(), tWidth, selectedText, bgColor, textColor);
                        tHeight = sharePreTextView.getAllChildViewHeight() + 34
                                + DensityUtil.dip2px(SupperApplication.getInstance(), 154.0F);
                    } else if (styleId == R.id.layout_reader_share_ban_shi_2) {//社交
                        sharePreTextView = new SharePreTextView(preContentLayout.getContext(), tWidth, selectedText, bgColor, textColor);
                        sharePreTextView.setLineColor(shareStyle.getLineColor());
                        sharePreTextView.setPaddingBySelf(0, margin20, 0, margin20);
                        tHeight = sharePreTextView.getAllChildViewHeight() + DensityUtil.dip2px(SupperApplication.getInstance(), 182.0F);
                    } else if (styleId == R.id.layout_reader_share_ban_shi_3) {//文艺
                        sharePreTextView = new SharePreTextView(preContentLayout.getContext(), tWidth, selectedText, bgColor, textColor);
                        sharePreTextView.setPaddingBySelf(0, margin20, 0, margin20);
                        tHeight = sharePreTextView.getAllChildViewHeight() + DensityUtil.dip2px(SupperApplication.getInstance(), 207.0F);
                    }
                    // The text view gets only its own content height. tHeight adds the fixed
                    // decoration of the layout and is capped at maxHeight. Example, if dip2px
                    // multiplies by a density of 3: text 600px plus 182dp (546px) gives 1146. A
                    // 1920px screen gives a cap of 1920 - 627 = 1293, so 1146 is kept.
                    preContentLayout.addView(sharePreTextView, new ViewGroup.LayoutParams(tWidth, sharePreTextView.getAllChildViewHeight()));
                    tHeight = Math.min(tHeight, maxHeight);
                    ViewGroup.LayoutParams params = menuContainer.getLayoutParams();
                    params.height = tHeight;
                    menuContainer.setLayoutParams(params);
                    // Must run last, because applyShareStyle styles sharePreTextView, which only
                    // exists once this runnable has created it.
                    applyShareStyle();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the share event with a "layout+background" label such as "社交+黑色". It is handed to
     * readerHelper as a pending task instead of being run at once.
     */
    private static class ReadExcerptShareTask implements Serializable, Runnable {
        private String excerpt;

        public ReadExcerptShareTask(String excerpt) {
            this.excerpt = excerpt;
        }

        @Override
        public void run() {
            ActivityHelper.reportEventWithKeyValue("Read_Excerpt_Share", excerpt);
        }
    }

    /**
     * Color and resource set for one layout/background pair. lineColor stays 0 unless set, which
     * here happens only for layout 2.
     */
    private static class ShareStyle implements Serializable {
        private static final long serialVersionUID = 1L;

        private int lineColor = 0;
        private int backgroundColor;
        private int textBgColor;
        private int logoResId;
        private int borderResId;
        private int textColor;

        public ShareStyle(int backgroundColor, int textBgColor, int logoResId, int borderResId, int textColor) {
            this.backgroundColor = backgroundColor;
            this.textBgColor = textBgColor;
            this.logoResId = logoResId;
            this.borderResId = borderResId;
            this.textColor = textColor;
        }

        public int getLineColor() {
            return lineColor;
        }

        public void setLineColor(int lineColor) {
            this.lineColor = lineColor;
        }

        public int getBackgroundColor() {
            return backgroundColor;
        }

        public int getTextBgColor() {
            return textBgColor;
        }

        public int getLogoResId() {
            return logoResId;
        }

        public int getBorderResId() {
            return borderResId;
        }

        public int getTextColor() {
            return textColor;
        }
    }

    /**
     * Colors and resources of the share preview for the checked background and layout.
     */
    public ShareStyle getShareStyle() {
        ShareStyle shareStyle = null;
        int checkedBgId = bgRadioGroup.getCheckedRadioButtonId();
        if (checkedBgId == R.id.layout_reader_share_white) {
            int textColor = Color.parseColor("#FFa3702d");
            // -1 is opaque white (0xFFFFFFFF). 0 is fully transparent.
            int textBgColor = -1;
            int borderResId = 0;
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                textBgColor = Color.parseColor("#FFfaf6ed");
                borderResId = R.drawable.border_yellow;
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {

            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                textColor = Color.parseColor("#FF5F2A1A");
                textBgColor = 0;
            }
            // The white background always uses -1 (white) for the container, whatever the layout.
            shareStyle = new ShareStyle(-1, textBgColor, R.drawable.share_logo_yellow, borderResId, textColor);
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                shareStyle.setLineColor(Color.parseColor("#FFEFD9AC"));
            }
        } else if (checkedBgId == R.id.layout_reader_share_black) {
            int bgColor = Color.parseColor("#FF232323");
            int textColor = Color.parseColor("#FFA98D5F");
            int borderResId = 0;
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                borderResId = R.drawable.border_black;
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {

            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                bgColor = 0;
            }
            // Black and pink use the same color for the container and the text background. Layout
            // 3 sets both to 0.
            shareStyle = new ShareStyle(bgColor, bgColor, R.drawable.share_logo_black, borderResId, textColor);
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                shareStyle.setLineColor(Color.parseColor("#FF443829"));
            }
        } else if (checkedBgId == R.id.layout_reader_share_pink) {
            int bgColor = Color.parseColor("#FFF5DEDD");
            int textColor = Color.parseColor("#FF602B1A");
            int borderResId = 0;
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                borderResId = R.drawable.border_pink;
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {

            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                textColor = Color.parseColor("#FF5F2A1A");
                bgColor = 0;
            }
            shareStyle = new ShareStyle(bgColor, bgColor, R.drawable.share_logo_pink, borderResId, textColor);
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                shareStyle.setLineColor(Color.parseColor("#FFA77B73"));
            }
        }
        return shareStyle;
    }

    /**
     * Captures the whole preview as one bitmap and opens the share dialog with it. Any earlier
     * capture is recycled first so only one share bitmap is held.
     */
    private void shareSelectText() {
        try {
            if (shareBitmap != null && !shareBitmap.isRecycled()) {
                shareBitmap.recycle();
            }
            shareBitmap = null;
            shareBitmap = ViewBitmapUtil.getBitmapFromView(shareTopScrollView);
            // Title and text are passed empty, so the bitmap alone carries the excerpt.
            readerHelper.setShareContentWithBitmap("", "", shareBitmap);
            readerHelper.setBookId(getCurrentBook().getBookID());
            readerHelper.removeBookFriendItem();
            readerHelper.showShareDialog();
            // Builds the analytics label from the checked layout and background. A group with
            // nothing checked adds no part.
            StringBuilder sb = new StringBuilder();
            if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_1) {
                sb.append("出版+");
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_2) {
                sb.append("社交+");
            } else if (banShiRadioGroup.getCheckedRadioButtonId() == R.id.layout_reader_share_ban_shi_3) {
                sb.append("文艺+");
            }
            int btnId = bgRadioGroup.getCheckedRadioButtonId();
            if (btnId == R.id.layout_reader_share_white) {
                sb.append("白色");
            } else if (btnId == R.id.layout_reader_share_black) {
                sb.append("黑色");
            } else if (btnId == R.id.layout_reader_share_pink) {
                sb.append("粉色");
            }
            readerHelper.addPendingTask(new ReadExcerptShareTask(sb.toString()));
            onShareDialogShown();
        } catch (Exception e) {
            e.printStackTrace();
            Logger.e(tag, "handShareSelectText err:", e);
        }
        // Runs after the try block, so the status bar is restored even when sharing fails.
        applyImmersiveStatusBar();
    }

    /**
     * Forwards the battery level to the reader's battery indicator. Broadcasts with any other
     * action are ignored.
     */
    private class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                // The raw "level" extra is passed on without dividing by the battery scale.
                int level = intent.getExtras().getInt("level");
                batteryView.setPower(level);
            }
        }

    }
}
