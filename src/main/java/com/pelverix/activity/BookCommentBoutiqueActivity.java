/*
 * Community landing screen with two lists that take turns on screen. commentList pages through
 * comments fetched by BookClubFetchTask and carries a header showing up to three qualifying local
 * books; followList holds all of those books. The header's "more" link hides commentList, shows
 * followList and sets the action-bar title to "我的关注". While that title is showing, back (key or
 * onGoBack) reverses the swap; otherwise it leaves the screen. Tapping a row opens a web page and
 * remembers the tapped comment row, so a later stats event can update its reply and praise counts.
 * currentPage, isEnd and isLoading drive pull-to-refresh paging.
 */
package com.pelverix.activity;

import commonutil.StringUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.api.ApiClient;
import app.data.UrlInfo;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.CommentBoutiqueAdapter;
import com.pelverix.adapter.SpecialBookSearchAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.model.BookClubComment;
import com.pelverix.model.BookClubCommentPage;
import com.pelverix.model.BookGroup;
import com.pelverix.model.BookSummary2;
import com.pelverix.model.CommentStats;
import com.pelverix.service.SettingService;
import com.pelverix.task.ScanLocalBooksTask;
import com.pelverix.task.bookclub.BookClubFetchTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * 书评广场界面
 */

public class BookCommentBoutiqueActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    /**
     * initHeader adds the local-books header above these rows, so click positions are offset by
     * the header count.
     */
    @InjectView(R.id.act_book_comment_boutique_comment_list)
    PullToRefreshListView commentList; // 热门评论

    /**
     * Full list of qualifying local books, shown instead of commentList while the follow title is
     * active; no header is added to it here.
     */
    @InjectView(R.id.act_book_comment_boutique_follow_list)
    PullToRefreshListView followList;


    /**
     * Host for the error and empty views, which are only shown for the first comment page.
     */
    @InjectView(R.id.act_book_comment_boutique_comment_layout)
    LinearLayout commentLayout;

    /**
     * The action-bar title doubles as the view-state flag: it equals this string exactly while
     * followList is showing.
     */
    private final String myFollowTitle = "我的关注";
    private final String boutiqueTitle = "书评广场";

    private CommentBoutiqueAdapter commentAdapter; // 评论适配器
    private SpecialBookSearchAdapter followAdapter; //  关注适配器
    private ActionBarConfig actionBar; // 标题栏

    private View moreLine; // 更多行
    private View baseLine; // 基础行
    private View flagView;

    private TextView goMoreText; // 去关注更多

    private LinearLayout bookLayout; //  图片线性布局

    /**
     * Adapter index of the last tapped comment row, with header rows already subtracted;
     * executeEvent writes reported counts into that row.
     */
    private volatile int currentPosition = 0; // 当前点击位置（用于更新回复，点赞数用）

    /**
     * 生成一个Intent
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, BookCommentBoutiqueActivity.class);
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        actionBar = new ActionBarConfig(boutiqueTitle);
        return actionBar;
    }

    @Override
    protected void onGoBack() {
        // Same swap as onKeyDown: the follow view is undone first, and the screen is left only
        // from the comment view.
        if (this.myFollowTitle.equals(actionBar.getTitle())) {
            actionBar.setTitle(boutiqueTitle);
            followList.setVisibility(View.GONE);
            commentList.setVisibility(View.VISIBLE);
        } else {
            super.onGoBack();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Adds the header to commentList and looks up the header views used by loadLocalBooks and
        // onCommentsLoaded. It runs before the adapters are set.
        initHeader();

        commentAdapter = new CommentBoutiqueAdapter(this);
        followAdapter = new SpecialBookSearchAdapter(this);

        commentList.setAdapter(commentAdapter);
        followList.setAdapter(followAdapter);

        commentList.setOnItemClickListener(this);
        followList.setOnItemClickListener(this);

        commentList.setOnRefreshListener(new PullToRefreshListView.RefreshListener() {
            @Override
            public void onTopRefresh() {
                // A pull-down always restarts at page 1, which clears the list once results
                // arrive.
                loadComments(false, 1);
            }

            @Override
            public boolean onBottomRefresh() {
                // After a response marked as the end, pull-up requests stop. Otherwise it asks for
                // the page after the last one that returned comments, e.g. page 3 after page 2
                // loaded.
                if (isEnd) {
                    return false;
                }
                loadComments(false, currentPage + 1);
                return false;
            }
        });


        // Only the first load and retries show the progress dialog; pull refreshes rely on the
        // list's own indicators.
        loadComments(true, 1);

        // The local scan runs independently of the comment fetch, so the header's book slots fill
        // in regardless of comment results.
        loadLocalBooks();

    }

    @Override
    protected void onRetryClick() {
        loadComments(true, 1);
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);

        // The update is dropped if the remembered position is past the end, e.g. after a page-1
        // refresh returned fewer rows.
        if (event.getWhat() == SettingService.EVENT_COMMENT_STATS_CHANGED) {
            if (currentPosition > commentAdapter.getCount() - 1) {
                return;
            }

            Map map = event.getExtra();
            // Counts arrive as strings in the event extras and are parsed here, then handed to the
            // UI task in a Bundle.
            int reply = Integer.parseInt((String) map.get("reply"));
            int praise = Integer.parseInt((String) map.get("praise"));
            Bundle bundle = new Bundle();
            bundle.putInt("reply", reply);
            bundle.putInt("praise", praise);
            this.postRunOnUi(new UITask(BookCommentBoutiqueActivity.this, bundle) {
                @Override
                public void run() {
                    int reply = getExtra().getInt("reply");
                    int praise = getExtra().getInt("praise");
                    // Only items that are CommentStats get the new counts; other data is left
                    // untouched.
                    Object obj = commentAdapter.getItemWrapper(currentPosition).getData();
                    if (obj instanceof CommentStats) {
                        CommentStats rt = (CommentStats) obj;
                        rt.setReplyCount(reply);
                        rt.setPraiseCount(praise);
                        commentAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Both lists share this listener, so the parent decides which adapter the position belongs
        // to.
        if (parent == followList) {
            if (null == followAdapter) {
                return;
            }
            int addV = position - followList.getHeaderViewsCount();

            if (addV < 0) {
                return;
            }

            Object object = followAdapter.getItemWrapper(addV).getData();
            if (object instanceof BookSummary2) {
                BookSummary2 bs = (BookSummary2) object;
                String url = UrlInfo.makeCheckTokenUrl("http://m.bookclub.example/client/community/home/", bs.getBookId());
                this.startActivity(WebViewActivity.createIntent(this, bs.getBookTitle(), url, false));
            }
        } else if (parent == commentList) {

            if (null == commentAdapter) {
                return;
            }

            // Subtracting the header rows makes a tap on the header give a negative index, which
            // is ignored.
            int addV = position - commentList.getHeaderViewsCount();

            if (addV < 0) {
                return;
            }

            // Stored before the data type check, so a tap on any row retargets later stats
            // updates.
            currentPosition = addV;

            Object object = commentAdapter.getItemWrapper(addV).getData();
            if (object instanceof BookClubComment) {
                BookClubComment bookClubComment = (BookClubComment) object;
                String url = UrlInfo.makeCheckTokenUrl("http://m.bookclub.example/client/community/detail/postId/", bookClubComment.getCommentId());
                this.startActivity(WebViewActivity.createIntent(this, bookClubComment.getBook().getTitle(), url, false));
            }

        }


    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled (repeat count 0). It is consumed while followList is
        // showing; otherwise the default back handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            if (myFollowTitle.equals(actionBar.getTitle())) {
                actionBar.setTitle(boutiqueTitle);
                followList.setVisibility(View.GONE);
                commentList.setVisibility(View.VISIBLE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (commentAdapter != null) {
            commentAdapter.destroy();
        }
        if (followAdapter != null) {
            followAdapter.destroy();
        }

    }

    private void trackEvent(String e, String v) {
        // Reports one event whose parameter map has a single entry keyed by the event name itself.
        Map<String, String> map = new HashMap<>();
        map.put(e, v);
        DroidUtil.reportEventWithParams(this, e, map);
    }

    /// load more data
    private int currentPage = 1;
    /**
     * isEnd comes from the latest response; currentPage holds the last page that returned
     * comments; isLoading blocks overlapping fetches.
     */
    private boolean isEnd = false;
    private boolean isLoading = false;

    private void initHeader() {
        initInflater();
        View headView = inflater.inflate(R.layout.header_book_comment_boutique, null);
        moreLine = headView.findViewById(R.id.header_comment_boutique_more_line);
        baseLine = headView.findViewById(R.id.header_comment_boutique_base_line);
        flagView = headView.findViewById(R.id.header_comment_boutique_flag);
        goMoreText = (TextView) headView.findViewById(R.id.header_comment_boutique_go_more);
        bookLayout = (LinearLayout) headView.findViewById(R.id.header_comment_boutique_book_layout);
        goMoreText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title change is what onGoBack and onKeyDown test to switch back to the
                // comments.
                actionBar.setTitle(myFollowTitle);
                commentList.setVisibility(View.GONE);
                followList.setVisibility(View.VISIBLE);
                trackEvent("Comment_More_Click", "更多我的关注点击数");
            }
        });

        // Added as not selectable, with no data object.
        commentList.addHeaderView(headView, null, false);
    }

    private void loadComments(boolean showLoading, final int pageIndex) {


        // While a fetch is in flight, further calls are dropped; onFinally clears the flag.
        if (isLoading) {
            return;
        }

        isLoading = true;

        // The progress dialog is skipped while an error view is attached.
        if (showLoading && isErrorViewDetached()) {
            showProgressDialog("");
        }

        new BookClubFetchTask(this, pageIndex) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onCommentsLoaded((BookClubCommentPage) o);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Only a failed first page replaces the list with the error view; a failed later
                // page just ends the refresh.
                if (getPageIndex() == 1) {
                    showErrorView(commentLayout, e);
                }
            }

            protected void onCommentsLoaded(BookClubCommentPage ps) throws Exception {
                super.onSuccess(ps);

                removeErrorView();

                // isEnd is taken from every response, including empty pages.
                isEnd = ps.isEnd();

                if (commentAdapter == null) {
                    return;
                }

                //// 获取评论
                List<BookClubComment> comments = ps.getComments();

                // An empty first page shows the empty view. An empty later page changes nothing,
                // and currentPage keeps its old value.
                if (comments == null || comments.size() == 0) {
                    if (getPageIndex() == 1) {
                        setEmptyText("抱歉o(╯□╰)o", "还没有相关内容哟");
                        showEmptyView(commentLayout);
                    }
                    return;
                }
                // The header's divider and flag are shown only once at least one comment has
                // arrived.
                baseLine.setVisibility(View.VISIBLE);
                flagView.setVisibility(View.VISIBLE);

                // Page 1 replaces the rows and later pages append. For example, rows from pages 1
                // and 2 stay when page 3 arrives; a pull-down then clears them all and shows page
                // 1 only.
                if (getPageIndex() == 1) {
                    commentAdapter.clearItems();
                }

                // currentPage advances only for a non-empty page, so the next pull-up asks for the
                // page after it.
                currentPage = getPageIndex();

                for (BookClubComment bc : comments) {
                    commentAdapter.addItem(bc, null);
                }
                commentAdapter.notifyDataSetChanged();
                trackEvent("Comment_Request", "COMMENT_REQUEST_PAGE = " + currentPage);
            }


            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();

                // Releasing the flag here lets the next fetch start; the dialog and both refresh
                // indicators are stopped too.
                isLoading = false;
                closeProgressDialog();
                commentList.setTopRefreshComplete();
                commentList.setBottomRefreshComplete();
            }


            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();

    }


    private void loadLocalBooks() {
        new ScanLocalBooksTask(this, new BookGroup(-1, ""), false, null, false) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onBooksLoaded((List<Book>) o);
            }

            protected void onBooksLoaded(List<Book> books) throws Exception {
                super.onSuccess(books);
                // With no books the method returns before the header's book area is shown.
                if (books == null || books.size() == 0) {
                    return;
                }

                int length = books.size();

                int index = 0;
                Book book = null;

                for (int i = 0; i < length; i++) {
                    book = books.get(i);

                    // Skipped books: imported ones, ones with a pending import file, ones with an
                    // empty file path, and .txt, .epub or .pdf files, matched on the lowercased
                    // path.
                    if (book.isImportedBook()) {
                        continue;
                    }

                    if (StringUtil.isNotEmpty(book.getTmpImportFilePath())) {
                        continue;
                    }

                    String ext = StringUtil.toLowerCase(PathUtil.getBookFilePath(book));
                    if (ext.isEmpty()) {
                        continue;
                    }

                    if (ext.endsWith(".txt") || ext.endsWith(".epub") || ext.endsWith(".pdf")) {
                        continue;
                    }

                    // Each remaining book is copied into a BookSummary2 and appended to
                    // followList; its running index decides whether it also fills a header slot.
                    BookSummary2 bs = new BookSummary2();
                    bs.setCartoon(book.isCartoonBook());
                    bs.setBookId(book.getBookID());
                    bs.setBookTitle(book.getBookTitle());
                    bs.setBookCoverURL(book.getBookCoverURL());

                    followAdapter.addItem(bs, null);
                    bindFollowBook(index++, bs);

                }

                followAdapter.notifyDataSetChanged();

                // Once the scan returned books, the book area is shown even if none passed the
                // filters.
                bookLayout.setVisibility(View.VISIBLE);
                // The "more" link and its line appear only when more than three books qualify: 4
                // books show it, 3 do not.
                if (followAdapter.getCount() > 3) {
                    goMoreText.setVisibility(View.VISIBLE);
                    moreLine.setVisibility(View.VISIBLE);
                }

            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        }.execute();
    }

    private void bindFollowBook(int index, final BookSummary2 bs) {
        // Only indexes 0 to 2 have header slots; later books are reachable only through
        // followList.
        if (index > 2) {
            return;
        }

        // Each child of bookLayout must be a LinearLayout with the cover ImageView first and the
        // title TextView second.
        LinearLayout childLayout = (LinearLayout) bookLayout.getChildAt(index);
        childLayout.setVisibility(View.VISIBLE);

        ImageView iv = (ImageView) childLayout.getChildAt(0);
        TextView tv = (TextView) childLayout.getChildAt(1);
        tv.setText(bs.getBookTitle().trim());
        loadCover(bs.getBookCoverURL(), iv);
        childLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the same community page that a tap on the book in followList opens.
                String url = UrlInfo.makeCheckTokenUrl("http://m.bookclub.example/client/community/home/", bs.getBookId());
                BookCommentBoutiqueActivity.this.startActivity(WebViewActivity.createIntent(BookCommentBoutiqueActivity.this, bs.getBookTitle(), url,false));
            }
        });
    }

    private void loadCover(String url, ImageView iv) {
        // The default book image is used for an empty URL, and also when converting the URL or
        // starting the load throws.
        if (StringUtil.isEmpty(url)) {
            iv.setImageResource(R.drawable.ic_book_default);
            return;
        }

        String cUrl = null;
        try {
            cUrl = ApiClient.toGoodBooksUrl(url);
            // The converted URL is passed as both the first and second argument, with
            // ic_book_default as the default image.
            ImageLoaderUtil.displayDefaultImage(cUrl, cUrl, iv, R.drawable.ic_book_default);
        } catch (Exception e) {
            iv.setImageResource(R.drawable.ic_book_default);
        }

    }


    @Override
    protected int getContentView() {
        return R.layout.act_book_comment_boutique;
    }
}
