/*
 * Shows the user's book comments in a pinned-header expandable list with one group per calendar
 * day, loaded page by page with BookClubRankTask. loadPage is reached from view creation, retry,
 * pull-down refresh and load-more. Each result is sorted into CommentGroup objects kept in
 * dateGroups under a yyyyMMdd key, so comments from a day already shown on an earlier page join
 * that same group. After every load all groups are expanded. Tapping a comment opens its web
 * detail page and records the group and child index, which a later WHAT_COMMENT_COUNT_CHANGED
 * event uses to patch reply and praise counts on the UI thread.
 */
package com.pelverix.fragment;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import app.data.UrlInfo;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.pelverix.R;
import com.pelverix.activity.WebViewActivity;
import com.pelverix.adapter.BookCommentAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.BookClubComment;
import com.pelverix.model.BookClubCommentPage;
import com.pelverix.model.CommentGroup;
import com.pelverix.service.SettingService;
import com.pelverix.task.bookclub.BookClubRankTask;
import com.pelverix.widget.PinnedHeaderExpandableListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

/**
 * Acts as the list's child-click, group-click, pinned-header factory and paging listener; the
 * group expand and collapse callbacks do nothing.
 */
public class BookClubMyCommentFragmentNew extends SuperFragment implements ExpandableListView.OnChildClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnGroupCollapseListener, ExpandableListView.OnGroupExpandListener, PinnedHeaderExpandableListView.GroupViewFactory, PinnedHeaderExpandableListView.PagingListener {
    @InjectView(R.id.act_book_club_create_expand_lv)
    PinnedHeaderExpandableListView listView;
    private BookCommentAdapter adapter;
    /**
     * Last page index that returned comments; onLoadMore requests the one after it.
     */
    private int currentPage = 1;
    private boolean isLoading = false;
    private boolean hasNoMore = false;
    /**
     * Maps a day key in yyyyMMdd form to the group already added to the adapter. It is cleared
     * together with the adapter on a first-page result and in onDestroyView.
     */
    private volatile Map<String, CommentGroup> dateGroups = new HashMap<String, CommentGroup>();

