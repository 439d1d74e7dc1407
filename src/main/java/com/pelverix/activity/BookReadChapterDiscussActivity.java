/*
 * Shows a paged, pull-to-refresh list of discussion topics for one chapter. The chapter id and
 * title travel in the Intent built by createIntent, and onCreate loads page 1. loadDiscuss runs a
 * FetchRecordTask whose callbacks rebuild or append adapter rows (section headers, hot topics, all
 * topics, or an empty placeholder) and clear the shared loading flag. A top refresh, or an OK
 * result from the compose screen, reloads page 1, and a bottom refresh asks for the next page
 * until isLastPage is set. Tapping a topic records clickedPosition so that a later app event
 * carrying reply and praise counts can update that row on the UI thread.
 */
package com.pelverix.activity;

import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import app.data.UrlInfo;

import com.pelverix.core.ThemeManager;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.ChapterDiscussListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.base2.AdapterItem;
import com.pelverix.core.ReaderStyle;
import com.pelverix.model.Book;
import com.pelverix.model.ChapterDiscussEmptyItem;
import com.pelverix.model.ChapterDiscussResult;
import com.pelverix.model.DiscussComment;
import com.pelverix.model.SearchKeyword;
import com.pelverix.service.SettingService;
import com.pelverix.task.CheckLoginHighTask;
import com.pelverix.task.FetchRecordTask;
import com.pelverix.util.DroidUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 阅读器,章节点评页
 */
public class BookReadChapterDiscussActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {

    @InjectView(R.id.act_book_read_chapter_discuss_bottom)
    TextView bottomTextView;

    @InjectView(R.id.act_book_read_chapter_discuss_bottom_cut_line)
    TextView bottomCutLineView;

    @InjectView(R.id.act_book_read_chapter_discuss_bottom_iv)
    ImageView bottomIconView;

    @InjectView(R.id.act_book_read_chapter_discuss_list)
    PullToRefreshListView discussListView;

    private ChapterDiscussListAdapter adapter;

    private String chapterId;

    private String chapterTitle;

    /**
     * Last page loaded successfully; onSuccess takes it from the task's index, so a failed
     * next-page request does not move it forward.
     */
    private int currentPage = 1;

    /**
     * Set by loadDiscuss and cleared in onFinally; while a fetch is running, any further
     * loadDiscuss call is dropped, for example a pull-down during a bottom load.
     */
    private boolean loading;

    /**
     * Taken from the result's isEnd flag; once true, onBottomRefresh stops requesting pages until
     * a page-1 result says otherwise.
     */
    private boolean isLastPage;

    /**
     * Adapter index of the topic opened in the detail screen, with header views already
     * subtracted, or -1 for none; it is read both in executeEvent and later inside the posted
     * UITask.
     */
    private volatile int clickedPosition = -1;

    /**
     * Delegates to createIntent with the book's id, title and cover URL, then adds the isCartoon
     * flag; b must not be null.
     */
    public static Intent createIntentFromBook(Context context, String chapterId, String chapterTitle, Book b){
        Intent intent = createIntent(context,chapterId,chapterTitle,b.getBookID(),b.getBookTitle(),b.getGenericBookCoverURL());
        intent.putExtra("isCartoon",b.isCartoonBook());
        return intent;
    }


    /**
     * A null context is replaced by the application context, so callers without an Activity can
     * still build the Intent.
     */
    public static Intent createIntent(Context context, String chapterId, String chapterTitle, String bookID, String bookTitle, String bookCover) {
        if (context == null) {
            context = SupperApplication.getAppContext();
        }
        Intent intent = new Intent(context, BookReadChapterDiscussActivity.class);
        intent.putExtra("chapterId", chapterId);
        intent.putExtra("chapterTitle", chapterTitle);
        intent.putExtra("bookId", bookID);
        intent.putExtra("bookTitle", bookTitle);
        intent.putExtra("bookCoverUrl", bookCover);
        return intent;
    }


