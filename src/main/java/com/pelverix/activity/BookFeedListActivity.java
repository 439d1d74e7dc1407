/*
 * Shows the books parked in the feed pool, lets the user select some and move them back to the
 * shelf, and lets each book's feed chapter count be changed. On a first start a screen-sized guide
 * popup is shown, and the pool loads only once it is dismissed; later starts load at once.
 * Selection lives in each adapter item's BookListState expanded flag, while selectedCount and
 * editMode are activity fields kept in step with it by updateSelectedCount and updateEditModeUi.
 * Loading, saving and updating run as tasks whose onSuccess callbacks update the list, the empty
 * view and the statistics records.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.BookListHolder5;
import app.ui.holder.BookListState;
import app.ui.holder.ToggleFlag;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.Logger;
import com.core.sdk.ui.adapter.AdapterItem;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.FeedChapterSettingAdapter;
import com.pelverix.adapter.BookFeedListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.item.PairItem;
import com.pelverix.model.BookFeed;
import com.pelverix.service.SettingService;
import com.pelverix.task.BookFeedPoolInListTask;
import com.pelverix.task.LoadBookTask2;
import com.pelverix.task.SaveBookListTask;
import com.pelverix.task.UpdateFeedChaptersTask;
import com.pelverix.util.AppPreferences;
import com.pelverix.util.DroidUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Acts as the listener for its own buttons, for the adapter's item callbacks (selection changes
 * and chapter clicks) and for clicks in the chapter popup's list.
 */
public class BookFeedListActivity extends SupperActivity implements BookListHolder5.ItemActionListener, View.OnClickListener, FamiliarRecyclerView.OnItemClickListener {

    /**
     * Builds a plain launch intent that carries no extras.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, BookFeedListActivity.class);
        return intent;
    }

    @InjectView(R.id.bf_left_text_tv)
    TextView leftTextView;

    @InjectView(R.id.bf_right_text_tv)
    TextView rightTextView;

    @InjectView(R.id.tv_put_back_bookshelf)
    TextView putBackBookshelfView;

    @InjectView(R.id.fg_book_list_all_base_lv)
    PullToRefreshListView bookListView;

    @InjectView(R.id.layout_feed_empty_view)
    View emptyView2;

    /**
     * Views of the chapter popup; they are looked up once, when the popup is first built, and
     * reused on later shows.
     */
    TextView popLeftTextView;
    TextView popRightTextView;
    FamiliarRecyclerView popChaptersRecyclerView;
    FeedChapterSettingAdapter chapterSettingAdapter;
    private PopupWindow chapterPopupWindow;
    private PopupWindow guidePopupWindow;

