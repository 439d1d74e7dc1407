/*
 * Lets the user type or paste a twelve-character letters-and-digits exchange code and redeem it
 * for a reward. onResume pre-fills the field from the clipboard when the clipboard text passes the
 * same check the text watcher uses to enable the exchange button. Tapping the button runs an
 * AwardBookTask that shows a progress dialog before the request and closes it afterwards. A
 * non-null RewardItem result opens a full-screen result dialog and clears both the field and the
 * clipboard. The dialog picks a layout by award type, reports an analytics event, and sends taps
 * on its center to the reward's landing target.
 */
package com.pelverix.activity;

import commonutil.DateUtil2;
import commonutil.JsonUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.api.ApiClient;
import app.api.ConfigManager;

import app.data.UrlInfo;

import app.bookmodel.BookInfo;

import ads.RewardItem;

import app.dialog.ShieldBackDialog;

import com.pelverix.R;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.JumpTarget;
import com.pelverix.task.AwardBookTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.KeyBoardManager;
import com.pelverix.util.LandOpener;
import com.pelverix.util.old.FileNameUtil;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import roboguice.inject.InjectView;

public class UserExchangeCenterActivity extends SupperActivity implements View.OnClickListener {

    /**
     * Builds a plain explicit intent with no extras; callers start it themselves.
     */
    public static Intent createIntent(Context context){
        Intent intent = new Intent(context,UserExchangeCenterActivity.class);
        return intent;
    }
    /**
     * Views injected by RoboGuice from the layout returned by getContentView, so they are already
     * set when onCreate attaches the listeners below.
     */
    @InjectView(R.id.act_exchange_center_exchange_btn)
    Button exchangeButton;
    @InjectView(R.id.act_exchange_center_back_iv)
    ImageView backImageView;
    @InjectView(R.id.act_exchange_center_record_layout)
    LinearLayout recordLayout;
    @InjectView(R.id.act_exchange_center_code_edi)
    EditText codeEdit;
    /**
     * Latest field text, refreshed on every edit by the text watcher; onClick reads the field
     * directly rather than this copy.
     */
    String inputCode;