    @Override
    protected ActionBarConfig onActionBarCreate() {
        chapterTitle = getIntent().getStringExtra("chapterTitle");
        // A missing or empty title falls back to the default caption, and the chapterTitle field
        // set here is also what onClick and onItemClick pass to the compose and detail screens.
        if (StringUtil.isEmpty(chapterTitle)) {
            chapterTitle = "章节讨论";
        }
        ActionBarConfig readerActionBarConfig = new ActionBarConfig(chapterTitle);
        // The single action bar item; applyNightTheme recolors it as items index 0, so it must
        // stay first.
        ActionBarConfig.ActionBarItem toTxt = new ActionBarConfig.ActionBarItem(createMenuTextView("书评区", 16, this));
        toTxt.setClickable(true);
        List<ActionBarConfig.ActionBarItem> actionBarItems = new ArrayList<ActionBarConfig.ActionBarItem>();
        actionBarItems.add(toTxt);
        readerActionBarConfig.setItems(actionBarItems);
        return readerActionBarConfig;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        // Clearing the remembered row means a count event that arrives after visiting the
        // community page is not applied to a topic opened earlier.
        clickedPosition = -1;
        String bookid = getIntent().getStringExtra("bookId");
        String shareTitle = getIntent().getStringExtra("bookTitle");
        DroidUtil.reportEventWithKeyValue("Read_Chapter_Comment", "书评区");
        // Opens the book's community page in a WebView, using a URL that UrlInfo.makeCheckTokenUrl
        // builds from the book id.
        startActivity(WebViewActivity.createIntent(BookReadChapterDiscussActivity.this, shareTitle, UrlInfo.makeCheckTokenUrl("http://m.reader.example/client/community/home/", bookid), false));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBarConfig actionBarConfig = getActionBarMenu();
        applyNightTheme(actionBarConfig);


        bottomIconView.setOnClickListener(this);
        bottomTextView.setOnClickListener(this);

        adapter = new ChapterDiscussListAdapter(this);
        discussListView.setAdapter(adapter);
        discussListView.setOnRefreshListener(this);
        discussListView.setOnItemClickListener(this);

        chapterId = getIntent().getStringExtra("chapterId");

        // The first load shows a progress dialog; later refreshes rely on the list's own
        // indicators instead.
        loadDiscuss(chapterId, currentPage, true);

    }

