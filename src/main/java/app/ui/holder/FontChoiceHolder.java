/*
 * Binds one row of a font-choice list. Each row needs its data to be a SettingItem and its state
 * to be a ProgressState. Otherwise the casts in bindState, bindCover and onClick throw. renderAdv
 * first sets the size, download button, title style and divider, then starts an asynchronous cover
 * load for fonts that are not downloaded. resetAdv repeats only the first step. A tap on the
 * download button is passed to the position object only while the font is not downloaded. Text
 * colours switch on whether the current theme is "night".
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.download.CoverLoadTask;
import com.pelverix.core.ThemeManager;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.FontOption;
import com.pelverix.model.ProgressState;
import com.pelverix.model.SettingItem;
import com.pelverix.util.PathUtil;
import com.pelverix.util.old.FileNameUtil;
import com.yc.mxxs.R;

import java.math.BigDecimal;

public class FontChoiceHolder extends AdvBaseView implements View.OnClickListener{

    private ImageView titleIcon;

    private TextView titleText;

    private LinearLayout notDownloadLayout;

    private TextView downloadSize;

    private TextView downloadButton;

    private ImageView checkedIcon;

    private TextView divider;

    public FontChoiceHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void onRecycle() {
    }

    @Override
    protected void initView(View convertView) {
        titleIcon = (ImageView) findViewById(R.id.item_read_choice_font_title);
        titleText = (TextView) findViewById(R.id.item_read_choice_font_title_tv);
        notDownloadLayout = (LinearLayout) findViewById(R.id.item_read_choice_font_not_download);
        downloadSize = (TextView) findViewById(R.id.item_read_choice_font_download_size);
        downloadButton = (TextView) findViewById(R.id.item_read_choice_font_download);
        downloadButton.setOnClickListener(this);
        checkedIcon = (ImageView) findViewById(R.id.item_read_choice_font_checked);
        divider = (TextView) findViewById(R.id.item_read_choice_font_divider);
    }

    @Override
    protected void renderAdv() {
        bindState();
        bindCover();
    }

    /**
     * A cover image is fetched only for UI states 2 and 3. Downloaded fonts show their name in
     * their own typeface instead.
     */
    private void bindCover(){
        SettingItem settingItem=(SettingItem)getAdvPos().getData();
        ProgressState downloadState=(ProgressState) getAdvPos().getState();
        int uiState=downloadState.getStateUI();
       if(uiState==2||uiState==3){
            String url = settingItem.getImg();
            // The cache file name is the lower-case MD5 of the URL, so the same image URL always
            // maps to the same cached file.
            String savePath=PathUtil.getCachePathForId(FileNameUtil.toLowerMd5(url));
            // The tag marks which request this view is waiting for. A recycled view gets a new
            // tag, so late results from an earlier item are ignored.
            titleIcon.setTag(savePath);
            new CoverLoadTask(getContext(), url, savePath) {
                @Override
                protected void onSuccess(Bitmap result) throws Exception {
                    super.onSuccess(result);
                    // The bitmap is applied only if it is not null and the view still expects this
                    // path. The image then replaces the text title.
                    if (result != null && getSavePath().equals(titleIcon.getTag())) {
                        titleIcon.setVisibility(View.VISIBLE);
                        titleText.setVisibility(View.GONE);
                        titleIcon.setImageBitmap(result);
                    }
                }

                @Override
                protected void onException(Exception exception) throws RuntimeException {
                    super.onException(exception);
                    // On failure, the row falls back to the font's name as text, but only if the
                    // view has not moved on to another item.
                    if (!getSavePath().equals(titleIcon.getTag())) {
                        return;
                    }
                    titleIcon.setVisibility(View.GONE);
                    titleText.setVisibility(View.VISIBLE);
                    String nameCn=settingItem.getNameCN();
                    titleText.setText(nameCn);
                }
            }.execute();
        }
    }


    // UI states: 0/1 downloaded (1 = selected), 2 not downloaded, 3 downloading
    private void bindState(){
        SettingItem settingItem=(SettingItem)getAdvPos().getData();
        ProgressState downloadState=(ProgressState) getAdvPos().getState();
        long fileSize=settingItem.getSize();
        // A size of zero hides the size label. Any other size is shown through formatSize.
        if(fileSize==0){
            downloadSize.setVisibility(View.GONE);
        }else{
            downloadSize.setVisibility(View.VISIBLE);
            downloadSize.setText(formatSize(fileSize));
        }
        int uiState=downloadState.getStateUI();
        // States 2 and 3 share the button. State 3 shows progress and disables it, and state 2
        // shows the download label.
        if(uiState==3||uiState==2){
           boolean isDownloading=downloadState.getStateUI()==3;
           updateDownloadButton(isDownloading,downloadState.getProgress());
        }
        if(uiState==0||uiState==1){
            String nameCn=settingItem.getNameCN();
            titleText.setText(nameCn);
            titleText.setTextColor(getColor3(R.color.col_353C46));
            Typeface typeface=FontOption.getTypeface(settingItem.getUrl(),getContext());
            titleText.setTypeface(typeface);
           // Fonts with their own typeface are drawn at 17dip. The default typeface uses 15dip.
           if(typeface!= Typeface.DEFAULT){
               titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,17);
           }else{
               titleText.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
           }

            // The base title colour is set first and then overridden for the selected font, so an
            // unselected recycled row gets the plain colour back.
            if(uiState==1){
                if (ThemeManager.getInstance().getCurrentTheme().equals("night")) {
                    titleText.setTextColor(getColor3(R.color.col_2a4a74));
                }else{
                    titleText.setTextColor(getColor3(R.color.col_529bff));
                }
            }
        }
        if(settingItem.isShowDivider()==true){
            divider.setVisibility(View.VISIBLE);
        }else{
            divider.setVisibility(View.INVISIBLE);
        }
    }

    private void updateDownloadButton(boolean isDownloading,int progress){
        if(isDownloading==true){
            downloadButton.setEnabled(false);
            // The progress is shown as a whole-number percentage, for example 42 becomes "42%".
            downloadButton.setText(String.format("%d%%",progress));
            if (ThemeManager.getInstance().getCurrentTheme().equals("night")) {
                downloadButton.setTextColor(getColor3(R.color.col_353C46));
            }else{
                downloadButton.setTextColor(getColor3(R.color.col_919191));
            }
        }else{
            // The button is enabled again here, so a row that was downloading becomes tappable
            // once its state returns to 2.
            downloadButton.setText("下载");
            downloadButton.setEnabled(true);
            if (ThemeManager.getInstance().getCurrentTheme().equals("night")) {
                downloadButton.setTextColor(getColor3(R.color.col_2a4a74));
            }else{
                downloadButton.setTextColor(getColor3(R.color.col_529bff));
            }
        }
    }

    @Override
    protected void resetAdv() {
        bindState();
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onClick(View v) {
        if(v==downloadButton){
            ProgressState downloadState=(ProgressState) getAdvPos().getState();
            int uiState=downloadState.getStateUI();
            // Taps in any other state are ignored. The listener passes the holder's position
            // rather than its view type.
            if(uiState==2){
                getAdvPos().onItemClick(v,position);
            }
        }
    }

    private int getColor3(int res) {
        return getContext().getResources().getColor(res);
    }

    private String formatSize(long fileSize){
        BigDecimal bigDecimal=new BigDecimal(fileSize);
        // This is the size in MiB, rounded up to two decimals. For example, 3145728 bytes gives
        // 3.00, which prints as "3.0M".
        float mSize=bigDecimal.divide(new BigDecimal(1024*1024),2,BigDecimal.ROUND_UP).floatValue();
        // The check is strictly greater than one, so exactly 1048576 bytes falls through to
        // "1024.0K". 524288 bytes gives "512.0K".
        if(mSize>1){
            return mSize+"M";
        }
        float kSize=bigDecimal.divide(new BigDecimal(1024),2,BigDecimal.ROUND_UP).floatValue();
        return kSize+"K";
    }
}
