/*
 * Shows a whole-book purchase dialog on top of the inherited R2bActivity screen and carries the
 * purchase through. refreshBookInfo syncs the user's gold with SyncUserGoldTask and then calls
 * showBuyDialog, which works out the price from the book's promotion tag and VIP state, compares
 * it with gold plus coupons, and animates the panel in. The buy button calls startPurchase with
 * the record from getBuyModeName. Online books go to buyChapterList and EPUB books to
 * updateModeView's BuyBookTask, unless the balance is short, in which case the recharge panel
 * opens. contentHeight is shared by the show and hide animations, and the back key closes the
 * batch dialog before the buy dialog.
 */
package com.pelverix.activity;

import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import enums.BuyType;

import app.exception.ParseException;

import android.accounts.OperationCanceledException;
import android.animation.Animator;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.pelverix.R;
import com.pelverix.core.ReadRecord;
import com.pelverix.core.signlebuy.BuyView;
import com.pelverix.db.ReadRecordDao;
import com.pelverix.model.Book;
import com.pelverix.model.UserInfo;
import com.pelverix.model.VipInfo;
import com.pelverix.task.BuyBookTask;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.ViewAnimations;

import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectView;

public class R2cActivity extends R2bActivity{
    @InjectView(R.id.widget_buy_view_open_vip_tips_2c)
    private TextView openVipTipsView;
    @Inject
    protected ReadRecordDao readRecordDao;
    @InjectView(R.id.act_signle_buy_buy_count_2)
    TextView buyCountView;
    @InjectView(R.id.act_signle_buy_buy_price_2)
    TextView buyPriceView;
    @InjectView(R.id.act_signle_buy_buy_price_2_unit)
    TextView buyPriceUnitView;
    @InjectView(R.id.act_signle_buy_buy_price_new_2)
    TextView buyPriceNewView;
    @InjectView(R.id.act_signle_buy_buy_free_gold_num_2)
    TextView freeGoldNumView;
    @InjectView(R.id.act_signle_buy_buy_btn_2)
    Button buyButton;
    @InjectView(R.id.act_signle_buy_include_child_buy_dialog)
    View buyDialogView;
    @InjectView(R.id.act_signle_buy_include_child_buy_dialog_content)
    View buyDialogContentView;
    /**
     * Zero means the content panel has not been measured yet. The first showBuyDialog measures it
     * after layout, later shows reuse the value, and both slide animations use it as their
     * distance.
     */
    int contentHeight = 0;
    /**
     * Attached only to the slide-out in hideBuyDialog. When the slide ends, the overlay is hidden
     * and the resetBuyViews hook runs.
     */
    Animator.AnimatorListener dialogAnimatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator animation) {

        }
        @Override
        public void onAnimationEnd(Animator animation) {
            buyDialogView.setVisibility(View.INVISIBLE);
            resetBuyViews();
        }
        @Override
        public void onAnimationCancel(Animator animation) {

        }
        @Override
        public void onAnimationRepeat(Animator animation) {

        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content panel gets its own listener so it consumes its own taps, which onClick then
        // ignores. Only taps on the surrounding overlay close the dialog.
        buyDialogView.setOnClickListener(this);
        buyDialogContentView.setOnClickListener(this);
        buyButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The parent's click handling runs first for every view, including the ones handled below.
        super.onClick(v);
        if(v==openVipTipsView){
            Book tmpBook=getBook();
            String key="";
            if(tmpBook!=null){
                // Cartoon books and audio books each add their own suffix to the source label
                // passed to OpenVipActivity; other books add none.
                key=tmpBook.isCartoonBook()?"_漫画":(tmpBook.isMp3Book()?"_音频":"");
            }
            startActivityForResult(OpenVipActivity.createIntent(this,"整本购买"+key),41394);
            hideBuyDialog();
            return;
        }
        if(v==buyDialogContentView){
            return;
        }
        if(v==buyButton){
            setBuyType(BuyType.zenben_buy);
            startPurchase(getBook(),getBuyModeName());
            return;
        }
        if(v==buyDialogView){
            hideBuyDialog();
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only one dialog closes per back press, the batch dialog first. Default back handling
        // runs only when neither dialog is visible.
        if(batchBuyLayout!=null && batchBuyLayout.getVisibility() == View.VISIBLE){
            hideBatchDialog();
            return true;
        }
        if(buyDialogView!=null && buyDialogView.getVisibility()==View.VISIBLE){
            hideBuyDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Returns the book's read record rather than a name. If the lookup throws or finds nothing, a
     * new record is used. A negative chapter index is raised to 0 so it can index chapterItems.
     * getBook() must not be null.
     */
    protected ReadRecord getBuyModeName(){
        String bookID=getBook().getBookID();
        ReadRecord readRecord=null;
        try{
            readRecord=readRecordDao.getReadRecord(bookID);
        }catch(Exception e){
            e.printStackTrace();
        }
        if(readRecord==null){
            readRecord=ReadRecord.newRecord(bookID);
        }
        if(readRecord.getChapterIndex()<0){
            readRecord.setChapterIndex(0);
        }
        return readRecord;
    }

    protected void refreshBookInfo(Book book){
        UserInfo userInfo= AppPreferences.getUserInfo();
        if(userInfo==null) {
            return;
        }
        // The dialog is shown in onFinally, so it appears whether or not the sync succeeded, using
        // whatever balance is stored in preferences by then.
        new SyncUserGoldTask(this,userInfo.getUserID(),"R2cActivity"){
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                showBuyDialog(book);
            }
        }.withConfigSync(true).execute();
    }

    protected void resetBuyViews(){

    }

    protected void showBuyDialog(Book book){
        // Example: a bookScore of 1.5 gives round(150) = 150 gold. That is the list price, and it
        // is shown struck through whenever the final buyNum differs.
        int bookGoldNum= Math.round(book.getBookScore() * 100);
        int buyNum=bookGoldNum;
        boolean isVip=false;
        VipInfo vipInfo=AppPreferences.getVipInfo();
        // The user counts as VIP only when vipFreeTime is positive.
        if(vipInfo!=null && vipInfo.getVipFreeTime()>0){
             isVip=true;
        }
        // price after promotions and the VIP discount
        if(book.hasYouHui()){
            // With a promotion, tag 7 uses the preferential gold number. Tag 8 uses ceil(bookScore
            // * discount), e.g. 1.5 * 60 = 90. Tag 4 uses ceil(150) = 150, cut to ceil(150 * 0.8)
            // = 120 for VIP users. Any other tag keeps the list price, and global free makes it 0.
            int bookTag=book.getBookTag();
            boolean isGlobalFree= UserInfo.hasGlobalFree();
            if(!isGlobalFree) {
                if (bookTag == 7) {
                    buyNum = book.getPreferentialBookGoldNum();
                } else if (bookTag == 8) {
                    buyNum = (int) Math.ceil(book.getBookScore() * book.getDiscount());
                }else if(bookTag==4){
                    buyNum=(int) Math.ceil(book.getBookScore() * 100);
                    if (isVip) {
                        buyNum = (int) Math.ceil(buyNum*0.80f);
                    }
                }
            }else{
                buyNum=0;
            }
        }else{
            // Without a promotion, a VIP user pays round(150 * 0.8) = 120 for a non-VIP book and 0
            // for a VIP book. Non-VIP users pay the list price.
            if(isVip){
                if(!book.isVip()) {
                    buyNum = Math.round(bookGoldNum * 0.8f);
                }else{
                    buyNum=0;
                }
            }
        }

        UserInfo login=AppPreferences.getUserInfo();
        int userAndroidGoldNum=0,couponNum=0;
        if(login!=null){
            userAndroidGoldNum=(int)login.getAndroidGoldNum();
            couponNum = login.getCoupon();
        }

        int userAllGold=userAndroidGoldNum+couponNum;
        // Gold and coupons are pooled, and an exact match counts as enough. This only changes the
        // button label; startPurchase does its own check.
        if(userAllGold>=buyNum){
            buyButton.setText("立即购买");
        }else{
            buyButton.setText("余额不足,充值并购买");
        }
        String buyTitle=book.getBookTitle();
        buyCountView.setText("购买：《"+buyTitle+"》");
        TextView textView=openVipTipsView;
        bindVipPriceView(getBook(),vipInfo,textView);

        int goldNum=bookGoldNum;
        if(goldNum==buyNum){
            buyPriceView.setVisibility(View.GONE);
            buyPriceUnitView.setVisibility(View.GONE);
        }else{
            // original price shown struck through
            buyPriceView.setVisibility(View.VISIBLE);
            buyPriceUnitView.setVisibility(View.VISIBLE);
            Paint tp = buyPriceView.getPaint();
            // OR-ing keeps the paint's other flags while adding the strike-through.
            tp.setFlags(tp.getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            buyPriceView.setText(""+goldNum);
        }
        buyPriceNewView.setText(String.format(Locale.getDefault(),"%d金币",buyNum));
        BuyView.setStyleText(isVip,buyPriceNewView,book);
        freeGoldNumView.setText(String.format(Locale.getDefault(),"余额：%d 金币 + %d 代金券",userAndroidGoldNum,couponNum));
        buyDialogView.setVisibility(View.VISIBLE);
        // Closes the batch dialog so the two dialogs are never open together.
        if(batchBuyLayout.getVisibility()==View.VISIBLE){
            hideBatchDialog();
        }
        // On the first show the panel is hidden until the posted runnable runs after layout, when
        // getHeight is valid. Only then do the slide-in animations start. If the panel measures 0,
        // it is measured again on the next show.
        if(contentHeight==0){
            // measure the content once it has been laid out
            buyDialogContentView.setVisibility(View.INVISIBLE);
            buyDialogContentView.post(new Runnable() {
                @Override
                public void run() {
                    buyDialogContentView.setVisibility(View.VISIBLE);
                    contentHeight= buyDialogContentView.getHeight();
                    checkSelfValid();
                }
            });
        }else{
            checkSelfValid();
        }
    }

    /**
     * Fades the overlay in and slides the content panel in over contentHeight.
     */
    private void checkSelfValid(){
        ViewAnimations.fadeIn(buyDialogView,null);
        ViewAnimations.slideInY(buyDialogContentView,contentHeight,null);
    }

    public final void hideBuyDialog(){
        // Animates only when the overlay is visible, so repeated calls do nothing. The overlay
        // itself becomes invisible when the slide-out ends.
        if(buyDialogView.getVisibility()==View.VISIBLE){
            ViewAnimations.fadeOut(buyDialogView,null);
            ViewAnimations.slideOutY(buyDialogContentView,contentHeight,dialogAnimatorListener);
        }
    }

    /**
     * Clamps the chapter index to the last chapter so the chapterItems.get below stays in range.
     */
    protected void startPurchase(Book book,ReadRecord readRecord){
        if(readRecord!=null && chapterItems!=null && chapterItems.size()>0) {
            if(readRecord.getChapterIndex()>= chapterItems.size()){
                readRecord.setChapterIndex(chapterItems.size()-1);
            }
        }
        setBuyType(BuyType.zenben_buy);
        applyBookSf(book);
        if(book.getBookType() == Book.BookType.ONLINE){
            UserInfo userInfo=AppPreferences.getUserInfo();
            int androidGoldNum=0;
            int couponNum=0;
            if(userInfo!=null){
                androidGoldNum=(int)userInfo.getAndroidGoldNum();
                couponNum=userInfo.getCoupon();
            }
            // The amount charged comes from R2aActivity.calcBookPayInfo, not from the buyNum shown
            // in the dialog.
            int buyNum=R2aActivity.calcBookPayInfo(book).getPayNum();
            if(androidGoldNum+couponNum<buyNum){
                // When the balance is short the online branch leaves the buy dialog open, while
                // the EPUB branch below also hides it.
                openRechargePanel(buyNum,3);
                if(batchBuyLayout.getVisibility()==View.VISIBLE){
                    hideBatchDialog();
                }
                updateBookBuyInfo(book);
                return;
            }
            // The chapter list is checked only after the balance check, so a short balance opens
            // recharge even with no chapters.
            if(chapterItems==null || chapterItems.size()==0){
                ToastUtil.show(this,"章节列表为空");
                return;
            }
            String startChapterId="";
            if(readRecord!=null){
                // Buying starts at the chapter of the read position. The clamp above and
                // getBuyModeName's lower bound keep the index inside chapterItems.
                startChapterId=chapterItems.get(readRecord.getChapterIndex()).getBook().getId();
            }else{
                startChapterId=chapterItems.get(0).getBook().getId();
            }
            if(StringUtil.isEmpty(startChapterId)){
                ToastUtil.show(this,"startChapterId is null");
                return;
            }
            // Network is checked last, after every local check has passed, and the dialog closes
            // only once the purchase is actually sent.
            if(!NetworkUtil.isAvailable(this)) {
                showNetWorkDialog("提示","网络已断开,请设置网络");
                return;
            }
            hideBuyDialog();
            buyChapterList(startChapterId,buyNum,1);
        }else if(book.getBookType() == Book.BookType.EPUB){
            UserInfo userInfo = AppPreferences.getUserInfo();
            int androidGoldNum=0, couponNum = 0;
            if(userInfo!=null){
                androidGoldNum=(int)userInfo.getAndroidGoldNum();
                couponNum=userInfo.getCoupon();
            }
            int buyNum = R2aActivity.calcBookPayInfo(book).getPayNum();
            if(androidGoldNum+couponNum<buyNum){
                openRechargePanel(buyNum,3);
                hideBuyDialog();
                if(batchBuyLayout.getVisibility()==View.VISIBLE){
                    hideBatchDialog();
                }
                updateBookBuyInfo(book);
                return;
            }
            if(!NetworkUtil.isAvailable(this)) {
                showNetWorkDialog("提示","网络已断开,请设置网络");
                return;
            }
            hideBuyDialog();
            // Buys the whole EPUB through updateModeView's BuyBookTask.
            updateModeView(buyNum);
        }
    }

    /**
     * Needs a current book. On success it saves a buy record and calls onChaptersSelected with a null
     * chapter list. A cancellation is silent, and a ParseException goes to showRechargeDialog with an
     * empty array.
     */
    protected void updateModeView(int buyNum){
        Book book = getBook();
        if (book == null) {
            ToastUtil.show(this, "book is null");
            return;
        }
        new BuyBookTask(this, book, buyNum) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                handleBuyResult((Boolean) o);
            }

            protected void handleBuyResult(Boolean r) throws Exception {
                if (!r) {
                    ToastUtil.show(getContext(), "购买失败");
                    return;
                }
                ToastUtil.show(getContext(), "购买成功");
                String userId = getUser().getUserID();
                BookDetailsActivity.saveBuyRecord(R2cActivity.this.getApplicationContext(), userId, getPrice(), getBook().getBookScore(), getBookId());
                R2cActivity.this.onChaptersSelected(getBook(),(List) null);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                if(e instanceof OperationCanceledException){
                    return;
                }
                if(e instanceof ParseException){
                    R2cActivity.this.showRechargeDialog(new String[0]);
                    return;
                }
                // Exceptions other than cancellation and parse errors get the task's default
                // handling.
                super.onException(e);
            }
        }.execute();
    }
}
