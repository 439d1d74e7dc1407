/*
 * Builds the chapter menu of a comic reader: a vertical chapter list in portrait, or in landscape
 * a horizontal RecyclerView of chapter columns with a draggable scroll thumb, plus a back button,
 * a title and an auto-buy toggle. After the view is created, a runnable posted on the recycler
 * sets up the buy bar and starts two background tasks. Each task raises loadingCount when it
 * starts and lowers it when it ends, and the adapters are filled only once the count is back to
 * zero and chapterList is non-empty. chapterIndex is shared by the builders and selectChapter, so
 * the highlight survives a rebuild. The grid math assumes every cell is 50dp tall and every column
 * equally wide.
 */
package com.pelverix.fragment;

import loading.LoadMode;

import holder.ItemState;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.iwgang.familiarrecyclerview.FamiliarRecyclerView;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.Logger;
import com.pelverix.R;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.CartoonCatalogActivity;
import com.pelverix.activity.CartoonReadingActivity;
import com.pelverix.activity.CartoonReadingH5Activity;
import com.pelverix.adapter.CartoonChapterAdapter;
import com.pelverix.adapter.CartoonInfoAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SuperFragment;
import com.pelverix.core.BookChapter;
import com.pelverix.model.ChapterRow;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.ChapterListTask;
import com.pelverix.util.PathUtil;
import com.pelverix.util.DroidUtil;
import com.pelverix.widget.MyToggleButton;

import commonutil.DensityUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.pelverix.task.online.BuyedBookIdsTask;

import roboguice.inject.InjectView;

/**
 * 漫画菜单栏
 */
