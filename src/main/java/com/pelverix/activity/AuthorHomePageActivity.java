/*
 * Shows one author's page: a header with avatar, name, intro and book count above a paged list of
 * that author's books. Pages come from a ChapterDetailTask. Page 1 fills the header and uses a
 * progress dialog, and later pages use a footer spinner. Scrolling drives three things: loading
 * the next page once the footer row shows, fading in the title bar's colour as the header scrolls
 * away, and logging a view event once per book id. The loading flag lets only one request run at a
 * time, and masterBookId from earlier responses is sent with later ones.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.JsonUtil;
import commonutil.StringUtil;

import app.ui.holder.ToggleState;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.stats.StatUploader;

import analytics.ActionType;
import analytics.PageName;
import analytics.StatRecord;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.R;
import com.pelverix.adapter.NewBookListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.AuthorInfo;
import com.pelverix.model.SeriesInfo2;
import com.pelverix.task.ChapterDetailTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.widget.ExpandableSpanTextView;
import com.pelverix.widget.wave.Wave;
import com.pelverix.widget.wave.WaveView;

import app.bookmodel.BookSummary;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * @Description: 作者主页
 */
public class AuthorHomePageActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    @Override
    protected int getContentView() {
        return R.layout.act_author_home_page;
    }

    /**
     * Builds the launch intent. The "authorName" extra is read back in onCreate and drives every
     * request and stat record.
     */
    public static Intent createIntent(Context context, String authorName) {
        Intent intent = new Intent(context, AuthorHomePageActivity.class);
        intent.putExtra("authorName", authorName);
        return intent;
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @InjectView(R.id.author_home_page_list)
    ListView bookList;
    @InjectView(R.id.author_home_page_back_iv)
    ImageView backButton;
    @InjectView(R.id.author_home_page_title_tv)
    TextView titleText;
    @InjectView(R.id.author_home_page_bar_layout)
    RelativeLayout barLayout;

    private NewBookListAdapter adapter;
    private String authorName;
    private boolean isEnd;
    /**
     * Red, green and blue parts of the bar colour, split in initBarColor so the scroll listener
     * can rebuild the colour with any alpha.
     */
    private int redComponent, blueComponent, greenComponent;
    private String masterBookId;
    /**
     * Set in onScroll to one past the last visible list position minus two. When the footer row is
     * the last visible row this equals adapter.getCount().
     */
    private int lastVisibleIndex;
    private int visibleEnd = -1;
    private boolean loading;
    /**
     * Bounds that reportVisibleBooks compares against. It skips positions inside this range and
     * exits early when the range is unchanged.
     */
    private int reportedStart = -1;
    private int reportedEnd = -1;
    private CircleImageView authorIcon;
    private TextView authorNameText, booksCountText;
    private ExpandableSpanTextView descText;
    private WaveView waveView;
    private LinearLayout headerRootLayout;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Loads more only when scrolling stops with the footer in view. With 1 header, 10
            // books and the footer at position 11, visibleEnd is 12, lastVisibleIndex is 10, and
            // that matches getCount().
            if (lastVisibleIndex == adapter.getCount() && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (isEnd) {
                    return;
                }
                // nextPage holds the last page loaded, so this asks for the following one.
                loadBooks(nextPage + 1, false);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // visibleEnd is exclusive, so the last visible position passed on is visibleEnd - 1.
            visibleEnd = firstVisibleItem + visibleItemCount;
            reportVisibleBooks(firstVisibleItem, visibleEnd - 1);
            lastVisibleIndex = visibleEnd - 2;
            // Once the header has scrolled fully off, the bar and status bar are solid and the
            // title shows.
            if (bookList.getFirstVisiblePosition() > 0) {
                int color = Color.argb(255, redComponent, greenComponent, blueComponent);
                barLayout.setBackgroundColor(color);
                if (DroidUtil.isAtLeastLollipop()) {
                    getWindow().setStatusBarColor(color);
                }
                titleText.setVisibility(View.VISIBLE);
                return;
            }
            titleText.setVisibility(View.GONE);
            View firstView = bookList.getChildAt(0);
            if (firstView == null) return;
            int local = Math.abs(firstView.getTop());
            // Alpha grows with the header's scroll offset. With headerHeight 600 and the first
            // child's top at -300, alpha is 0.5 * 255, which is 127 after truncation.
            int alpha = (int) (local / (headerHeight * 1.0f) * 255);
            int color = Color.argb(alpha, redComponent, greenComponent, blueComponent);
            barLayout.setBackgroundColor(color);
            if (DroidUtil.isAtLeastLollipop()) {
                getWindow().setStatusBarColor(color);
            }
        }
    };

    /**
     * Header height in pixels. It stays 0 until the pre-draw listener first runs.
     */
    protected int headerHeight = 0;

    private ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {

        @Override
        public boolean onPreDraw() {
            // Re-read before every draw so the fade ratio follows header size changes. Returning
            // true lets the draw go ahead.
            headerHeight = headerRootLayout.getHeight();
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        authorName = getIntent().getStringExtra("authorName");
        StatRecord record = buildPageEvent(ActionType.view, PageName.page_self.name(), null);
        StatUploader.addToDB(record.addPageHistoryMap(this.getBehaviorPath()));
        DroidUtil.reportEventWithKeyValue("Search_Author_PV", authorName);
        // On Lollipop and later the status bar is made transparent. The bar is pushed down by the
        // status bar height so it sits below the status bar instead of under it.
        if (DroidUtil.isAtLeastLollipop()) {
            int c = getResources().getColor(R.color.transparent);
            getWindow().setStatusBarColor(c);
            int statusBarHeight = DensityUtil.getStatusBarHeight(this);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) barLayout.getLayoutParams();
            layoutParams.topMargin = statusBarHeight;
            barLayout.setLayoutParams(layoutParams);
        }
        backButton.setOnClickListener(this);
        bookList.setOnItemClickListener(this);
        initHeader();
        initFooter();
        initBarColor();
        waveView.setOrientation(WaveView.Orientation.UP);
        adapter = new NewBookListAdapter(this);
        bookList.setAdapter(adapter);
        int waveColor = Color.parseColor("#ffffff");
        Wave wave1 = new Wave(SupperApplication.getScreenWidth(), DensityUtil.dip2px(this, 26), 15, 10, waveColor);
        Wave wave2 = new Wave(SupperApplication.getScreenWidth(), DensityUtil.dip2px(this, 13), 13, 30, Color.parseColor("#30ffffff"));
        Wave wave3 = new Wave(SupperApplication.getScreenWidth(), DensityUtil.dip2px(this, 26), 10, 50, Color.parseColor("#50ffffff"));
        waveView.addWave(wave1);
        waveView.addWave(wave2);
        waveView.addWave(wave3);
        // The first page is loaded with a dialog. The scroll listener is attached afterwards.
        loadBooks(nextPage, true);
        bookList.setOnScrollListener(scrollListener);
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions count the header view, so it is subtracted. Taps on the header or footer
        // fall outside 0..getCount()-1 and are ignored.
        int rpos = position - bookList.getHeaderViewsCount();
        if (rpos < 0 || rpos >= adapter.getCount()) {
            return;
        }
        BookSummary bookSummary = (BookSummary) adapter.getAdapterItem(rpos).getData();
        // Logs a click with the book's parameters before opening its detail screen.
        StatRecord statRecord = buildPageEvent(ActionType.click, "书籍_item", bookSummary.buildParamsMap());
        StatUploader.addToDB(statRecord);
        DroidUtil.reportEventWithKeyValue("Search_Author_Book_Click", bookSummary.getTitle());
        startActivity(BookDetailsActivity.createIntent(this, bookSummary.getId(), bookSummary.getTitle(), this.getClass().getSimpleName()));
    }

    private void initBarColor() {
        String colorStr = "#529bff";
        int color = Color.parseColor(colorStr);
        redComponent = Color.red(color);
        blueComponent = Color.blue(color);
        greenComponent = Color.green(color);
    }

    private void initHeader() {
        // Inflated without a parent, then added as the list header. Its child views are kept in
        // fields for bindAuthor.
        View headerView = LayoutInflater.from(this).inflate(R.layout.header_author_home_page, null);
        authorIcon = (CircleImageView) headerView.findViewById(R.id.header_author_hp_icon);
        authorNameText = (TextView) headerView.findViewById(R.id.header_author_hp_name);
        descText = (ExpandableSpanTextView) headerView.findViewById(R.id.header_author_hp_desc);
        descText.setLineSpace(DensityUtil.dip2px(this, 10));
        waveView = (WaveView) headerView.findViewById(R.id.header_author_hp_wave);
        booksCountText = (TextView) headerView.findViewById(R.id.header_author_hp_books_num);
        headerRootLayout = (LinearLayout) headerView.findViewById(R.id.header_author_hp_root_layout);
        // Tracks the header height for the title bar fade. The listener is removed in onDestroy.
        headerRootLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        bookList.addHeaderView(headerView);
    }

    private void initFooter() {
        if (inflater == null) {
            initInflater();
        }
        if (footerView == null) {
            footerView = this.inflater.inflate(R.layout.refresh_footer_2, null);
            // Measured by hand because the footer is not laid out yet, and its height is needed to
            // hide it.
            measureView(footerView);
        }
        footerHeight = footerView.getMeasuredHeight();
        // A negative bottom padding equal to its height collapses the footer so it takes no space.
        // It is added as non-selectable.
        footerView.setPadding(0, 0, 0, -1 * footerHeight);
        footerView.invalidate();
        bookList.addFooterView(footerView, null, false);
    }

    View footerView = null;
    int footerHeight = 0;

    private void measureView(View child) {
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A parent spec of 0 has unspecified mode, so the width comes from the layout params
        // alone.
        int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0 + 0, p.width);
        int lpHeight = p.height;
        int childHeightSpec;
        // A fixed positive height is measured exactly. For WRAP_CONTENT or MATCH_PARENT the height
        // is left unspecified, so the view reports its natural height.
        if (lpHeight > 0) {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(lpHeight, View.MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    // state 2 shows the loading footer, state 3 hides it again
    private void updateFooter(int state) {
        if (state == 2) {
            // Padding 0 shows the footer at full height. If the last book is already visible, the
            // list jumps to its final row (headers + items + footers - 1) so the spinner comes
            // into view.
            footerView.setPadding(0, 0, 0, 0);
            try {
                int last = bookList.getLastVisiblePosition() - bookList.getHeaderViewsCount();
                if (last >= adapter.getCount() - 1) {
                    int lastIndex = bookList.getHeaderViewsCount() + adapter.getCount() + bookList.getFooterViewsCount() - 1;
                    bookList.setSelection(lastIndex);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state == 3) {
            footerView.setPadding(0, 0, 0, -1 * footerHeight);
        }
    }

    /**
     * Starts at 1 for the first request. After each success it holds the page index just loaded.
     */
    private int nextPage = 1;

    private void loadBooks(int page, boolean showDailog) {
        // Ignores calls while a request is running. The flag is cleared in onFinally, whether the
        // request succeeds or fails.
        if (loading) {
            return;
        }
        loading = true;
        new ChapterDetailTask(this, authorName, page, masterBookId) {
            @Override
            protected void onSuccess(Object result) throws Exception {
                SeriesInfo2 seriesInfo = (SeriesInfo2) result;
                super.onSuccess(seriesInfo);
                if (seriesInfo == null) {
                    return;
                }
                // Only the first page fills the author header.
                if (getPageIndex() == 1) {
                    bindAuthor(seriesInfo.getTotalBooks(), seriesInfo.getAuthor());
                }
                // A non-empty master book id from any page replaces the stored one, and it is sent
                // with later page requests.
                if (StringUtil.isNotEmpty(seriesInfo.getMasterBookId())) {
                    masterBookId = seriesInfo.getMasterBookId();
                }
                List<BookSummary> datas = seriesInfo.getBooks();
                BookSummary item;
                for (int i = 0; i < datas.size(); i++) {
                    item = datas.get(i);
                    // Each book is added with a ToggleState that is true only for the master book.
                    adapter.addItem(item, new ToggleState(item.getId().equals(masterBookId)));
                }
                adapter.notifyDataSetChanged();
                // Records the page just loaded so the next scroll-triggered load asks for the page
                // after it.
                nextPage = getPageIndex();
                isEnd = seriesInfo.isEnd();
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showDailog) {
                    showProgressDialog("请稍后...");
                }

                // Later pages show the footer spinner instead of the dialog. onFinally hides the
                // footer again under the same condition.
                if (getPageIndex() != 1) {
                    updateFooter(2);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showDailog) {
                    closeProgressDialog();
                }

                if (getPageIndex() != 1) {
                    updateFooter(3);
                }
                loading = false;
            }
        }.execute();
    }

    private void bindAuthor(int books, AuthorInfo authorInfo) {
        // With no author info the header keeps its layout defaults.
        if (authorInfo == null) {
            return;
        }
        authorNameText.setText(authorInfo.getAuthor());
        descText.setText(authorInfo.getIntro());
        booksCountText.setText(String.format("全部作品(%d)", books));
        titleText.setText(authorInfo.getAuthor());
        ImageLoaderUtil.displayPubImageRes(authorInfo.getIcon(), authorIcon, R.drawable.ic_user_default_author);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destroy();
        headerRootLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
    }

    /**
     * Book ids already logged as viewed. The map acts as a set, and only its keys are used.
     */
    private Map<String, String> reportedBookIds = new HashMap<>();

    private void reportVisibleBooks(int visibleStart, int visibleEnd) {
        // Returns at once when the visible range equals the recorded one or when there are no
        // books.
        if (reportedStart == visibleStart && reportedEnd == visibleEnd) {
            return;
        }
        if (adapter.getCount() == 0) {
            return;
        }
        for (int i = visibleStart; i <= visibleEnd; i++) {
            if (i < reportedStart || i > reportedEnd) {
                // Converts a list position to an adapter index. Header and footer positions fall
                // outside 0..getCount()-1 and are skipped.
                int rpos = i - bookList.getHeaderViewsCount();
                if (rpos >= adapter.getCount()) {
                    continue;
                }
                if (rpos < 0) {
                    continue;
                }
                try {
                    BookSummary bookSummary = (BookSummary) adapter.getAdapterItem(rpos).getData();
                    // Each book id is logged at most once for the life of the activity, however
                    // often it scrolls back into view.
                    if (reportedBookIds.containsKey(bookSummary.getId())) {
                        continue;
                    }
                    DroidUtil.reportEventWithKeyValue("Search_Author_Book_PV", bookSummary.getTitle());
                    StatRecord statRecord = buildPageEvent(ActionType.view, "书籍_item", bookSummary.buildParamsMap());
                    StatUploader.addToDB(statRecord);
                    reportedBookIds.put(bookSummary.getId(), "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a stat record for this page. The parent page comes from getPageKey(). Non-null params
     * are stored as Gson JSON, and the author name is attached as the "keyword" page param.
     */
    public StatRecord buildPageEvent(ActionType actionType, String srcaction, Object params) {
        StatRecord record = StatRecord.getNewInstance();
        record.setPage(PageName.zuo_zhe_zhu_ye.name());
        record.setParentPage(this.getPageKey());
        record.setAction(actionType.name());
        if (params != null) {
            record.setActionParams(JsonUtil.getGson().toJson(params));
        }
        Map<String, Object> tempParams = new HashMap<String, Object>();
        tempParams.put("keyword", authorName);
        record.addParamForPage(tempParams);
        record.setTarget(srcaction);
        return record;
    }
}
