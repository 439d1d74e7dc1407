/*
 * Shows the reward records for one book. onCreate adds a header, then loadFirstPage fetches gift
 * records with PagedBookTask into the header's gift list; its onFinally starts loadPage, which
 * uses BookDetailLoadTask for the paged donor list and the totals. Pulling down reloads page 1 and
 * pulling up asks for the next page. The loading flag, isEnd and currentPage keep one page request
 * running at a time and stop paging once a result reports the end. The "more" link opens
 * BookReadingRewardRecordChildActivity.
 */
package com.pelverix.activity;

import commonutil.DateUtil2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.imageview.CircleImageView;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.BookReadingRewardRecordAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.RewardList;
import com.pelverix.model.BookReward;
import com.pelverix.model.AwardGift;
import com.pelverix.model.BookResult;
import com.pelverix.task.PagedBookTask;
import com.pelverix.task.specialbook.BookDetailLoadTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TimeUtil;
import com.pelverix.util.DroidUtil;

import java.util.List;

import roboguice.inject.InjectView;

public class BookReadingRewardRecordActivity extends SupperActivity implements View.OnClickListener,
    PullToRefreshListView.RefreshListener {

  @InjectView(R.id.act_br_reward_record_list)
  PullToRefreshListView listView;

  private LayoutInflater inflater2;

  private TextView userTotalTv;
  private TextView coinTotalTv;
  private LinearLayout giftLayout;
  private View dividerView;
  private TextView giftMoreView;

  /**
   * The totals last written to the header; the text is rewritten only when either changes. Both
   * start at 0, so a first result of 0 users and 0 coins leaves the header text unset.
   */
  private int totalUsers;
  private int totalCoins;

  private BookReadingRewardRecordAdapter rewardRecordAdapter;

  /**
   * isEnd comes from the latest page result. currentPage is the last page that returned rows; it
   * starts at 1, so the first loadPage(currentPage) loads page 1.
   */
  private boolean isEnd = false;
  private int currentPage = 1;

  /**
   * Set in onPreExecute and cleared in onFinally; while it is set, loadPage and onBottomRefresh
   * return without starting a request.
   */
  private boolean loading=false;

  private String bookId;

  public static Intent newIntent(Context context, String bookId) {
    Intent intent = new Intent(context, BookReadingRewardRecordActivity.class);
    intent.putExtra("bookId", bookId);
    return intent;
  }

  @Override
  protected int getContentView() {
    return R.layout.act_br_reward_record_layout;
  }

  @Override
  protected ActionBarConfig onActionBarCreate() {
    return new ActionBarConfig("打赏记录");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    inflater2 = LayoutInflater.from(this);
    bookId = getIntent().getStringExtra("bookId");
    addRecordHeader();
    rewardRecordAdapter = new BookReadingRewardRecordAdapter(this);
    listView.setAdapter(rewardRecordAdapter);
    listView.setOnRefreshListener(this);
    loadFirstPage();
    DroidUtil.reportEventByName("Reward_Record_PV");
  }

  /**
   * Keeps references to the header views that loadFirstPage and loadPage fill in later; the gift
   * section and divider are made visible only when gift records exist.
   */
  private void addRecordHeader() {
    View view = inflater2.inflate(R.layout.header_br_award_record_layout, null);
    dividerView = view.findViewById(R.id.header_br_award_divider_view);
    giftLayout = (LinearLayout) view.findViewById(R.id.header_br_award_gift_layout);
    giftMoreView = (TextView) view.findViewById(R.id.header_br_award_gift_more_view);
    giftMoreView.setOnClickListener(this);
    userTotalTv = (TextView) view.findViewById(R.id.header_br_award_user_total_tv);
    coinTotalTv = (TextView) view.findViewById(R.id.header_br_award_coin_total_tv);
    listView.addHeaderView(view);
  }

  @Override
  public void onClick(View v) {

    if (v == giftMoreView) {
      startActivity(BookReadingRewardRecordChildActivity.createIntent(this, bookId));
      DroidUtil.reportEventByName("Reward_Record_More");
    }

  }

  /**
   * Reloads page 1; that page clears the adapter only if it returns rows.
   */
  @Override
  public void onTopRefresh() {
    loadPage(1);
  }

  /**
   * Returns false at the end of the list or while a load runs, meaning no request was started;
   * otherwise asks for the page after currentPage.
   */
  @Override
  public boolean onBottomRefresh() {
    if (isEnd||loading) {
      return false;
    }
    loadPage(currentPage + 1);
    return true;

  }

  private void loadFirstPage() {
    new PagedBookTask(this, bookId, true, 1, 20) {
      @Override
      protected void onSuccess(Object t) throws Exception {
        onPageLoaded((BookResult) t);
      }

      @Override
      protected void onPreExecute() throws Exception {
        super.onPreExecute();
        BookReadingRewardRecordActivity.this.showProgressDialog("加载中...");
      }

      // A null page or an empty record list leaves the gift section as it is. The "more" link
      // appears only when the page is not the end. Each award time is parsed with the pattern
      // "yyyy-MM-dd HH:mm:ss" and shown as relative time.
      protected void onPageLoaded(BookResult page) throws Exception {
        super.onSuccess(page);
        if (page == null) {
          return;
        }
        List<AwardGift> awardRecords = page.getAwardRecords();
        if (awardRecords == null || awardRecords.size() == 0) {
          return;
        }
        giftLayout.setVisibility(View.VISIBLE);
        dividerView.setVisibility(View.VISIBLE);
        if (!page.isEnd()) {
          giftMoreView.setVisibility(View.VISIBLE);
        }
        for (AwardGift record : awardRecords) {
          View view = inflater2.inflate(R.layout.item_award_record_layout, null);
          CircleImageView awardIconImageView = (CircleImageView) view.findViewById(R.id.item_award_gift_icon);
          TextView awardNameView = (TextView) view.findViewById(R.id.item_award_gift_name);
          TextView awardDescView = (TextView) view.findViewById(R.id.item_award_gift_desc);
          TextView awardTimeView = (TextView) view.findViewById(R.id.item_award_gift_time);
          awardNameView.setText(record.getGiftName());
          awardDescView.setText(record.getNickName() + " 打赏");
          awardTimeView.setText(TimeUtil.formatRelativeTime(DateUtil2.getMillonsByDateStr(record.getAwardTime(), "yyyy-MM-dd HH:mm:ss")));
          ImageLoaderUtil.displayImageWithDefault(record.getGiftIcon(), awardIconImageView);
          giftLayout.addView(view);
        }
      }

      // Starts the donor list load whatever the gift result was; currentPage is still 1 at this
      // point.
      @Override
      protected void onFinally() throws RuntimeException {
        super.onFinally();
        loadPage(currentPage);
      }

    }.execute();
  }

  private void loadPage(int page) {
    if(loading){
      return;
    }
    new BookDetailLoadTask(this, bookId, page) {
      @Override
      protected void onSuccess(Object t) throws Exception {
        onRecordLoaded((RewardList) t);
      }

      @Override
      protected void onPreExecute() throws Exception {
        super.onPreExecute();
        loading=true;
      }

      protected void onRecordLoaded(RewardList t) throws Exception {
        super.onSuccess(t);
        if (t == null) {
          return;
        }
        // isEnd is updated even when the page holds no rows.
        isEnd = t.isEnd();

        if (t.getCount() != totalUsers || t.getNum() != totalCoins) {
          totalUsers = t.getCount();
          totalCoins = t.getNum();
          String userTotal = "共" + totalUsers + "人打赏";
          String coinTotal = "获得 " + totalCoins + "金币";
          userTotalTv.setText(userTotal);
          coinTotalTv.setText(coinTotal);
        }

        List<BookReward> list = t.getRewards();
        if (list == null || list.size() == 0) {
          return;
        }

        // getIndex is the page the task was built with. Page 1 clears the adapter first, so a
        // refresh replaces the rows, and other pages append. currentPage moves only when rows
        // arrive: with currentPage 2, a pull-up loads 3, and only if 3 returns rows does
        // currentPage become 3.
        if (getIndex() == 1) {
          rewardRecordAdapter.clear();
        }
        currentPage = getIndex();
        for (BookReward item : list) {
          rewardRecordAdapter.add(item, null);
        }
      }

      // Closes the dialog opened by loadFirstPage, ends both refresh indicators and notifies the
      // adapter once per request.
      @Override
      protected void onFinally() throws RuntimeException {
        super.onFinally();
        BookReadingRewardRecordActivity.this.closeProgressDialog();
        loading=false;
        listView.setTopRefreshComplete();
        listView.setBottomRefreshComplete();
        rewardRecordAdapter.notifyDataSetChanged();
      }
    }.execute();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (rewardRecordAdapter != null) {
      rewardRecordAdapter.destroy();
    }
  }

}
