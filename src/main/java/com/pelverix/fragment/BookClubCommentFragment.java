/*
 * Shows a pull-to-refresh, paged list of book club entries in one of two modes taken from the host
 * BookClubSpecialActivity. In seek mode it loads ForumPost pages through BookClubDetailTask with a
 * local loader. Otherwise it loads BookClubComment pages for the activity's book through
 * BookClubFilterTask with a remote loader. onResume, top refresh and bottom refresh all go through
 * loadPage, which picks the task by mode; the task callbacks replace the list on page 1, append on
 * later pages and keep currentPage, hasNoMore and isLoading up to date. A tap opens a detail
 * screen and remembers the row, so a later WHAT_COMMENT_COUNT_CHANGED event can patch that row's
 * reply and praise counts on the UI thread.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import commonutil.StringUtil;

import loader.BookClubDataLoader;
import loader.BookClubLocalLoaderFactory;
import loader.BookClubRemoteLoaderFactory;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import app.data.UrlInfo;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.UITask;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.BookClubSpecialActivity;
import com.pelverix.activity.DiscussDetailActivity;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.adapter.BookClubCommentAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.BookClubComment;
import com.pelverix.model.BookClubCommentPage;
import com.pelverix.model.BookClubDetail;
import com.pelverix.model.ForumPost;
import com.pelverix.service.SettingService;
import com.pelverix.task.bookclub.BookClubDetailTask;
import com.pelverix.task.bookclub.BookClubFilterTask;

import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * The fragment listens to its own list for item clicks and for top and bottom refresh. It must be
 * hosted by BookClubSpecialActivity, because onCreate casts getActivity() to that class.
 */
public class BookClubCommentFragment extends SuperFragment implements AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {
    @InjectView(R.id.act_book_club_list_view)
    PullToRefreshListView listView;

