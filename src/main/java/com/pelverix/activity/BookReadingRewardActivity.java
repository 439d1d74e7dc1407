/*
 * Shows a reward panel for one book, reading its id, cover and name from the launching Intent. On
 * creation it loads ranking info through BookInfoTask2, fills the header with rank, coin total and
 * donor avatars, and fills the list with gift items. Tapping a gift calls giveReward, which checks
 * the network, a busy flag and the cached gold balance before sending GoldSyncTask; a short
 * balance opens the recharge panel instead. After a recharge event the user's gold is synced and
 * the last tapped gift is tried again. A successful reward reloads the ranking silently, so only
 * the header is rebound.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.NetworkUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.exception.ParseException;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiClient;

import app.stats.PurchaseRecord;
import app.stats.StatUploader;
import app.stats.TimedCode;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.adapter.BookReadingRewardAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.Tips;
import com.pelverix.model.CoinAward;
import com.pelverix.model.UserInfo;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.GoldSyncTask;
import com.pelverix.task.BookInfoTask2;
import com.pelverix.task.SyncUserGoldTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import ads.RewardRankInfo;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class BookReadingRewardActivity extends R2aActivity implements View.OnClickListener {

  @InjectView(R.id.act_br_reward_root_view)
  View rootView;

  @InjectView(R.id.header_br_reward_bk_root_layout)
  View bookRootLayout;

  /**
   * Last gift the user tapped, kept so executeEvent can retry the same gift after a recharge;
   * nothing in this class clears it, so each later recharge event retries it again.
   */
  private CoinAward selectedGift; // 选中的礼物

  @InjectView(R.id.act_br_reward_list)
  FamiliarRecyclerView rewardList;

  @InjectView(R.id.header_br_reward_ranking_tv)
  private TextView rankingTv;

  @InjectView(R.id.header_br_reward_total_tv)
  private TextView totalCoinTv;

  @InjectView(R.id.header_br_reward_total_user_tv)
  private TextView totalUserTv;

  @InjectView(R.id.header_br_reward_icon_layout)
  RelativeLayout iconLayout;

  @InjectView(R.id.header_br_reward_book_cover)
  ImageView bookCoverView;

  @InjectView(R.id.header_reward_without_data)
  TextView emptyView3;

  @InjectView(R.id.header_reward_has_data)
  LinearLayout hasDataLayout;

  private BookReadingRewardAdapter rewardAdapter;

  private String bookId;

  private String bookName;

  /**
   * True from GoldSyncTask's onPreExecute until its onFinally; giveReward returns early while it
   * is set, so repeated taps send no second request.
   */
  private boolean rewardInProgress;

  /**
   * Clears the dimmed backgrounds set in onCreate before the exit slide transition given to
   * overridePendingTransition runs.
   */
  @Override
  public void finish() {
    super.finish();
    rootView.setBackgroundColor(getResources().getColor(R.color.transparent));
    bookRootLayout.setBackgroundColor(getResources().getColor(R.color.transparent));
    overridePendingTransition(R.anim.slide_bottom_to_top_enter_reward, R.anim.slide_bottom_to_top_exit_reward);
  }

  /**
   * signleBuyIncludeView is a parent-class field; the null check covers the case where it was
   * never set.
   */
  @Override
  protected void onRechargeDataReady() {
    if (signleBuyIncludeView != null) {
      signleBuyIncludeView.setVisibility(View.GONE);
    }
  }

  /**
   * Packs the extras that onCreate and checkSelfValid read back; "from_sf" is added only when a
   * Book is passed and is not read here.
   */
  public static Intent newIntent(Context context, String bookId, String bookCover, String bookName, Book book) {
    Intent intent = new Intent(context, BookReadingRewardActivity.class);
    intent.putExtra("bookId", bookId);
    intent.putExtra("bookCover", bookCover);
    intent.putExtra("bookName", bookName);
    if (book != null) {
      intent.putExtra("from_sf", book.getFromSource());
    }
    return intent;
  }

  @Override
  protected int getContentView() {
    return R.layout.act_br_reward_layout;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Sets the child layout height through the parent to 401 dp converted to pixels, plus 1.
    setChildLayoutHeight(DensityUtil.dip2px(this, 401) + 1);
    rootView.setOnClickListener(this);
    hasDataLayout.setOnClickListener(this);
    bookId = getIntent().getStringExtra("bookId");
    bookName = getIntent().getStringExtra("bookName");
    rewardAdapter = new BookReadingRewardAdapter(this);
    rewardList.setAdapter(rewardAdapter);

    // Only loads the cover image and does not depend on the ranking request that follows.
    checkSelfValid();

    // silent is false, so this first load shows the progress dialog and also fills the gift list;
    // later reloads pass true.
    loadRanking(bookId, false);

    rewardList.setOnItemClickListener(new FamiliarRecyclerView.OnItemClickListener() {
      @Override
      public void onItemClick(FamiliarRecyclerView view, View itemView, int position) {

        // Rows whose data is not a CoinAward are ignored. selectedGift is stored before
        // giveReward, so a short balance that leads to a recharge can be retried with the same
        // gift.
        AdapterItem<Object> item = rewardAdapter.getItem(position);
        if (item.getData() instanceof CoinAward) {
          CoinAward coinAward = (CoinAward) item.getData();
          selectedGift=coinAward;
          int coinNum = coinAward.getCoinNum();
          giveReward(coinNum, coinAward.getId(), coinAward.getName());
          DroidUtil.reportEventWithKeyValue("Reward_Gift_Click", coinAward.getName());
        }
      }
    });

    // After 500 ms both views switch to the trans_black_50 colour and fade in over 300 ms.
    rootView.postDelayed(new Runnable() {
      @Override
      public void run() {
        rootView.setBackgroundColor(getResources().getColor(R.color.trans_black_50));
        bookRootLayout.setBackgroundColor(getResources().getColor(R.color.trans_black_50));
        ObjectAnimator objectAnimator1 = ObjectAnimator.ofFloat(rootView, "alpha", 0f, 1f);
        objectAnimator1.setDuration(300);
        objectAnimator1.start();
        ObjectAnimator objectAnimator2 = ObjectAnimator.ofFloat(bookRootLayout, "alpha", 0f, 1f);
        objectAnimator2.setDuration(300);
        objectAnimator2.start();
      }
    }, 500);
    setDisableSwipe();
  }

  /**
   * Checks run in this order: network (shows a dialog), busy flag, then cached balance. Example:
   * balance 50 and price 100 gives 50 < 100, so the recharge panel opens with the price and 4 and
   * no request is sent. Otherwise GoldSyncTask sends bookId and giftId; price serves only the
   * balance check and the recharge fallback.
   */
  private void giveReward(final int price, final String giftId, final String giftName) {
    if (!NetworkUtil.isAvailable(this)) {
      showNetWorkDialog("提示", "网络已断开,请设置网络");
      return;
    }
    if (rewardInProgress) {
      return;
    }
    if (getActivity2() < price) {// 余额不足

      openRechargePanel(price, 4);
      updateRewardInfo(bookName, price, giftName);

      return;
    }
    new GoldSyncTask(this, bookId, giftId) {
      @Override
      protected void onPreExecute() throws Exception {
        super.onPreExecute();
        BookReadingRewardActivity.this.showProgressDialog("请稍后...");
        rewardInProgress = true;
      }

      // The result is cast to Boolean and handed to onResult, which calls super.onSuccess first; a
      // null result counts as failure and shows the toast.
      @Override
      protected void onSuccess(Object t) throws Exception {
        onResult((Boolean) t);
      }

      protected void onResult(Boolean success) throws Exception {
        super.onSuccess(success);
        if (success != null && success) {
          onError2(giftName);
        } else {
          ToastUtil.show(getContext(), "网络异常,请金主稍后再试!");
        }
      }

      // A ParseException is handled like a short balance, by opening the recharge panel for the
      // same price; other exceptions go only to super.onException.
      @Override
      protected void onException(Exception e) throws RuntimeException {
        super.onException(e);
        if (e instanceof ParseException) {
          openRechargePanel(price, 4);
          updateRewardInfo(bookName, price, giftName);
        }
      }

      // Clears the busy flag set in onPreExecute, so the next tap is accepted.
      @Override
      protected void onFinally() throws RuntimeException {
        super.onFinally();
        BookReadingRewardActivity.this.closeProgressDialog();
        rewardInProgress = false;
      }
    }.execute();
  }

  /**
   * Reads the gold balance from the cached UserInfo, cast to int; with no user it returns 0, so
   * any positive price leads to the recharge panel.
   */
  private int getActivity2() {
    UserInfo userInfo = AppPreferences.getUserInfo();
    return userInfo != null ? (int) userInfo.getAndroidGoldNum() : 0;
  }

  /**
   * Called after a successful reward: shows a tip naming the gift, reports the event and reloads
   * the ranking silently so the header totals update without adding the gifts again.
   */
  private void onError2(String giftName) {
    Tips tips = Tips.makeTips(this, 3000);
    tips.show("成功打赏一个" + giftName);
    DroidUtil.reportEventWithKeyValue("Reward_Gift_Done", giftName);
    loadRanking(bookId, true);
  }

  /**
   * Tapping the dimmed root closes the panel, and tapping the donor header opens the record list;
   * super.onClick runs afterwards for every view, including after finish.
   */
  @Override
  public void onClick(View v) {

    if (v == rootView) {
      finish();
    } else if (v == hasDataLayout) {
      startActivity(BookReadingRewardRecordActivity.newIntent(this, bookId));
      DroidUtil.reportEventByName("Reward_Head_Click");
    }

    super.onClick(v);
  }

  /**
   * Only SettingService.WHAT_RECHARGE events are handled here; the work is posted to the UI thread
   * in a UITask that carries the event.
   */
  @Override
  public void executeEvent(AppEvent event) {
    super.executeEvent(event);
    if (event.getWhat() == SettingService.WHAT_RECHARGE) {

      postRunOnUi(new UITask(this, event) {
        @SuppressWarnings("unchecked")
        @Override
        public void run() {

          // When the event extra has "_gold_", a PurchaseRecord built from bookId and the current
          // TimedCode gets gold and money parsed from strings and is submitted. A missing
          // "_money_" or a bad number throws, and it is caught and printed so the gold sync below
          // still runs.
          try {
            AppEvent event = (AppEvent) getData();
            Map<Object, Object> extra = null;
            if (event != null) {
              extra = (Map) event.getExtra();
              if (extra != null && extra.containsKey("_gold_")) {
                TimedCode timedCode = BookReadingRewardActivity.this.getPageFromUrl();
                if (timedCode != null) {
                  PurchaseRecord purchaseRecord = PurchaseRecord.createByRecharge3(bookId, timedCode.getCode(), timedCode.getMap());
                  purchaseRecord.setGold(Integer.parseInt((String) extra.get("_gold_")));
                  purchaseRecord.setMoney(Float.parseFloat((String) extra.get("_money_")));
                  StatUploader.submit(purchaseRecord);
                }
              }
            }
          } catch (Exception e) {
            e.printStackTrace();
          }
          // Syncs the user's gold; when the task finishes it calls giveReward again with the saved
          // gift, which goes through all of giveReward's checks once more.
          UserInfo userInfo = AppPreferences.getUserInfo();
          if (userInfo != null) {
            new SyncUserGoldTask(BookReadingRewardActivity.this, userInfo.getUserID(), BookReadingRewardActivity.this.tag) {
              @Override
              protected void onPreExecute() throws Exception {
                super.onPreExecute();
                BookReadingRewardActivity.this.showProgressDialog("");
              }

              @Override
              protected void onFinally() throws RuntimeException {
                super.onFinally();
                BookReadingRewardActivity.this.closeProgressDialog();
                if(selectedGift!=null){
                  giveReward(selectedGift.getCoinNum(),selectedGift.getId(),selectedGift.getName());
                }
              }
            }.execute();
          }
        }
      });
    }
  }

  /**
   * An empty or missing "bookCover" extra returns without loading any image; otherwise ApiClient
   * turns it into a full URL, shown with ic_book_default as the placeholder.
   */
  private void checkSelfValid() {
    String bookCover = getIntent().getStringExtra("bookCover");

    if (StringUtil.isEmpty(bookCover)) {
      return;
    }

    String thumbUrl = ApiClient.toGoodBooksUrl(bookCover);
    ImageLoaderUtil.displayPubImageRes(thumbUrl, bookCoverView, R.drawable.ic_book_default);
  }

  /**
   * silent decides whether the progress dialog opens and whether the gifts are added to the list;
   * onFinally closes the dialog either way.
   */
  private void loadRanking(String bookId, final boolean silent) {
    new BookInfoTask2(this, bookId) {
      @Override
      protected void onPreExecute() throws Exception {
        super.onPreExecute();
        if (!silent) {
          BookReadingRewardActivity.this.showProgressDialog("请稍后...");
        }
      }

      @Override
      protected void onSuccess(Object t) throws Exception {
        onRankLoaded((RewardRankInfo) t);
      }

      protected void onRankLoaded(RewardRankInfo t) throws Exception {
        super.onSuccess(t);
        bindRanking(t);
        if (!silent) {
          loadGifts(t);
        }
      }

      @Override
      protected void onFinally() throws RuntimeException {
        super.onFinally();
        BookReadingRewardActivity.this.closeProgressDialog();
      }

    }.execute();
  }

  /**
   * A null result shows the empty view. A rank of 0 or above 1000 shows "未上榜", and 37 shows "37".
   * Totals under 10000 print plainly; others are shown in 万 with one decimal: 123456 / 10000 * 10
   * = 123.456, which rounds to 123, then / 10 gives "12.3万".
   */
  private void bindRanking(RewardRankInfo rankInfo) {
    if (rankInfo == null) {
      emptyView3.setVisibility(View.VISIBLE);
      hasDataLayout.setVisibility(View.GONE);
      return;
    }
    String ranking = rankInfo.getRanking() == 0 || rankInfo.getRanking() > 1000 ? "未上榜" : String.format("%d", rankInfo.getRanking());
    rankingTv.setText(ranking);

    String coinTotal = rankInfo.getAwardCoinTotal() < 10000 ? String.format("%d", rankInfo.getAwardCoinTotal()) : String.format("%.1f万",
        Math.round(((float) rankInfo.getAwardCoinTotal()) / 10000f * 10f) / 10f);

    totalCoinTv.setText(coinTotal);

    // No donors shows the empty view. Avatars are rebuilt only when the icon list is non-empty;
    // with an empty list the old avatars stay.
    if (rankInfo.getAwardUserTotal() == 0) {
      emptyView3.setVisibility(View.VISIBLE);
      hasDataLayout.setVisibility(View.GONE);
    } else {
      emptyView3.setVisibility(View.GONE);
      hasDataLayout.setVisibility(View.VISIBLE);
      this.totalUserTv.setText(String.format("等%d人打赏", rankInfo.getAwardUserTotal()));

      List<String> awardUserIcons = rankInfo.getAwardUserIcons();
      if (awardUserIcons == null || awardUserIcons.size() == 0) {
        return;
      }

      iconLayout.removeAllViews();

      // Avatars overlap: each 35 dp icon has a left margin of i × (35 − 10) dp in pixels, so i = 2
      // sits at 50 dp. Later icons are added on top of earlier ones.
      int width = DensityUtil.dip2px(this, 35);
      int decWidth = DensityUtil.dip2px(this, 10);

      for (int i = 0; i < awardUserIcons.size(); i++) {
        String url = awardUserIcons.get(i);
        CircleImageView imageView = new CircleImageView(this);

        imageView.setBorderWidth(DensityUtil.dip2px(this, 1));
        imageView.setBorderColor(Color.WHITE);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
        layoutParams.leftMargin = i * width - i * decWidth;
        imageView.setLayoutParams(layoutParams);
        iconLayout.addView(imageView);

        ImageLoaderUtil.displayImageWithDefault(url, imageView);
      }
    }
  }

  /**
   * Appends one AdapterItem per gift, with null as the second argument, and notifies the adapter
   * once at the end; a null info or gift list adds nothing.
   */
  @SuppressWarnings("unchecked")
  private void loadGifts(RewardRankInfo rankInfo) {
    if (rankInfo != null && rankInfo.getGifts() != null) {
      for (int i = 0; i < rankInfo.getGifts().size(); i++) {
        CoinAward coinAward = rankInfo.getGifts().get(i);
        rewardAdapter.addItem(new AdapterItem<Object>(coinAward, null));
      }
      rewardAdapter.notifyDataSetChanged();
    }
  }

  /**
   * The adapter's own destroy runs only if onCreate got far enough to create it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (rewardAdapter != null) {
      rewardAdapter.destroy();
    }
  }

}