    /**
     * 标识替换选中的位子
     */
    private volatile int selectedGroup = -1;
    /**
     * Both stay -1 until a child is tapped, and executeEvent ignores count changes until then.
     */
    private volatile int selectedChild = -1;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        adapter = new BookCommentAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnChildClickListener(this);
        listView.setOnGroupClickListener(this);
        // The first page is requested with a progress dialog as soon as the view exists; only
        // afterwards is the refresh and paging listener attached.
        loadPage(1, true);
        listView.setOnRefreshListener(this);
    }

    @Override
    public void onRetry() {
        // Retry after an error reloads page 1 without a dialog.
        loadPage(1, false);
    }

    @Override
    public void executeEvent(AppEvent appEvent) {
        super.executeEvent(appEvent);
        if (appEvent.getWhat() == SettingService.WHAT_COMMENT_COUNT_CHANGED) {
            if (selectedGroup < 0 || selectedChild < 0) {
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
                    // The stored indices may no longer match a row after a reload. Any exception
                    // from the lookup or update is caught and printed instead of escaping the UI
                    // task.
                    try {
                        BookClubComment bookClubComment = adapter.getChild(selectedGroup, selectedChild).getData();
                        bookClubComment.setReply(reply);
                        bookClubComment.setRank(praise);
                        adapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (adapter != null) {
            adapter.destory();
        }
        // Dropping the day map with the view means a recreated view starts grouping from scratch.
        dateGroups.clear();
    }

    private void loadPage(int page, boolean showDialog) {
        if (isLoading) {
            return;
        }
        // isLoading is set here, before the task exists, so a second call is dropped right away.
        isLoading = true;
        if (showDialog&&  isErrorViewDetached()) {
            showProgressDialog("");
        }
        // The callbacks treat getSortType() as the requested page: a value of 1 triggers
        // first-page handling, and the value is stored in currentPage.
        new BookClubRankTask(getActivity(), 0, page) {
            protected void handleResult(BookClubCommentPage bookClubCommentPage) throws Exception {
                super.onSuccess(bookClubCommentPage);
                removeErrorView();
                hasNoMore = bookClubCommentPage.isEnd();
                if (adapter == null) return;
                List<BookClubComment> comments = bookClubCommentPage.getComments();
                if (comments == null || comments.size() == 0) {
                    if (getSortType() == 1) {
                        setEmptyContent(R.drawable.without_book_comment, "暂无发布的书评", "", false);
                        showEmptyView();
                    }
                } else {
                    // A first-page result clears both the adapter and the day map, so groups are
                    // rebuilt.
                    if (getSortType() == 1) {
                        adapter.clear();
                        dateGroups.clear();
                    }
                    currentPage = getSortType();
                    SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
                    // Each comment goes into the group for its day, and a group is created and
                    // added to the adapter only the first time its key is seen. For example,
                    // comments dated day A, day A and day B give two groups, with A holding two
                    // children. SimpleDateFormat uses the default time zone, so days follow the
                    // device's local time.
                    for (BookClubComment comment : comments) {
                        long date = comment.getDateMills();
                        String dataString = format.format(Long.valueOf(date));
                        CommentGroup commentGroup;
                        if (dateGroups.containsKey(dataString)) {
                            commentGroup = dateGroups.get(dataString);
                        } else {
                            commentGroup = new CommentGroup(date);
                        }
                        commentGroup.addItemChild(comment, null);
                        if (!dateGroups.containsKey(dataString)) {
                            adapter.addItemGroup(commentGroup, null);
                            dateGroups.put(dataString, commentGroup);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            protected void onSuccess(Object bookClubCommentPage) throws Exception {
                handleResult((BookClubCommentPage) bookClubCommentPage);
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // Only a first-page failure shows the error view.
                if (getSortType() == 1) {
                    showError(e);
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                isLoading = false;
                closeProgressDialog();
                listView.setTopRefreshComplete();
                listView.setBottomRefreshComplete();
                // All groups are expanded again after every load, success or failure, so newly
                // added days appear open.
                for (int i = 0; i < adapter.getGroupCount(); i++) {
                    listView.expandGroup(i);
                }
            }
        }.execute();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        if (adapter == null) {
            return true;
        }
        // Returns true in every case, so the list treats the tap as handled; the tapped indices
        // are kept for executeEvent.
        BookClubComment data = adapter.getChild(groupPosition, childPosition).getData();
        if (data == null) {
            return true;
        }
        selectedGroup = groupPosition;
        selectedChild = childPosition;
        final String url = UrlInfo.makeCheckTokenUrl("http://m.reader.example/client/community/detail/postId/", data.getCommentId());
        startActivity(WebViewActivity.createIntent(getActivity(), data.getBook().getTitle(), url, false));
        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        // Returning false lets the list expand or collapse the group as usual.
        return false;
    }

    @Override
    public void onGroupExpand(int groupPosition) {

    }

    @Override
    public void onGroupCollapse(int groupPosition) {

    }

    @Override
    public View createGroupView() {
        // Inflates the header view that the list uses for its pinned group row.
        return getActivity().getLayoutInflater().inflate(R.layout.item_book_comment_group, null);
    }

    @Override
    public void bindGroupView(View view, int groupPosition) {
        // Nothing is bound while the adapter has no groups, and a negative position is treated as
        // the first group.
        if (adapter.getGroupCount() <= 0) return;
        groupPosition = groupPosition < 0 ? 0 : groupPosition;
        TextView textView = (TextView) view.findViewById(R.id.item_book_comment_group_tv);
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        CommentGroup data = adapter.getGroup(groupPosition).getData();
        // Both days are compared as yyyyMMdd integers: equal values show "今天", and a match with
        // the previous calendar day shows "昨天".
        long nowDay = Integer.parseInt(format.format(new Date(System.currentTimeMillis())));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        long yesterdayDay = Integer.parseInt(format.format(yesterday.getTime()));
        String lastDay = format.format(new Date(data.getDate()));
        long eveDay = Integer.parseInt(lastDay);
        String text;
        if (nowDay == eveDay) {
            text = "今天";
        } else if (yesterdayDay == eveDay) {
            text = "昨天";
        } else {
            // Other days are shown by splitting the yyyyMMdd string into a 4-digit year, a 2-digit
            // month and a 2-digit day, each followed by 年, 月 or 日.
            text = lastDay.substring(0, 4) + "年" + lastDay.substring(4, 6) + "月" + lastDay.substring(6) + "日";
        }
        textView.setText(text);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_club_by_create;
    }

    @Override
    public void onRefresh() {
        // Pull-down refresh reloads page 1 with the dialog.
        loadPage(1, true);
    }

    @Override
    public boolean onLoadMore() {
        // Returns false without loading once the last response was marked as the end; otherwise it
        // asks for currentPage + 1 and returns true.
        if (hasNoMore) {
            return false;
        }
        loadPage(currentPage + 1, false);
        return true;
    }
}