    /**
     * 标识是话题还是搜索的评论
     */
    private boolean isSpecial = false;
    private BookClubCommentAdapter adapter;
    private BookClubDataLoader loader;
    /**
     * bookId
     */
    private String clubId;
    /**
     * bookName
     */
    private String clubName;
    /**
     * Adapter index of the last tapped row, with header rows already subtracted; executeEvent
     * updates this row, so it must still point at the same item when the count-change event
     * arrives. It starts at 0, so an event before any tap targets the first row.
     */
    private volatile int selectedPosition = 0;
    private TextView footerView;
    /**
     * Last page that returned items; bottom refresh asks for currentPage + 1. It only moves on a
     * non-empty result, e.g. at 2 it asks for page 3, and if page 3 comes back empty it stays 2.
     */
    private int currentPage = 1;
    /**
     * Set in the tasks' onPreExecute and cleared in onFinally; loadPage drops calls while it is
     * true, so overlapping page requests are ignored.
     */
    private boolean isLoading = false;
    /**
     * Copied from the last response's isEnd(); once true, bottom refresh stops loading and shows
     * the footer instead.
     */
    private boolean hasNoMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stays -1 when there are no arguments; Bundle.getInt gives 0 if arguments exist without a
        // tab_name key.
        int tabName = -1;
        if (getArguments() != null) {
            tabName = getArguments().getInt("tab_name");
        }
        // The mode and the book data come from the host activity, so the cast throws
        // ClassCastException if the fragment sits in any other activity.
        isSpecial = ((BookClubSpecialActivity) getActivity()).isSeekMode();
        if (isSpecial) {//搜索的评论
            loader = BookClubLocalLoaderFactory.create(tabName);
        } else {
            // clubId is only filled in comment mode; loadComments refuses to run while it is
            // empty.
            this.clubId = ((BookClubSpecialActivity) getActivity()).getBookId();
            this.clubName = ((BookClubSpecialActivity) getActivity()).getBookTitle();
            loader = BookClubRemoteLoaderFactory.create(tabName);
        }
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_club_refresh_list_layout;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        addFooter();
        adapter = new BookClubCommentAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null) {
            // Every resume reloads page 1 while fewer than 40 items are shown, and that load
            // replaces them. For example, 20 items from one page are refreshed, while a list
            // scrolled out to 40 or more keeps its loaded pages.
            if (adapter.getCount() < 40) {
                loadPage(1, true);
            }
        }
    }

    private void addFooter() {
        footerView = new TextView(getActivity());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, DensityUtil.dip2px(getActivity(), 40.0F));
        footerView.setLayoutParams(params);
        footerView.setGravity(Gravity.CENTER_HORIZONTAL);
        footerView.setPadding(0, DensityUtil.dip2px(getActivity(), 8.0F), 0, 0);
        footerView.setText("已显示全部");
        footerView.setTextColor(0xff919191);
        footerView.setBackgroundResource(R.color.global_bg);
        footerView.setVisibility(View.GONE);
        // Added as non-selectable and hidden. onBottomRefresh shows it once hasNoMore is true, and
        // a page-1 load in loadPage hides it again.
        listView.addFooterView(footerView, null, false);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position counts the list's header rows, so they are subtracted to get the adapter index;
        // taps on headers give a negative index and are ignored.
        selectedPosition = position - listView.getHeaderViewsCount();
        if (selectedPosition < 0) {
            return;
        }
        AdapterItem adapterItem = adapter.getAdapterItem(selectedPosition);
        if (adapterItem == null) {
            return;
        }
        Object data = adapterItem.getData();
        String eventName = EventScope.any.getUri();
        // The event name passed to DiscussDetailActivity is the class name of
        // BookClubCommentFragmentChild when this is that subclass, and this class's name
        // otherwise.
        if (this instanceof BookClubCommentFragmentChild) {
            eventName = BookClubCommentFragmentChild.class.getName();
        } else if (this instanceof BookClubCommentFragment) {
            eventName = BookClubCommentFragment.class.getName();
        }
        // Posts open the native discussion detail screen. Comments open a web page whose URL
        // UrlInfo.makeCheckTokenUrl builds from the post-detail path and the comment id.
        if (data instanceof ForumPost) {
            ForumPost post = (ForumPost) data;
            startActivity(DiscussDetailActivity.buildDetailIntent(getActivity(), post.getPostId(), eventName));
            return;
        } else if (data instanceof BookClubComment) {
            BookClubComment bookClubComment = (BookClubComment) data;
            final String url = UrlInfo.makeCheckTokenUrl("http://m.reader.example/client/community/detail/postId/", bookClubComment.getCommentId());
            startActivity(WebViewActivity.createIntent(getActivity(), bookClubComment.getBook().getTitle(), url, false));
        }
    }

    @Override
    public void onTopRefresh() {
        loadPage(1, false);
    }

    @Override
    public boolean onBottomRefresh() {
        // When the last response was the end, no request is made and false is returned. The footer
        // appears only if the list has items, so an empty list never shows the "all shown" text.
        if (hasNoMore) {
            if (adapter.getCount() > 0) {
                footerView.setVisibility(View.VISIBLE);
            }
            return false;
        }
        loadPage(currentPage + 1, false);
        return true;
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        // Counts arrive as strings under reply and praise in the event's extra map. They are
        // parsed here and passed in a Bundle to a UITask, so the item and adapter change on the UI
        // thread.
        if (appEvent.getWhat() == SettingService.WHAT_COMMENT_COUNT_CHANGED) {
            // Skips the event when the remembered index is past the end of the adapter, e.g. after
            // a reload shrank the list.
            if (selectedPosition > adapter.getCount() - 1) {
                return;
            }
            Map extra = appEvent.getExtra();
            int reply = Integer.parseInt((String) extra.get("reply"));
            int praise = Integer.parseInt((String) extra.get("praise"));
            Bundle data = new Bundle();
            data.putInt("reply", reply);
            data.putInt("praise", praise);
            postRunOnUi(new UITask(getActivity(), data) {
                @Override
                public void run() {
                    int reply = getExtra().getInt("reply");
                    int praise = getExtra().getInt("praise");
                    // selectedPosition is read when the task runs, not when the event arrived.
                    AdapterItem adapterItem = adapter.getAdapterItem(selectedPosition);
                    Object data = adapterItem.getData();
                    if (data instanceof ForumPost) {
                        ForumPost post = (ForumPost) data;
                        post.setReplyCount(reply);
                        post.setPraiseCount(praise);
                    } else if (data instanceof BookClubComment) {
                        BookClubComment bookClubComment = (BookClubComment) data;
                        bookClubComment.setReply(reply);
                        // For comments, the praise count is written through setRank.
                        bookClubComment.setRank(praise);
                    }
                    adapter.notifyDataSetChanged();
                }
            });


        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
    }

    /**
     * Single entry point for every load. showDialog is true only from onResume; refresh callbacks
     * load silently and rely on the list's own indicators.
     */
    private void loadPage(int page, boolean showDialog) {
        if (isLoading) {
            return;
        }
        // A page-1 load resets the list, so the "all shown" footer stays hidden until the end is
        // reached again.
        if (page == 1) {
            footerView.setVisibility(View.GONE);
        }
        // The progress dialog needs all three: the caller asked for it, the fragment is visible to
        // the user, and no error view is attached.
        if (showDialog && getUserVisibleHint() && isErrorViewDetached()) {
            showProgressDialog("加载中...");
        }
        if (isSpecial) {//搜索
            loadPosts(page);
        } else {
            loadComments(page);
        }
    }

    private void loadPosts(int page) {
        new BookClubDetailTask(getActivity(), page, this.loader) {
            protected void handleResult(BookClubDetail bookDetail) throws Exception {
                // handleResult calls super.onSuccess itself, because the onSuccess override below
                // only casts the result and forwards it here.
                super.onSuccess(bookDetail);
                removeErrorView();
                removeEmptyView();
                hasNoMore = bookDetail.isEnd();
                if (adapter == null) {
                    return;
                }
                List<ForumPost> postList = bookDetail.getPosts();
                if (postList == null || postList.size() == 0) {
                    // An empty page 1 shows the empty view and leaves the adapter as it is. An
                    // empty later page only updates hasNoMore.
                    if (getPageIndex() == 1) {
                        //暂无话题
                        setEmptyText("抱歉o(╯□╰)o", "还没有相关内容哟");
                        showEmptyView();
                    }
                } else {
                    // Page 1 clears the adapter before adding, so a refresh replaces the list;
                    // later pages append to it.
                    if (getPageIndex() == 1) {
                        adapter.clearItems();
                    }
                    currentPage = getPageIndex();
                    for (ForumPost post : postList) {
                        adapter.addItem(post, null);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onSuccess(Object bookDetail) throws Exception {
                handleResult((BookClubDetail) bookDetail);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                isLoading = true;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Only a page-1 failure shows the error view. A failed later page keeps the loaded
                // items and currentPage, so the next bottom refresh asks for the same page again.
                if (getPageIndex() == 1) {
                    showError(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Runs after success or failure: both refresh indicators stop, the dialog closes
                // and isLoading clears, so the next loadPage can start.
                super.onFinally();
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                closeProgressDialog();
                isLoading = false;
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }

    private void loadComments(int page) {
        // Without a book id there is nothing to fetch. The dialog loadPage may have opened is
        // closed, and isLoading was never set, so later calls are not blocked.
        if (StringUtil.isEmpty(clubId)) {
            closeProgressDialog();
            return;
        }
        // Same page handling as loadPosts, but for BookClubComment pages of clubId, with a
        // book-specific empty view.
        new BookClubFilterTask(getActivity(), clubId, this.loader, page) {
            protected void handleResult(BookClubCommentPage bookClubCommentPage) throws Exception {
                super.onSuccess(bookClubCommentPage);
                removeErrorView();
                removeEmptyView();
                hasNoMore = bookClubCommentPage.isEnd();
                if (adapter == null) {
                    return;
                }
                List<BookClubComment> comments = bookClubCommentPage.getComments();
                if (comments == null || comments.size() == 0) {
                    if (getPageIndex() == 1) {
                        setEmptyContent(R.drawable.without_book_comment, "该书暂无评论", "立即评论一下吧", false);
                        showEmptyView();
                    }
                } else {
                    if (getPageIndex() == 1) {
                        adapter.clearItems();
                    }
                    currentPage = getPageIndex();
                    for (BookClubComment comment : comments) {
                        adapter.addItem(comment, null);
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onSuccess(Object bookClubCommentPage) throws Exception {
                handleResult((BookClubCommentPage) bookClubCommentPage);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                isLoading = true;
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                if (getPageIndex() == 1) {
                    showError(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                closeProgressDialog();
                isLoading = false;
            }

            @Override
            protected boolean isOpened() {
                return false;
            }
        }.execute();
    }
}