    BookFeedListAdapter feedPoolAdapter = null;
    /**
     * Cached selection count. It is recomputed from the adapter's getSelectedCount, except after a
     * save, where it is reduced by the number of removed rows.
     */
    int selectedCount = 0;
    /**
     * True while every item's checked flag is set and the put-back button is visible; the right
     * button toggles it and the back key leaves it.
     */
    boolean editMode = false;
    int feedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        feedPoolAdapter = new BookFeedListAdapter(this, this);
        if (DroidUtil.isAtLeastLollipop()) {
            setBackClickRipple(leftTextView);
            setBackClickRipple(rightTextView);
        }
        leftTextView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        putBackBookshelfView.setOnClickListener(this);
        // Deferred to the UI thread's queue so it runs after onCreate returns and the views are
        // attached, since the guide popup needs an attached anchor view to be shown.
        leftTextView.post(new Runnable() {
            @Override
            public void run() {
                showGuideThenLoad();
            }
        });
        bookListView.setAdapter(feedPoolAdapter);
        // Logs the page view with the parent page taken from the launching intent instead of this
        // page's own key.
        StatUploader.addToDB(buildStatEvent(ActionType.view, PageName.page_self.name(), null, true).addPageHistoryMap(buildBehaviorPath(getIntent())));
    }

    @Override
    protected int getContentView() {
        return R.layout.activity_book_feed_list;
    }

    private StatRecord createStatEvent(ActionType action_type, String target, Object params) {
        return buildStatEvent(action_type, target, params, false);
    }

    /**
     * The parent page defaults to getPageKey() and is replaced by the intent's page key when
     * parentPageFromIntent is set. Non-null params are serialized to JSON with Gson, so a
     * one-entry map becomes a one-field JSON object. The page is always book_feed_pool.
     */
    private StatRecord buildStatEvent(ActionType action_type, String target, Object params, boolean parentPageFromIntent) {
        StatRecord record = StatRecord.getNewInstance();
        record.setAction(action_type.name());
        record.setTarget(target);
        record.setParentPage(getPageKey());

        if(parentPageFromIntent){
            record.setParentPage(getPageKeyOf(getIntent()));
        }
        if (params != null) {
            String paramStr = JsonUtil.getGson().toJson(params);
            record.setActionParams(paramStr);
        }
        record.setPage(PageName.book_feed_pool.name());
        return record;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view == this.leftTextView) {
            // In edit mode the left button acts as select-all, and the count shown is the one
            // setAllSelected has just recomputed.
            if (editMode) {
                setAllSelected(true);
                updateSelectedCount(selectedCount);
            } else {
                finish();
            }
        }
        if (view == this.rightTextView) {
            // Entering edit mode starts from an empty selection; leaving it keeps the item states
            // as they are.
            if (editMode) {
                editMode = false;
            } else {
                editMode = true;
                clearSelection();
            }
            updateEditModeUi(editMode);
        }
        if (view == this.putBackBookshelfView) {
            moveSelectedToShelf();
        }
    }

    /**
     * Collects every item whose state is expanded, which marks it as selected, clears its
     * feed-pool flag and saves the list. Rows are removed from the adapter only after the save
     * succeeds.
     */
    private void moveSelectedToShelf() {
        if (feedPoolAdapter == null || feedPoolAdapter.getItems() == null) {
            return;
        }
        // With nothing selected the button does nothing, so no empty save task is started.
        if (feedPoolAdapter.getSelectedCount() == 0) {
            return;
        }
        List<BookFeed> feedList = new ArrayList<>();
        List<Integer> removeList = new ArrayList<>();
        for (int i = 0; i < feedPoolAdapter.getItems().size(); i++) {
            AdapterItem<BookFeed, BookListState> item = feedPoolAdapter.getItems().get(i);
            if (!item.getState().isExpanded()) {
                continue;
            }
            BookFeed feed = item.getData();
            feed.setFeedPool(0);
            feedList.add(feed);
            // Indices are recorded in ascending order, e.g. [1, 3] for the second and fourth rows,
            // and are reused in the success callback.
            removeList.add(i);
        }
        SaveBookListTask task = new SaveBookListTask(this, feedList) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onSaveSuccess((Integer) o);
            }

            protected void onSaveSuccess(Integer number) throws Exception {
                super.onSuccess(number);
                // Sends an event scoped to BookShelfFragment's class name with
                // SettingService.WHAT_AT once the books are saved.
                BookFeedListActivity.this.sendEvent(new AppEvent(new EventScope(BookShelfFragment.class.getName()), SettingService.WHAT_AT));
                ToastUtil.show(getContext(), "已成功将" + number + "本书籍放回书架");
                // Delete from the end so earlier removals don't shift the remaining indices
                for (int i = removeList.size() - 1; i >= 0; i--) {
                    feedPoolAdapter.delItem(removeList.get(i).intValue());
                }
                // Every selected row was removed, so with 3 selected and 3 removed the count drops
                // to 0.
                selectedCount = selectedCount - removeList.size();
                updateSelectedCount(selectedCount);
                feedPoolAdapter.notifyDataSetChanged();
                // When the last row is gone, the screen leaves edit mode, hides the edit button
                // and shows the empty view.
                if (feedPoolAdapter.getItems().size() == 0) {
                    editMode = false;
                    rightTextView.setVisibility(View.GONE);
                    updateEditModeUi(editMode);
                    emptyView2.setVisibility(View.VISIBLE);
                }
                StatUploader.addToDB(createStatEvent(ActionType.click,"放回书架_item",null));
            }
        };
        task.execute();
    }

    /**
     * Switches the labels between select-all/done and back/edit, shows the put-back button only in
     * edit mode, refreshes its count and sets every item's checked flag to the mode.
     */
    public void updateEditModeUi(boolean editMode) {
        this.leftTextView.setText(editMode ? "全选" : "返回");
        this.rightTextView.setText(editMode ? "完成" : "编辑");
        this.putBackBookshelfView.setVisibility(editMode ? View.VISIBLE : View.GONE);
        updateSelectedCount(selectedCount);
        setItemsCheckedState(editMode);
    }

    public void clearSelection() {
        setAllSelected(false);
    }

    /**
     * Sets the expanded flag on every item, then reads the count back from the adapter rather than
     * from the list size.
     */
    public void setAllSelected(boolean selected) {
        if (feedPoolAdapter != null && feedPoolAdapter.getItems() != null) {
            for (AdapterItem<BookFeed, BookListState> item : feedPoolAdapter.getItems()) {
                item.getState().setExpanded(selected);
            }
            selectedCount = feedPoolAdapter.getSelectedCount();
            feedPoolAdapter.notifyDataSetChanged();
        }
    }

    /**
     * 刷新放回书架数量
     *
     * @param count
     */
    public void updateSelectedCount(int count) {
        // A count of zero uses the col_919191 background and any other count col_ff9862; the label
        // shows the number, e.g. 放回书架 (2).
        if (count == 0) {
            this.putBackBookshelfView.setBackgroundColor(getResources().getColor(R.color.col_919191));
        } else {
            this.putBackBookshelfView.setBackgroundColor(getResources().getColor(R.color.col_ff9862));
        }
        String str = "放回书架 (" + count + ")";
        this.putBackBookshelfView.setText(str);
    }

    /**
     * The checked flag mirrors edit mode for every item and is separate from the expanded flag
     * that marks selection.
     */
    private void setItemsCheckedState(boolean isEditMode) {
        if (this.feedPoolAdapter != null && this.feedPoolAdapter.getItems() != null) {
            for (AdapterItem<BookFeed, BookListState> item : this.feedPoolAdapter.getItems()) {
                item.getState().setChecked(isEditMode);
            }
        }
    }

    /**
     * This handles only the back key. An open chapter popup is dismissed first, then the
     * guide popup, then edit mode is left. Each of these consumes the key; otherwise the key falls
     * through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        if (chapterPopupWindow != null && chapterPopupWindow.isShowing()) {
            chapterPopupWindow.dismiss();
            return true;
        }
        if (guidePopupWindow != null && guidePopupWindow.isShowing()) {
            guidePopupWindow.dismiss();
            return true;
        }
        if (editMode) {
            editMode = !editMode;
            updateEditModeUi(editMode);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onExpandChanged() {
        // Recomputed from the adapter on each callback instead of being adjusted by one.
        selectedCount = feedPoolAdapter.getSelectedCount();
        updateSelectedCount(selectedCount);
    }

    /**
     * Reloads the book by id and opens the chapter popup with the feed the task returns, not with
     * the clicked instance.
     */
    @Override
    public void onChapterClick(BookFeed feed) {
        new LoadBookTask2(this, feed.getBookId()) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBookLoaded((BookFeed) o);
            }

            protected void onBookLoaded(BookFeed feed) throws Exception {
                super.onSuccess(feed);
                StatUploader.addToDB(createStatEvent(ActionType.click,"修改_button",null));
                showChapterSettingPopup(feed);
            }
        }.execute();
    }

    /**
     * The popup, its views and its adapter are built only on the first call and then reused. The
     * confirm listener and the option list are rebuilt on every call because they depend on the
     * feed passed in.
     */
    private void showChapterSettingPopup(final BookFeed feed) {
        int chaptersMm = feed.getFeedChapters();
        if (this.chapterPopupWindow == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View popupView = layoutInflater.inflate(R.layout.pop_book_feed_chapter_setting, null, false);
            RelativeLayout mTopRlRelativeLayout = (RelativeLayout) popupView.findViewById(R.id.pop_book_feed_top_rl);
            popLeftTextView = (TextView) popupView.findViewById(R.id.pop_left_text_tv);
            popRightTextView = (TextView) popupView.findViewById(R.id.pop_right_text_tv);
            popChaptersRecyclerView = (FamiliarRecyclerView) popupView.findViewById(R.id.pop_bf_chapters_st_rv);

            this.chapterPopupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            this.chapterPopupWindow.setBackgroundDrawable(new BitmapDrawable(getResources(), (Bitmap) null));
            this.chapterPopupWindow.setOutsideTouchable(true);
            popChaptersRecyclerView.setOnItemClickListener(BookFeedListActivity.this);
            mTopRlRelativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chapterPopupWindow.dismiss();
                }
            });

            popLeftTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    chapterPopupWindow.dismiss();
                }
            });


            chapterSettingAdapter = new FeedChapterSettingAdapter(getBaseContext());
            LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            popChaptersRecyclerView.setLayoutManager(layoutManager);
        }

        popRightTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The option whose flag is enabled supplies the chosen chapter count as its pair's
                // first value.
                final int selectedValue = (Integer) chapterSettingAdapter.getSelectedItem().getFirst();
                if (selectedValue != feed.getFeedChapters()) {
                    // The feed is changed in memory before the task is created, so it already
                    // holds the new count when it is handed over.
                    feed.setFeedChapters(selectedValue);
                    UpdateFeedChaptersTask task = new UpdateFeedChaptersTask(getBaseContext(), feed){
                        @Override
                        protected void onSuccess(Object o) throws Exception {
                            onFeedChaptersUpdated((Boolean) o);
                        }

                        protected void onFeedChaptersUpdated(Boolean isOk) throws Exception {
                            super.onSuccess(isOk);
                            chapterPopupWindow.dismiss();
                            Map<String, String> map = new HashMap<>();
                            map.put("title", selectedValue + "章");
                            StatUploader.addToDB(createStatEvent(ActionType.click,"选择养肥章节_item",map));
                            ToastUtil.show(BookFeedListActivity.this, feed.getBook().getBookTitle() + " 养肥章节数设置为" + selectedValue);
                        }
                    };
                    task.execute();
                } else {
                    // Picking the current value only closes the popup and starts no task.
                    chapterPopupWindow.dismiss();
                }

            }
        });


        // Options are rebuilt on each show, and the one equal to the feed's current count is
        // pre-enabled. For example, a feed at 30 enables the third of 10, 20, 30, 50 and 100,
        // while any other value enables none.
        chapterSettingAdapter.clearItems();

        PairItem item = new PairItem(10, new ToggleFlag(chaptersMm == 10));
        chapterSettingAdapter.addItem(item);

        item = new PairItem(20, new ToggleFlag(chaptersMm == 20));
        chapterSettingAdapter.addItem(item);

        item = new PairItem(30, new ToggleFlag(chaptersMm == 30));
        chapterSettingAdapter.addItem(item);

        item = new PairItem(50, new ToggleFlag(chaptersMm == 50));
        chapterSettingAdapter.addItem(item);

        item = new PairItem(100, new ToggleFlag(chaptersMm == 100));
        chapterSettingAdapter.addItem(item);

        this.popChaptersRecyclerView.setAdapter(chapterSettingAdapter);
        chapterSettingAdapter.notifyDataSetChanged();
        // Shown at the bottom of mGlobalView, spanning the full width.
        this.chapterPopupWindow.showAtLocation(mGlobalView, Gravity.BOTTOM, 0, 0);
    }

    /**
     * Keeps a single choice: the first enabled flag is cleared and the clicked one is enabled. For
     * example, with 30 enabled, a tap at position 4 clears 30 and enables 100.
     */
    @Override
    public void onItemClick(FamiliarRecyclerView parent, View view, int position) {
        Logger.e(tag, "click " + position);
        List<PairItem> list = chapterSettingAdapter.getItems();
        for (PairItem value : list) {
            ToggleFlag flag = (ToggleFlag) value.getSecond();
            if (flag.getEnabled()) {
                flag.setEnabled(false);
                break;
            }
        }
        ((ToggleFlag) chapterSettingAdapter.getItemAt(position).getSecond()).setEnabled(true);
        chapterSettingAdapter.notifyDataSetChanged();
    }


    /**
     * On a first run a screen-sized guide popup is shown, and the pool load waits for its dismiss
     * listener, so the list fills only after the guide closes by tap or back key. The preference
     * is set right after showing, so the guide appears once.
     */
    public void showGuideThenLoad() {
        if (!AppPreferences.isShareFeedPoolGuide()) {
            View guideView2 = LayoutInflater.from(this).inflate(R.layout.popup_feed_pool_guide, null, false);
            int popWidth = SupperApplication.getScreenWidth();
            int popHeight = SupperApplication.getScreenHeight();
            guidePopupWindow = new PopupWindow(guideView2, popWidth, popHeight, false);
            View guideRootLayout = guideView2.findViewById(R.id.pop_feed_pool_guide_ll);
            // Top padding is the status bar height plus 78dp; for example, a 24px status bar at
            // density 2 gives 24 + 156 = 180px.
            int skipHeight = DensityUtil.getStatusBarHeight(this) + DensityUtil.dip2px(this, 78.0F);
            guideRootLayout.setPadding(0, skipHeight, 0, 0);
            guideRootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    guidePopupWindow.dismiss();
                }
            });
            guidePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    loadFeedPool();
                }
            });
            // Lets the screen-sized popup extend past the normal screen bounds instead of being
            // clipped to them.
            guidePopupWindow.setClippingEnabled(false);
            guidePopupWindow.showAtLocation(bookListView, 0, 0, 0);
            AppPreferences.setShareFeedPoolGuide(true);
        } else {
            loadFeedPool();
        }
    }


    /**
     * Fetches the pool and appends each feed to the adapter with a fresh state whose two flags are
     * false. A null or empty result shows the empty view and hides the edit button instead.
     */
    private void loadFeedPool() {
        BookFeedPoolInListTask task = new BookFeedPoolInListTask(this) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onPoolLoaded((List<BookFeed>) o);
            }

            protected void onPoolLoaded(List<BookFeed> feedList) throws Exception {
                super.onSuccess(feedList);
                Logger.e("BookFeedPoolInListTask==>onSuccess", "" + (feedList == null ? null : feedList.size()));
                if (feedList == null || feedList.size() == 0) {
                    emptyView2.setVisibility(View.VISIBLE);
                    rightTextView.setVisibility(View.GONE);
                    return;
                }
                rightTextView.setVisibility(View.VISIBLE);
                for (BookFeed feed : feedList) {
                    feedPoolAdapter.addItem(feed, new BookListState(false, false));
                }
                feedPoolAdapter.notifyDataSetChanged();
                // Recomputed so the cached count matches the newly added states.
                selectedCount = feedPoolAdapter.getSelectedCount();
            }
        };
        task.execute();
    }
}