    private void applyNightTheme(ActionBarConfig actionBarConfig) {
        // Only night mode changes anything: the bottom cut line is hidden at once, and the action
        // bar colors are applied in a Runnable posted to the global view, so they run after
        // onCreate returns. Any exception there is swallowed and leaves the default colors.
        if (ReaderStyle.isNightMode()) {

            bottomCutLineView.setVisibility(View.GONE);
            if (actionBarConfig == null)
                return;
            getGlobalView().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        int topColor = getResources().getColor(R.color.col_353C46);
                        int bgColor = getResources().getColor(R.color.col_101418);
                        actionBarConfig.getViewGroup().setBackgroundColor(bgColor);
                        actionBarConfig.getIconView().setColorFilter(topColor);
                        actionBarConfig.getTitleView().setTextColor(topColor);
                        ((TextView) actionBarConfig.getItems().get(0).getView()).setTextColor(topColor);
                        actionBarConfig.getBorderView().setBackgroundColor(bgColor);

                        // Window.setStatusBarColor exists only from API 21, so the status bar and
                        // back-button ripple are changed only on those versions.
                        if (DroidUtil.isAtLeastLollipop()) {
                            getWindow().setStatusBarColor(bgColor);
                            setBackgroundRes(actionBarConfig.getLeftLayout(), R.drawable.back_ripple_xdf_night);
                        }
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Both bottom views open the compose screen, but only after CheckLoginHighTask succeeds;
        // request code 1 is the one onActivityResult matches.
        if (v == bottomTextView || v == bottomIconView) {
            new CheckLoginHighTask(BookReadChapterDiscussActivity.this) {
                @Override
                protected void onSuccess(Void aVoid) throws Exception {
                    super.onSuccess(aVoid);
                    DroidUtil.reportEventWithKeyValue("Read_Chapter_Comment", "发布话题");
                    Intent intent = BookReadChapterDiscussAddActivity.createIntent(BookReadChapterDiscussActivity.this, chapterId, chapterTitle);
                    startActivityForResult(intent, 1);
                }
            }.execute();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The compose screen sets RESULT_OK only after a successful post; canceling back leaves
        // the list untouched.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 1) {
            currentPage = 1;
            // Reloads from page 1 with a progress dialog so the new topic appears in the freshly
            // rebuilt list.
            loadDiscuss(chapterId, currentPage, true);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_read_chapter_discuss;
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // ListView positions count header views, and the adapter does not; for example, with one
        // header, position 3 maps to adapter item 2.
        int realPosition = position - discussListView.getHeaderViewsCount();
        if (realPosition < 0) return;
        AdapterItem adapterItem = adapter.getAdapterItem(realPosition);
        // Section headers and the empty placeholder are not topics, so tapping them does nothing.
        if (adapterItem.getData() instanceof SearchKeyword || adapterItem.getData() instanceof ChapterDiscussEmptyItem) {
            return;
        }
        clickedPosition = position - discussListView.getHeaderViewsCount();
        DiscussComment discuss = (DiscussComment) adapterItem.getData();
        // The detail screen receives only the id string; the chapter id is stored on the shared
        // list model itself.
        discuss.setChapterId(chapterId);
        startActivity(DiscussDetailActivity.buildChapterIntent(this, String.valueOf(discuss.getId()),
                chapterTitle,
                BookReadChapterDiscussActivity.class.getName()));
    }

    @Override
    public void onTopRefresh() {
        currentPage = 1;
        // Pull-down reloads page 1 without a dialog; onSuccess then clears the old rows before
        // adding new ones.
        loadDiscuss(chapterId, currentPage, false);
    }

    @Override
    public boolean onBottomRefresh() {
        // Returns false without loading when there is no adapter or the last page has been
        // reached; otherwise it asks for currentPage + 1, for example page 3 after page 2 was
        // loaded.
        if (adapter == null)
            return false;
        if (isLastPage) {
            return false;
        }
        loadDiscuss(chapterId, currentPage + 1, false);
        return true;
    }

    private void loadDiscuss(final String chapterId, final int page, final boolean showProgress) {
        if (loading) return;
        loading = true;
        // Requests 15 records per page for this chapter.
        FetchRecordTask fetchRecordTask = new FetchRecordTask(this, chapterId, page, 15) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("正在加载...", ReaderStyle.isNightMode());
                }
            }


            @Override
            protected void onSuccess(ChapterDiscussResult t) throws Exception {
                super.onSuccess(t);
                // Page 1 clears the adapter before the null check, so a null page-1 result leaves
                // the list empty and onFinally then adds the empty placeholder.
                if (getIndex() == 1) {
                    adapter.clearItems();
                    adapter.notifyDataSetChanged();
                }
                if (t == null) return;
                currentPage = getIndex();
                isLastPage = t.isEnd();
                List<DiscussComment> hotDiscuss = t.getHotDiscusss();
                if (hotDiscuss != null && hotDiscuss.size() > 0) {
                    // The hot-topic header is added only on page 1; later pages append their hot
                    // topics directly under the existing rows.
                    if (getIndex() == 1) {
                        adapter.addItem(new SearchKeyword("热门话题"), null);
                    }
                    for (int i = 0; i < hotDiscuss.size(); i++) {
                        DiscussComment comment = hotDiscuss.get(i);
                        // The last comment in each block has its divider turned off, and the same
                        // is done for the all-topics block below.
                        if (i == hotDiscuss.size() - 1) {
                            comment.setShowDivider(false);
                        }
                        adapter.addItem(comment, null);
                    }
                }
                List<DiscussComment> comments = t.getDiscusss();
                if (comments != null && comments.size() > 0) {
                    // The all-topics header is added only when page 1 returns at least one
                    // comment.
                    if (getIndex() == 1) {
                        adapter.addItem(new SearchKeyword("全部话题"), null);
                    }
                }
                if (comments != null && comments.size() > 0) {
                    for (int i = 0; i < comments.size(); i++) {
                        DiscussComment comment = comments.get(i);
                        if (i == comments.size() - 1) {
                            comment.setShowDivider(false);
                        }
                        adapter.addItem(comment, null);
                    }
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                loading = false;
                if (showProgress) {
                    closeProgressDialog();
                }
                discussListView.setTopRefreshComplete();
                discussListView.setBottomRefreshComplete();
                // The placeholder is added only when page 1 ends with no rows at all; an empty
                // later page leaves the existing list as it is.
                if (adapter.getCount() < 1 && getIndex() == 1) {
                    adapter.addItem(new ChapterDiscussEmptyItem(), null);
                }
                adapter.notifyDataSetChanged();
            }
        };
        fetchRecordTask.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released after the superclass teardown.
        adapter.destroy();
        ThemeManager.getInstance().unregister(getGlobalView());
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        // Counts are parsed with Integer.parseInt, so a missing or non-numeric reply or praise
        // value throws NumberFormatException before anything is posted.
        if (appEvent.getWhat() == SettingService.WHAT_UPPER_S) {
            // Sync reply/praise counts of the opened discussion back into the list
            if (clickedPosition == -1) return;
            // First bounds check on the event thread; the index is checked again inside the UITask
            // because a reload can shrink the list before it runs.
            if(clickedPosition > adapter.getCount() - 1) return;
            Map<String, String> map = appEvent.getExtra();
            int reply = Integer.parseInt(map.get("reply"));
            int praise = Integer.parseInt(map.get("praise"));
            Bundle b = new Bundle();
            b.putInt("reply", reply);
            b.putInt("praise", praise);
            // The parsed counts travel to the UI thread in a Bundle, and the UITask reads them
            // back through getExtra.
            UITask uiTask = new UITask(this, b) {
                @Override
                public void run() {
                    int reply = getExtra().getInt("reply");
                    int praise = getExtra().getInt("praise");
                    int position = clickedPosition;
                    if (position == -1 || position > adapter.getCount() - 1) return;
                    AdapterItem item = adapter.getAdapterItem(position);
                    Object o = item.getData();
                    // Only topic rows are updated; the position is reset in every case, so one
                    // event affects at most one row.
                    if (o instanceof DiscussComment) {
                        DiscussComment comment = (DiscussComment) o;
                        comment.setReplyNum(reply);
                        comment.setPariseNum(praise);
                        adapter.notifyDataSetChanged();
                    }
                    clickedPosition = -1;
                }
            };
            postRunOnUi(uiTask);
        }
    }
}
