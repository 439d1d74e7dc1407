/*
 * Lists the comments written by one user in a pull-to-refresh list, paging through
 * LoadCommentsTask. The user id from the intent also picks the title, depending on whether it
 * matches the user stored in AppPreferences. Top refresh reloads page 1, and bottom refresh asks
 * for the next page until a response marks the end. The loading flag keeps one request in flight.
 * Tapping a comment opens a screen chosen by the comment's type.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import app.data.UrlInfo;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.adapter.PersonHomePageCommentAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.CommentItem;
import com.pelverix.model.CommentPage;
import com.pelverix.model.UserInfo;
import com.pelverix.task.LoadCommentsTask;
import com.pelverix.util.AppPreferences;

import java.util.List;

import roboguice.inject.InjectView;

/**
 * 评论列表
 */
public class PersonHomePageCommentListActivity extends SupperActivity
        implements AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {
    private String userId;
    /**
     * isLastPage comes from the last response's end flag and stops bottom refreshes. loading is
     * true from the moment a request starts until its onFinally.
     */
    private boolean isSelf, isLastPage, loading;
    /**
     * The last page that returned comments; top refresh resets it to 1.
     */
    private int pageIndex = 1;

    @InjectView(R.id.act_ph_comment_list)
    PullToRefreshListView commentListView;
    private PersonHomePageCommentAdapter adapter;

    public static Intent newIntent(Context context, String userId) {
        Intent intent = new Intent(context, PersonHomePageCommentListActivity.class);
        intent.putExtra("userId", userId);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // userId is read here and reused by every loadComments call. isSelf stays false when no
        // user info is stored.
        userId = getIntent().getStringExtra("userId");
        UserInfo userInfo = AppPreferences.getUserInfo();
        if (userInfo != null) {
            isSelf = userId.equals(userInfo.getUserID());
        }
        String title = isSelf ? "我的评论" : "TA的评论";
        return new ActionBarConfig(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PersonHomePageCommentAdapter(this);
        commentListView.setAdapter(adapter);
        commentListView.setOnItemClickListener(this);
        commentListView.setOnRefreshListener(this);
        loadComments(pageIndex, true);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_ph_comment;
    }

    @Override
    public void onTopRefresh() {
        pageIndex = 1;
        loadComments(pageIndex, false);
    }

    @Override
    public boolean onBottomRefresh() {
        // Returning false tells the list there is nothing more to load.
        if (isLastPage) {
            return false;
        }
        loadComments(pageIndex + 1, false);
        return true;
    }

    private void loadComments(int page, final boolean showDialog) {
        if (loading) {
            return;
        }
        // Set before execute, so a call made before the task starts is already rejected.
        loading = true;
        new LoadCommentsTask(this, userId, page) {

            @Override
            protected void onSuccess(Object o) throws Exception {
                handleComments((CommentPage) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showDialog) {
                    showProgressDialog("正在加载...");
                }
            }

            protected void handleComments(CommentPage commentPage) throws Exception {
                super.onSuccess(commentPage);
                // isLastPage is updated even for an empty page, while pageIndex advances only when
                // comments arrive. Page 1 replaces the list and later pages append to it.
                isLastPage = commentPage.isEnd();
                List<CommentItem> commentItemList = commentPage.getTrans();
                if (commentItemList == null || commentItemList.size() == 0) {
                    return;
                }
                pageIndex = getPage();
                if (getPage() == 1) {
                    adapter.clearData();
                }

                for (CommentItem commentItem : commentItemList) {
                    adapter.addData(commentItem, null);
                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (showDialog) {
                    closeProgressDialog();
                }
                loading = false;
                // Both refresh indicators are ended whichever gesture started the request, on
                // success or failure.
                commentListView.setTopRefreshComplete();
                commentListView.setBottomRefreshComplete();
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
        // Header rows of the list are subtracted; a click on a header is ignored.
        int position = i - commentListView.getHeaderViewsCount();
        if (position < 0) {
            return;
        }
        CommentItem commentItem = (CommentItem) adapter.getItemAt(position).getValue();
        openComment(commentItem);
    }

    private void openComment(CommentItem commentItem) {
        if (commentItem == null) {
            return;
        }
        int commentType = commentItem.getCommentType();
        String id = commentItem.getId();
        String fromRef = PersonHomePageCommentListActivity.class.getName();
        Intent intent;
        // Types 0 and 1 open a web page whose URL UrlInfo.makeCheckTokenUrl builds from a fixed
        // host and the comment id. Types 2 and 3 open the discussion detail, and every other type
        // opens the chapter discussion with the chapter name.
        switch (commentType) {
            case 0:
            case 1:
                String host = "https://m.reader.example/client/community/detail/postId/";
                String url = UrlInfo.makeCheckTokenUrl(host, id);
                intent = WebViewActivity.createIntent(this,
                        commentItem.getName(), url, false);
                break;
            case 2:
            case 3:
                intent = DiscussDetailActivity.buildDetailIntent(this, id, fromRef);
                break;
            default:
                intent = DiscussDetailActivity.buildChapterIntent(this, id, commentItem.getChapterName(), fromRef);
                break;
        }
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.release();
        }
    }
}