    /**
     * Last text read from the clipboard in onResume, kept whether or not it passed the code check.
     */
    String clipboardText;
    /**
     * Obtained in onCreate and dereferenced in onResume, so it relies on onCreate running first.
     */
    private ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        backImageView.setOnClickListener(this);
        exchangeButton.setOnClickListener(this);
        recordLayout.setOnClickListener(this);
        codeEdit.addTextChangedListener(textWatcher);
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checking on every resume lets a code copied elsewhere be picked up when the user
        // returns. Only the first clip item is read.
        if(clipboardManager.hasPrimaryClip()){
            ClipData clipData = clipboardManager.getPrimaryClip();
            ClipData.Item item = clipData.getItemAt(0);
            if (item == null) {
                return;
            }
            // a clip holding only a URI or intent has no text
            CharSequence text = item.getText();
            if (text == null) {
                return;
            }
            clipboardText = text.toString();
            // Clipboard text that is not a valid code is ignored, so unrelated copied content
            // never overwrites the field. Setting the text fires the text watcher, which then
            // enables the button.
            if (isValidCode(clipboardText)) {
                codeEdit.setText(clipboardText);
            }
        }
    }

    /**
     * Only onTextChanged does work: after each edit the button is enabled exactly when the whole
     * field is a valid code. For example, eleven characters leave it disabled and typing the
     * twelfth enables it.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            inputCode = codeEdit.getText().toString();
            exchangeButton.setEnabled(isValidCode(inputCode));
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };


    /**
     * A code is valid when it is non-empty, exactly 12 characters long and made only of ASCII
     * letters and digits. For example, "AB12cd34EF56" passes, "AB12-cd34EF5" fails on the hyphen,
     * and "AB12cd34EF5" fails on length.
     */
    private boolean isValidCode(String code){
        if(StringUtil.isEmpty(code)){
            return false;
        }

        if(code.length() !=12){
            return false;
        }

        // matches() requires the whole string to fit the pattern, so one bad character anywhere
        // rejects the code; the length check above has already excluded the empty string that the
        // star would accept.
        String regEx = "[a-zA-Z0-9]*";
        Pattern p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(code);
        return  m.matches();
    }




    /**
     * Dispatches by identity against the three views registered in onCreate; each branch returns
     * or ends, so one tap triggers one action.
     */
    @Override
    public void onClick(View view) {
        if(view==backImageView){
            finish();
            return;
        }
        if(view==exchangeButton){
            String code = codeEdit.getText().toString();
            // The button is normally disabled until the code is valid, but this still guards
            // against an empty field by showing a toast instead of sending a request.
            if(StringUtil.isEmpty(code)){
                ToastUtil.show(this, "请输入兑换码!");
                return;
            }
            exchangeCode(code);
            return;
        }
        if (view == recordLayout) {
            // Falls back to a built-in record page address when no URL configuration is available,
            // then opens it in a web view and logs the record-view event.
            UrlInfo urlInfo = ConfigManager.getUrlInfo();
            Intent intent = WebViewActivity.createIntent(this, "兑换记录",
                    urlInfo == null ? "http://c.bookapp.example/WebResource/page/spa/prizeManage.html?hostsdk=fullscreen" : urlInfo.getExchangeRecord(), true);
            startActivity(intent);
            DroidUtil.reportEventByName("Convert_Code_Record");
        }
    }






    /**
     * Runs the redemption asynchronously through an anonymous AwardBookTask subclass whose hooks
     * bracket the request with a progress dialog.
     */
    private void exchangeCode(String code){
        AwardBookTask awardBookTask = new AwardBookTask(this,code) {

            // Receives the cast result from onSuccess; a null reward ends without a dialog and
            // leaves the entered code in place.
            protected void handleResult(RewardItem rewardItem) throws Exception {
                super.onSuccess(rewardItem);
                if (rewardItem == null) {
                    return;
                }
                UserExchangeCenterActivity.this.showExchangeResultDialog(rewardItem);
                // The code is cleared only after a reward comes back, so an attempt without a
                // reward keeps the field filled for a retry.
                UserExchangeCenterActivity.this.clearCode();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                UserExchangeCenterActivity.this.showProgressDialog("正在处理...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                UserExchangeCenterActivity.this.closeProgressDialog();
            }

            @Override
            protected void onSuccess(Object t) throws Exception {
                this.handleResult((RewardItem) t);
            }

        };
        awardBookTask.execute();
    }


    /**
     * Hides the soft keyboard opened for the code field so it does not stay up once this screen
     * loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        KeyBoardManager.getInstance(this).hideSoftInputFromAct(this);
    }

    /**
     * Emptying the field makes the watcher disable the button, and writing an empty string to the
     * clipboard stops onResume from pre-filling the redeemed code again. A failure writing the
     * clipboard is only logged.
     */
    private void clearCode() {
        this.codeEdit.setText("");
        try {
            ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setText("");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Builds a screen-sized dialog with a translucent backdrop, then inflates a center layout
     * chosen by award type: 0 shows a coupon amount and expiry, 1 shows VIP days, 2 shows a named
     * item with a remote image, and 3 or 4 show a book.
     */
    private void showExchangeResultDialog(final RewardItem rewardItem){
        AlertDialog dialog = ShieldBackDialog.create(this);
        View dialogExchangeSuccess = LayoutInflater.from(this).inflate(R.layout.dialog_exchange_success_layout,null);
        View dialogExchangeSuccessCenterContainer = null;
        dialog.setView(getLayoutInflater().inflate(R.layout.dialog_exchange_success_layout,null));
        dialog.show();
        dialog.setCancelable(true);
        // The views looked up below come from dialogExchangeSuccess, the instance placed into the
        // window here.
        dialog.getWindow().setContentView(dialogExchangeSuccess);
        WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
        params.width= SupperApplication.getScreenWidth();
        params.height = SupperApplication.getScreenHeight();
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.trans_black_50)));
        dialog.getWindow().setAttributes(params);
        ImageView closeImageView = (ImageView) dialogExchangeSuccess.findViewById(R.id.dialog_exchange_close_imageView);
        LinearLayout centerLayout = (LinearLayout) dialogExchangeSuccess.findViewById(R.id.dialog_exchange_success_center);
        int rewardType = rewardItem.getAwardType();
        String umentDesc = "";
        if(rewardType==0){
            dialogExchangeSuccessCenterContainer = LayoutInflater.from(this).inflate(R.layout.dialog_exchange_include_coupon, null);
            TextView couponNumTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_coupon_num));
            couponNumTextView.setText(String.format("%d",rewardItem.getCoupon()));
            TextView endDateTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_end_date));
            // The expiry string is trimmed and reformatted to year.month.day; if parsing fails,
            // the exception is logged and the trimmed original text is shown unchanged.
            String dateText = rewardItem.getExpire().trim();
            try {
                long time = DateUtil2.getMillonsByDateStr(dateText);
                dateText =  DateUtil2.formatDate(time, "yyyy.MM.dd");
            } catch (Exception e) {
                e.printStackTrace();
            }
            endDateTextView.setText(dateText);
            // umentDesc holds a short label for the analytics event below. For example, a coupon
            // value of 5 gives "5" followed by the coupon suffix. It stays empty for types that
            // set nothing.
            umentDesc = rewardItem.getCoupon()+"代金券";
        }else if(rewardType==1){
            dialogExchangeSuccessCenterContainer = LayoutInflater.from(this).inflate(R.layout.dialog_exchange_include_vip, null);
            TextView vipDayTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_vip_day));
            vipDayTextView.setText(String.format("恭喜您获得%d天的VIP资格", rewardItem.getCount()));
            umentDesc = rewardItem.getCount()+"天VIP";
        }
        else if(rewardType==2){
            dialogExchangeSuccessCenterContainer = LayoutInflater.from(this).inflate(R.layout.dialog_exchange_include_sw, null);
            TextView swDescTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_sw_desc));
            swDescTextView.setText(rewardItem.getName());
            ProgressBar imageViewProgressBar = (ProgressBar)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_imageView_pro));
            ImageView imageView = (ImageView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_imageView));
            // Loads asynchronously; the progress bar shows while loading, and a default picture
            // replaces a failed or empty result.
            loadAwardImage(rewardItem.getImg(),imageView,imageViewProgressBar);
            umentDesc = rewardItem.getName();
        }
        //免费阅读
        else if(rewardType==3||rewardType==4){
            // A book award changes the shelf, so a reload event is sent before the dialog is
            // built.
            BookShelfFragment.sendReloadEvent();
            dialogExchangeSuccessCenterContainer = LayoutInflater.from(this).inflate(R.layout.dialog_exchange_include_book, null);
            ImageView bookIconImageView = (ImageView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_book_icon));
            TextView bookTitleTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_book_title));
            TextView bookAuthorTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_book_author));
            TextView bookTypeTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_book_type));
            TextView bookFreeDescTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_book_desc));
            TextView bookFreeDayTextView = (TextView)(dialogExchangeSuccessCenterContainer.findViewById(R.id.dialog_exchange_include_book_free_day));
            BookInfo bookInfo = rewardItem.getBookInfo();

            if(bookInfo!=null){
                bookTitleTextView.setText(bookInfo.getTitle());
                bookAuthorTextView.setText(bookInfo.getAuthor());
                bookTypeTextView.setText(rewardType==4 ?"免费" :"限时免费");

                // Type 4 is unlimited free reading, so freeDay is empty. Type 3 gets the day count
                // with a day suffix; for example, 7 days gives "7" followed by the suffix. The %2s
                // in the format below pads values shorter than two characters, so an empty freeDay
                // prints as two spaces.
                String freeDay = rewardType==4 ?"":rewardItem.getDays()+"天";


                bookFreeDescTextView.setText(String.format("恭喜您获得《%s》\n%2s免费阅读资格",bookInfo.getTitle(),freeDay));

                // The separate day badge is made visible only for type 3; for type 4 its
                // visibility stays as the layout sets it.
                if(StringUtil.isNotEmpty(freeDay)) {
                    bookFreeDayTextView.setVisibility(View.VISIBLE);
                    bookFreeDayTextView.setText(freeDay);
                }

                ImageLoaderUtil.displayImage(ApiClient.toGoodBooksUrl(rewardItem.getImg()),bookIconImageView);
            }

        }
        // The completion event is sent only when a label was set; book awards never set one, so
        // they report nothing here.
        if(StringUtil.isNotEmpty(umentDesc)) {
            DroidUtil.reportEventWithKeyValue("Convert_Code_Done", umentDesc);
        }
        centerLayout.addView(dialogExchangeSuccessCenterContainer);
        // Tapping the center opens the reward's landing target with extras describing this page;
        // the entity event is logged only when dispatchLand returns 1.
        centerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JumpTarget landConfig = rewardItem.getLand();
                landConfig.setTempIntentData(getBehaviorExtrasForLand());
                int resultOpen = LandOpener.dispatchLand(UserExchangeCenterActivity.this,landConfig);
                if(resultOpen == 1) {
                    DroidUtil.reportEventWithKeyValue("Convert_Code_Entity", rewardItem.getName());
                }
            }
        });
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Assembles string extras for the landing page: this class's name and page-history JSON built
     * from the current intent. When the behavior extras map is non-null and non-empty, it is also
     * added, serialized to JSON with Gson.
     */
    private Map<String,String> getBehaviorExtrasForLand(){
        Map<String,String> behaviorExtra = new HashMap<>();
        behaviorExtra.put("_s_from_m_address_e_",getClass().getName());
        behaviorExtra.put("KEY_FROM_PAGE_HISTORY",SupperActivity.buildPageHistoryJson(getIntent(),null));
        Map<String,Object> fromMapTmp = getBehaviorExtras();
        if(fromMapTmp!=null&&fromMapTmp.size()>0){
            String fromJson = JsonUtil.getGson().toJson(fromMapTmp);
            behaviorExtra.put("KEY_FROM_URL_PARAMS",fromJson);
        }
        return  behaviorExtra;
    }

    /**
     * The raw address is normalized by toGoodBooksUrl, and an id query parameter is appended,
     * built from the file name with a fixed prefix and a jpgx suffix.
     */
    private void loadAwardImage(String imageUrl2, final ImageView imageView, final ProgressBar imageViewProgressBar){

        String imageName = FileNameUtil.getFileName(ApiClient.toGoodBooksUrl(imageUrl2));

        String imageUrl = ImageLoaderUtil.appendQueryParam(ApiClient.toGoodBooksUrl(imageUrl2),"id","exchange_solid_"+imageName+".jpgx");

        // loadImage is used instead of displayImage so the listener sets the image view and the
        // progress bar itself. Every outcome hides the bar. A failure or a null bitmap shows the
        // default drawable, and cancellation leaves the image as it was.
        ImageLoader.getInstance().loadImage(imageUrl, ImageLoaderUtil.buildDefaultDisplayOptions(0), new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                imageViewProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                imageViewProgressBar.setVisibility(View.GONE);
                imageView.setImageResource(R.drawable.exchange_success_default);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                imageViewProgressBar.setVisibility(View.GONE);
                if(bitmap==null){
                    imageView.setImageResource(R.drawable.exchange_success_default);
                }else {
                    imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                imageViewProgressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected int getContentView() {
        return R.layout.act_exchange_center;
    }

}