public class CartoonMenuFragment extends SuperFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    // 竖屏目录列表
    @InjectView(R.id.cartoon_reading_menu_catalog_list)
    ListView catalogListView;

    // 横屏目录条
    @InjectView(R.id.cartoon_reading_menu_catalog)
    FamiliarRecyclerView catalogRecycler;

    // 目录条滚动标记
    @InjectView(R.id.cartoon_scroll_flag_layout)
    LinearLayout scrollFlagLayout;
    /**
     * Thumb that slides inside scrollFlagLayout; the track length is the layout's width minus this
     * image's width.
     */
    @InjectView(R.id.cartoon_scroll_flag_iv)
    ImageView scrollFlagImage;

    // 后退按钮
    @InjectView(R.id.cartoon_reading_menu_back)
    ImageView backButton;

    // 自动购买栏
    @InjectView(R.id.cartoon_reading_menu_bottom_bar)
    RelativeLayout bottomBar;
    // 自动购买按钮
    @InjectView(R.id.cartoon_reading_menu_toggle)
    MyToggleButton autoBuyToggle;
    // 标题
    @InjectView(R.id.cartoon_reading_menu_title)
    TextView titleView;

    /**
     * Set by setBookInfo; the runnable posted in onViewCreated does nothing while this is null, so
     * it must be set before that runs.
     */
    private Book bookInfo;
    /**
     * Total horizontal scroll range of the catalog in pixels, from getMaxScrollX; 0 means not yet
     * measured, and it is computed on the first scroll or touch and then kept.
     */
    private float scrollRatio; // 最大滚动宽度
    /**
     * Running sum of -dx from every scroll callback, so it starts at 0 and goes negative as the
     * catalog scrolls toward its end.
     */
    private int scrollOffset=0; // 横向滚动偏移量
    private float lastTouchX; // 标记上次触屏位置
    /**
     * -1 means no chapter is selected; otherwise it is an index into chapterList, used to mark the
     * selected item whenever the adapters are rebuilt.
     */
    private int chapterIndex=-1; // 当前章节下标
    /**
     * Taken once in onViewCreated from the activity's requested orientation; it picks list or grid
     * mode everywhere else.
     */
    private boolean landscape; // 是否横屏
    private boolean hideBuyBar; // 隐藏自动购买栏

    private CartoonChapterAdapter gridAdapter; // 网格方式目录适配器(横屏)
    private CartoonInfoAdapter listAdapter; // 列表方式目录适配器(竖屏)
    /**
     * Number of background tasks started and not yet finished; updateChapterViews waits for it to
     * reach zero.
     */
    AtomicInteger loadingCount = new AtomicInteger();
    /**
     * Last non-empty chapter list delivered by ChapterListTask; null until then.
     */
    ArrayList<BookChapter> chapterList=null;

    /**
     * Click handler given to each grid column; ints[1] is the position of the tapped cell inside
     * its ChapterRow. Only the two reading activities react, and the id handed to openChapter
     * comes from the chapter's getBook().
     */
    private ItemClickListener chapterClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem adapterItem, View view, int... ints) {
            if (getActivity() instanceof CartoonReadingActivity || getActivity() instanceof CartoonReadingH5Activity) {
                ChapterRow row = (ChapterRow) adapterItem.getData();
                if (row == null) return;
                AdapterItem chItem = row.getChapterInfoList().get(ints[1]);
                BookChapter info = (BookChapter) chItem.getData();
                openChapter(info.getBook().getId());
            }
        }
    };

    /**
     * Writes the title straight into titleView, so the injected views must already exist; a null
     * book only clears the field and leaves the title as it was.
     */
    public void setBookInfo(Book bookInfo) {
        this.bookInfo = bookInfo;
        if (bookInfo != null)
            titleView.setText(bookInfo.getBookTitle());
    }

    /**
     * 隐藏购买栏
     *
     * @param hideBuyBar
     */
    public void setHideBuyBar(boolean hideBuyBar) {
        // Read once, by the runnable posted in onViewCreated, so a change after that leaves the
        // bar as it is.
        this.hideBuyBar = hideBuyBar;
    }

    /**
     * 选中章节
     *
     * @param index 章节下标
     */
    public void selectChapter(final int index) {
        // A repeat of the current index is ignored. Otherwise the old highlight is cleared and the
        // new one set in whichever mode is active, and chapterIndex is then updated even if the
        // helper returned early.
        if (getActivity() == null) return;
        if (index == chapterIndex) return;
        if (!landscape) {
            updateListSelection(index);
        } else {
            updateGridSelection(index);
        }
        chapterIndex = index;
    }

    /**
     * 刷新自动购买状态
     */
    public void refreshAutoBuyToggle() {
        // Needs bookInfo to be set. The toggle is changed only while the bar is visible and its
        // state differs from the stored per-book flag.
        boolean enableBuy = PathUtil.isAutoBuy(bookInfo.getBookID());
        if (bottomBar.getVisibility() == View.VISIBLE && enableBuy != autoBuyToggle.isChecked()) {
            autoBuyToggle.setChecked(enableBuy);
        }
    }

    /**
     * 更新list选中项
     *
     * @param selectIndex
     */
    private void updateListSelection(int selectIndex) {
        // With no adapter yet, only the index is remembered, and showListChapters marks that row
        // when it builds the list.
        try {
            if (listAdapter == null) {
                chapterIndex = selectIndex;
                return;
            }
            // The previous highlight is cleared first. A missing item for either index stops the
            // update without notifying the adapter, and any exception is printed and swallowed.
            if (chapterIndex >= 0) {
                AdapterItem item = listAdapter.getAdapterItem(chapterIndex);
                if (item == null) return;
                ((ItemState) item.getHolder()).setSelected(false);
            }
            if (selectIndex >= 0) {
                AdapterItem item = listAdapter.getAdapterItem(selectIndex);
                if (item == null) return;
                ((ItemState) item.getHolder()).setSelected(true);
                listAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 更新网格选中项
     *
     * @param selectIndex
     */
    private void updateGridSelection(int selectIndex) {
        // Same flow as the list version, except that each flat chapter index is first turned into
        // a column and a cell by calcGridPosition.
        try {
            if (gridAdapter == null) {
                chapterIndex = selectIndex;
                return;
            }
            if (chapterIndex >= 0) {
                int[] location = calcGridPosition(chapterIndex);
                ChapterRow row = (ChapterRow) gridAdapter.getItem(location[0]).getData();
                if (location[1] >= 0) {
                    ((ItemState) row.getChapterInfoList().get(location[1]).getHolder())
                            .setSelected(false);
                }
            }
            if (selectIndex >= 0) {
                int[] location = calcGridPosition(selectIndex);
                ChapterRow row = (ChapterRow) gridAdapter.getItem(location[0]).getData();
                if (location[1] >= 0) {
                    ((ItemState) row.getChapterInfoList().get(location[1]).getHolder())
                            .setSelected(true);
                }
                gridAdapter.notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 计算选中格子位置
     *
     * @param selectIndex 选中下标
     * @return
     */
    private int[] calcGridPosition(int selectIndex) {
        // Mirrors the grouping in showGridChapters: each ChapterRow holds as many chapters as 50dp
        // cells fit into the recycler's height. A 400px recycler with 100px cells gives 4, so
        // index 9 maps to [2, 1], the second cell of the third column. A recycler shorter than one
        // cell gives 0 and the division throws, which updateGridSelection's catch absorbs.
        int itemHeight = DensityUtil.dip2px(getActivity(), 50.0F);
        int columnCount = catalogRecycler.getHeight() / itemHeight;
        int x = selectIndex / columnCount;
        int y = selectIndex % columnCount;
        return new int[]{x, y};
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FragmentActivity act = getActivity();
        if (act != null) {
            // Orientation comes from what the activity requested, not from the current
            // configuration.
            landscape = getActivity().getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            // 目录全屏时控制显示隐藏
            if (!landscape && act instanceof CartoonCatalogActivity) {
                try {
                    find(R.id.cartoon_reading_menu_bottom_bar).setVisibility(View.INVISIBLE);
                } catch (Exception e) {
                }
            }
        }
        // Posted on the recycler so it runs on the UI thread after the current pass, once the
        // layout has the sizes that the grid math reads through getHeight.
        catalogRecycler.post(new Runnable() {
            @Override
            public void run() {
                if (bookInfo == null) return;
                // 根据设置和书籍评分决定购买栏是否显示
                boolean showBuyBar = !hideBuyBar;
                // A score of zero or less hides the bar whatever hideBuyBar says; hideBuyBar false
                // with score 0 still gives GONE.
                if (bookInfo.getBookScore() <= 0.0f) {
                    showBuyBar = false;
                }
                if (showBuyBar) {
                    bottomBar.setVisibility(View.VISIBLE);
                    autoBuyToggle.setChecked(PathUtil.isAutoBuy(bookInfo.getBookID()));
                } else {
                    bottomBar.setVisibility(View.GONE);
                }
                loadBookData(bookInfo);
            }
        });
        // Only onScrolled does work here: every horizontal delta moves the thumb.
        catalogRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                onCatalogScrolled(dx);
            }
        });
        // Tapping or dragging along the thumb's track scrolls the catalog.
        scrollFlagLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return handleScrollTouch(motionEvent);
            }
        });
        autoBuyToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Stores the flag under the book ID on every change and reports an on or off
                // event.
                PathUtil.setOnLineAutoBuyFlag(bookInfo.getBookID(), b);
                if (b) {
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used", "自动购买开启_漫画");
                } else {
                    DroidUtil.reportEventWithKeyValue("Read_Setting_Used", "自动购买关闭_漫画");
                }
            }
        });
        backButton.setOnClickListener(this);
        catalogListView.setOnItemClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both adapters are redrawn on return so their rows bind again; either may still be null
        // before the first load.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View view) {
        if (view == backButton) {
            onBackClicked();
        }
    }

    /**
     * 回退按钮事件
     */
    private void onBackClicked() {
        // The reading activity closes its drawer, the catalog activity finishes and the H5
        // activity closes its menu; any other host ignores the tap.
        FragmentActivity act = getActivity();
        if (act instanceof CartoonReadingActivity) {
            ((CartoonReadingActivity) act).closeDrawer();
        } else if (act instanceof CartoonCatalogActivity) {
            ((CartoonCatalogActivity) act).finish();
        }else if(act instanceof CartoonReadingH5Activity){
            ((CartoonReadingH5Activity) act).closeMenu();
        }
    }

    /**
     * 目录列表滚动事件
     */
    private void onCatalogScrolled(int dx) {
        // The range is measured lazily here because the children and their widths exist only after
        // layout.
        if (scrollRatio == 0.0f) {
            scrollRatio = getMaxScrollX();
        }
        // 移动标记
        scrollOffset = scrollOffset - dx;
        // The offset becomes a fraction of the full range and is mapped onto the track. With range
        // 1000, track 200 and 500px scrolled, the offset is -500, the fraction -0.5 and moveWidth
        // -100, and scrollTo(-100) shifts the thumb 100px to the right.
        float percent = (float) scrollOffset / scrollRatio;
        float moveWidth = percent * (scrollFlagLayout.getWidth() - scrollFlagImage.getWidth());
        // The thumb moves only while that distance stays within the track length, so an overshoot
        // leaves it at its last in-range position.
        if (Math.abs(Math.round(moveWidth)) >= 0 &&
                Math.abs(Math.round(moveWidth)) <= scrollFlagLayout.getWidth() - scrollFlagImage.getWidth()) {
            scrollFlagLayout.scrollTo((int) moveWidth, 0);
        }
    }

    /**
     * 处理触屏事件
     *
     * @param event
     * @return
     */
    private boolean handleScrollTouch(MotionEvent event) {
        int action = event.getAction();
        if (scrollRatio == 0.0f) {
            scrollRatio = getMaxScrollX();
        }
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // 按触点位置滚动目录
                float downX = event.getX();
                // Maps the touch point to an absolute scroll position, then scrolls by its
                // difference from the current one. On a 300px track, a touch at 150 with range
                // 1000 aims at 500; if 200px are already scrolled, the list smooth-scrolls by 300.
                float downPercent = downX / scrollFlagLayout.getWidth();
                int downCoord = Math.round(scrollRatio * downPercent - getFirstItemOffset());
                catalogRecycler.smoothScrollBy(downCoord, 0);
                lastTouchX = downX;
                break;
            case MotionEvent.ACTION_MOVE:
                // 根据滑动的距离调节滚动距离
                float moveX = event.getX();
                float moveDistance = moveX - lastTouchX;
                // Finger travel is scaled from track pixels to list pixels: a 30px move on a 300px
                // track with range 1000 scrolls the list 100px.
                int coordDistance = Math.round(scrollRatio * moveDistance / scrollFlagLayout.getWidth());
                catalogRecycler.scrollBy(coordDistance, 0);
                lastTouchX = moveX;
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the following MOVE events coming to
        // this listener.
        return true;
    }

    /**
     * 计算第一项偏移量
     *
     * @return
     */
    private float getFirstItemOffset() {
        // Pixels already scrolled, assuming equal item widths: the width of every item up to and
        // including the first visible one, minus the part of that item still on screen. First
        // visible item 2, width 100 and right edge at 40 give 3*100-40 = 260. Needs at least one
        // child laid out.
        LinearLayoutManager manager = (LinearLayoutManager) catalogRecycler.getLayoutManager();
        View firstView = catalogRecycler.getChildAt(0);
        int first = manager.findFirstVisibleItemPosition() + 1;
        return first * firstView.getWidth() - manager.getDecoratedRight(firstView);
    }

    /**
     * 获取最大滚动宽度
     *
     * @return
     */
    private int getMaxScrollX() {
        // Scroll distance left from the current position: the visible part of the first child plus
        // every item after it, minus the recycler's width. With 20 items of 100px, item 0 fully
        // shown and a 500px recycler, that is 19*100 - 500 + 100 = 1500. Because the result is
        // cached in scrollRatio, it is the full range only when measured at the start.
        LinearLayoutManager manager = (LinearLayoutManager) catalogRecycler.getLayoutManager();
        View firstView = catalogRecycler.getChildAt(0);
        int first = manager.findFirstVisibleItemPosition();
        int total = manager.getItemCount();
        int midth = catalogRecycler.getWidth();
        int hidden = total - first - 1;
        return hidden * firstView.getWidth() - midth + manager.getDecoratedRight(firstView);
    }

    /**
     * 调整grid高度
     *
     * @param addHeight
     * @return
     */
    private int getGridItemHeight(int addHeight) {
        // In portrait this is just 50dp. In landscape the height left after the whole cells is
        // spread over them: 430px with 100px cells gives 4 cells and 30px to spare, so 7.5 is
        // added and the compound assignment truncates the total to 107.
        int itemHeight = DensityUtil.dip2px(getActivity(), 50.0F);
        int calcHeight = itemHeight;
        if (landscape) {
            int listHeight = catalogRecycler.getHeight() + addHeight;
            int columnCount = listHeight / itemHeight;
            calcHeight += (float) (listHeight % itemHeight) / columnCount;
        }
        return calcHeight;
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        int what = event.getWhat();
        int settingWhat = SettingService.WHAT_AJ;
    }

    /**
     * 加载书籍相关数据
     *
     * @param bookInfo
     */
    private void loadBookData(final Book bookInfo) {
        // Starts two tasks, and each one calls updateChapterViews when it ends, so the catalog is
        // drawn by whichever task ends with the count back at zero. The first task's result is not
        // read here; only its completion counts.
        if (getActivity() == null) return;
        // 加载购买信息
        new BuyedBookIdsTask(getActivity(), bookInfo.getBookID(), LoadMode.load_by_auto) {
            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loadingCount.incrementAndGet();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadingCount.decrementAndGet();
                updateChapterViews();
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
        // 加载书目录
        loadChapters(false, bookInfo);
    }

    /**
     * 加载章节
     *
     * @param refresh
     * @param bookInfo
     */
    private void loadChapters(final boolean refresh, final Book bookInfo) {
        // refresh is passed on to ChapterListTask; loadBookData always passes false.
        new ChapterListTask(getActivity(), bookInfo, refresh) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                applyChapters((ArrayList<BookChapter>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                loadingCount.incrementAndGet();
            }

            protected void applyChapters(ArrayList<BookChapter> chapters) throws Exception {
                // An empty or missing result is ignored, so a list loaded earlier stays in place.
                if (chapters == null || chapters.size() == 0) {
                    return;
                }
                chapterList = chapters;
                Logger.e(tag, "chapterIndex = " + chapterIndex);

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loadingCount.decrementAndGet();
                updateChapterViews();
            }
        }.execute();
    }

    /**
     * 更新目录显示
     */
    private void updateChapterViews() {
        // With no chapters, landscape hides the thumb strip and nothing is built.
        if (chapterList == null || chapterList.size() == 0) {
            if (landscape) {
                scrollFlagLayout.setVisibility(View.INVISIBLE);
            }
            return;
        }
        // 是否等待其他异步任务完成
        if (loadingCount.get() != 0) return;
        if (!landscape) {
            showListChapters(chapterList);
        } else {
            showGridChapters(chapterList);
        }
    }

    /**
     * 列表方式显示目录
     *
     * @param chapters
     */
    private void showListChapters(ArrayList<BookChapter> chapters) {
        if (getActivity() == null) return;
        // The adapter is created once and reused; each call clears and refills it and marks the
        // row at chapterIndex.
        if (listAdapter == null) {
            listAdapter = new CartoonInfoAdapter(getActivity(), bookInfo);
            catalogListView.setAdapter(listAdapter);
        }
        listAdapter.clear();
        for (int i = 0; i < chapters.size(); i++) {
            listAdapter.add(chapters.get(i), new ItemState(i == chapterIndex,true));
        }
        listAdapter.notifyDataSetChanged();
        // 设置选中项目
        catalogListView.setSelection(chapterIndex);
    }

    /**
     * 网格方式显示目录
     *
     * @param chapters
     */
    private void showGridChapters(ArrayList<BookChapter> chapters) {
        if (getActivity() == null) return;
        int itemHeight = DensityUtil.dip2px(getActivity(), 50.0F);
        // Chapters are packed into ChapterRow groups of columnCount each, one group per recycler
        // item. 23 chapters with 4 per group give 5 groups, the last one holding 3. More than
        // three groups shows the thumb strip; otherwise the strip is hidden and 30dp is added to
        // the height used for the cells.
        int columnCount = catalogRecycler.getHeight() / itemHeight;
        int rowCount = chapters.size() / columnCount;
        if ((chapters.size() % columnCount) > 0) rowCount++;
        int addHeight = 0;
        if (rowCount > 3) {
            scrollFlagLayout.setVisibility(View.VISIBLE);
        } else {
            scrollFlagLayout.setVisibility(View.GONE);
            addHeight = DensityUtil.dip2px(getActivity(), 30.0F);
        }
        if (gridAdapter == null) {
            // The cell height is fixed when the adapter is first made, so later rebuilds keep that
            // size even if addHeight changes.
            gridAdapter = new CartoonChapterAdapter(getActivity(), getGridItemHeight(addHeight), bookInfo.getBookID());
            catalogRecycler.setAdapter(gridAdapter);
        }
        gridAdapter.clear();
        // Group that holds the current chapter, scrolled into view after the rebuild; with
        // chapterIndex -1 the integer division gives 0.
        int firstRowCount = chapterIndex / columnCount;
        for (int i = 0; i < rowCount; i++) {
            ChapterRow row = new ChapterRow();
            List<AdapterItem> rowData = new ArrayList<AdapterItem>();
            for (int j = 0; j < columnCount; j++) {
                int index = i * columnCount + j;
                if (index >= chapters.size()) break;
                rowData.add(new AdapterItem(chapters.get(index), new ItemState(index == chapterIndex, true)));
            }
            row.setChapterInfoList(rowData);
            gridAdapter.addItem(row, null, chapterClickListener);
        }
        gridAdapter.notifyDataSetChanged();
        catalogRecycler.smoothScrollToPosition(firstRowCount);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Clicks in the portrait list: the reading activities jump to the chapter, and the catalog
        // activity opens the book's details page with that chapter id.
        BookChapter info = (BookChapter) listAdapter.getAdapterItem(i).getData();
        if (info == null) return;
        FragmentActivity act = getActivity();
        if (act instanceof CartoonReadingActivity || act instanceof CartoonReadingH5Activity) {
            openChapter(info.getBook().getId());
        }
        if (act instanceof CartoonCatalogActivity) {
            String chapterId = info.getBook().getId();
            BookDetailsActivity.openDetails(act, bookInfo, chapterId);
        }
    }

    /**
     * 打开某一章节
     *
     * @param chapterId
     */
    private void openChapter(final String chapterId) {
        // The reading activity receives onError2 with the id and then closes its drawer; the H5
        // activity jumps to the chapter and then closes its menu.
        FragmentActivity act = getActivity();
        if (act instanceof CartoonReadingActivity) {
            ((CartoonReadingActivity) act).onError2(chapterId);
            ((CartoonReadingActivity) act).closeDrawer();
        } else if (act instanceof CartoonReadingH5Activity) {
            ((CartoonReadingH5Activity) act).jumpToChapter(chapterId);
            ((CartoonReadingH5Activity) act).closeMenu();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Adapters are released along with the view; either may be null if nothing was loaded.
        if (gridAdapter != null) {
            gridAdapter.release();
        }
        if (listAdapter != null) {
            listAdapter.release();
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.cartoon_reading_menu;
    }
}
