/*
 * Shows a list of recommended books and lets the user save the whole list to the bookshelf in one
 * step. Two modes exist, chosen from the launching intent. With an "ids" extra, BooksByIdsTask
 * fetches those books and the "title" extra becomes the header. Without it, the preference tag id
 * stored in AppPreferences picks both the header and the GetNewBooksTask query. Both load paths
 * fill the shared adapter and the books field, and download-all hands that field to SaveBooksTask.
 */
package com.pelverix.activity;

import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import app.ui.holder.ToggleState;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.ui.adapter.ListItem;
import com.pelverix.R;
import com.pelverix.adapter.BookListAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.model.Book;
import com.pelverix.task.BooksByIdsTask;
import com.pelverix.task.GetNewBooksTask;
import com.pelverix.task.SaveBooksTask;
import com.pelverix.util.AppPreferences;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * 分频道推荐
 */
public class RecommendBookListActivity extends SupperActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {

    @InjectView(R.id.act_pf_list)
    ListView bookListView;

    @InjectView(R.id.act_pf_list_btn_download_all)
    Button downloadAllButton;

    /**
     * Parent layout that the load tasks hand to the empty and error views.
     */
    @InjectView(R.id.act_pf_root)
    RelativeLayout rootLayout;

    /**
     * Holds the list from the most recent non-empty load and stays null until one arrives.
     * Download-all sends exactly this list.
     */
    List<Book> books;

    BookListAdapter adapter = null;

    /**
     * Assigned only in onActionBarCreate, and only when there is no title extra. The type-based
     * load in onCreate reads it, so it stays -1 unless that hook has run first.
     */
    int selectedPreferenceId = -1;

    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, RecommendBookListActivity.class);
        return intent;
    }

    /**
     * The title appears in the action bar as given. The ids extra makes onCreate fetch those books
     * instead of the preference channel.
     */
    public static Intent createIntentWithIds(Context context, String ids,
            String title) {
        Intent intent = new Intent(context, RecommendBookListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("ids", ids);
        return intent;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // The "title" extra, though held in a variable named ids, picks the header. When it is
        // non-empty it is used verbatim. Otherwise the stored tag id maps to a fixed title, e.g.
        // 22 gives the publishing title.
        String ids = getIntent().getStringExtra("title");
        String title = null;
        if (StringUtil.isNotEmpty(ids)) {
            title = ids;
        } else {
            selectedPreferenceId = AppPreferences.getHobbyLastSendTagId();
            title = getPreferenceTitle(selectedPreferenceId);
        }
        return new ActionBarConfig(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new BookListAdapter(this);
        bookListView.setAdapter(adapter);
        bookListView.setOnItemClickListener(this);
        downloadAllButton.setOnClickListener(this);
        downloadAllButton.setTextColor(Color.WHITE);
        downloadAllButton.setBackgroundDrawable(createRoundedDrawable(8.0F, 0));
        // An empty or missing ids extra falls back to the preference channel, using the tag id
        // read while the action bar was built.
        String ids = getIntent().getStringExtra("ids");
        if (StringUtil.isEmpty(ids)) {
            loadBooksByType(this, selectedPreferenceId);
        } else {
            loadBooksByIds(RecommendBookListActivity.this, ids);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        adapter.destory();
    }

    @Override
    protected int getContentView() {
        return R.layout.act_preference_list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        // Adapter items wrap their model. Only rows whose data is a Book open the details page,
        // with this class's simple name passed as the source.
        ListItem data = (ListItem) adapter.getItem(position).getData();
        if (data instanceof Book) {
            Book book = (Book) data;
            Intent intent = BookDetailsActivity.createIntent(this, book,
                    getClass().getSimpleName());
            startActivity(intent);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == downloadAllButton) {
            // With no rows loaded there is nothing to save, so the tap is ignored. Rows and books
            // are set in the same success branch, so a non-zero count means books holds that list.
            if (adapter.getCount() == 0) {
                return;
            }
            downloadAllBooks(RecommendBookListActivity.this, books);
        }
    }

    private void downloadAllBooks(Context context, List<Book> data) {
        MobclickAgent.onEventValue(this, "PV_PFBOOKS_BY_DOWNLOAD_ALL",
                new HashMap<String, String>(), 1);
        // The button is disabled before the task runs so repeated taps start no second save. On
        // failure it is re-enabled so the user can retry. On success the bookshelf is told to
        // reload and this page closes.
        new SaveBooksTask(context, data) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                // The Boolean result is not inspected, so any successful completion shows the
                // success toast and finishes.
                onDownloadAllSaved((Boolean) result);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                downloadAllButton.setEnabled(false);
            }

            protected void onDownloadAllSaved(Boolean resultCode)
                    throws Exception {
                super.onSuccess(resultCode);
                BookShelfFragment.sendReloadEvent();
                ToastUtil.show(getContext(), "下载成功");
                finish();
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                ToastUtil.show(getContext(), "下载失败，请点击重试!");
                downloadAllButton.setEnabled(true);
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
            }
        }.execute();
    }

    private void loadBooksByIds(Context context, String ids) {
        // Loads specific books by their ids and shows a progress dialog for the duration of the
        // request.
        new BooksByIdsTask(context, ids) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在加载书籍...");
            }

            @Override
            protected void onSuccess(List<Book> data) throws Exception {
                showBooks(data);
            }

            protected void showBooks(List<Book> data) throws Exception {
                super.onSuccess(data);
                removeErrorView();
                // A null or empty result hides download-all and shows the empty message in place
                // of the list.
                if (data == null || data.size() == 0) {
                    downloadAllButton.setVisibility(View.GONE);
                    setEmptyText("抱歉o(╯□╰)o", "还没有相关内容哟");
                    showEmptyView(rootLayout);
                } else {
                    downloadAllButton.setVisibility(View.VISIBLE);
                    int size = data.size();
                    // Every book is appended with an all-false toggle state, after any rows the
                    // adapter already holds.
                    for (int i = 0; i < size; i++) {
                        adapter.addItem(data.get(i),
                                new ToggleState(false, false));
                    }
                    // This path refreshes the list right here. The type-based loader defers the
                    // refresh to onFinally instead.
                    adapter.notifyDataSetChanged();
                    books = data;
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                // A failure swaps in the error view and hides download-all, so the save button
                // never appears without loaded books.
                showErrorView(rootLayout, e);
                downloadAllButton.setVisibility(View.GONE);
                ToastUtil.show(getContext(), "数据加载异常");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The dialog is closed in onFinally so it disappears on both success and failure.
                closeProgressDialog();
            }
        }.execute();
    }

    private void loadBooksByType(Context context, int selectedPreference) {
        // Loads books for a preference tag id. The task reports an untyped result, which is cast
        // to a book list.
        new GetNewBooksTask(context, selectedPreference) {

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在加载书籍...");
            }

            @Override
            protected void onSuccess(Object data) throws Exception {
                showBooks((List<Book>) data);
            }

            protected void showBooks(List<Book> data) throws Exception {
                super.onSuccess(data);
                removeErrorView();
                if (data == null || data.size() == 0) {
                    downloadAllButton.setVisibility(View.GONE);
                    setEmptyText("抱歉o(╯□╰)o", "还没有相关内容哟");
                    showEmptyView(rootLayout);
                } else {
                    downloadAllButton.setVisibility(View.VISIBLE);
                    int size = data.size();
                    for (int i = 0; i < size; i++) {
                        adapter.addItem(data.get(i),
                                new ToggleState(false, false));
                    }
                    // The adapter is not refreshed here. onFinally refreshes it once, on both
                    // success and failure.
                    books = data;
                }
            }

            @Override
            protected void onException(Exception e) throws RuntimeException {
                super.onException(e);
                showErrorView(rootLayout, e);
                downloadAllButton.setVisibility(View.GONE);
                ToastUtil.show(getContext(), "数据加载异常");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                closeProgressDialog();
            }
        }.execute();
    }

    /**
     * Maps a tag id to a header: 1 male, 2 female, 22 publishing, 3 featured. Any other id,
     * including the default -1, keeps the male title.
     */
    private String getPreferenceTitle(int preference) {
        String title = "男生偏好推荐";
        switch (preference) {
        case 1:
            title = "男生偏好推荐";
            break;
        case 2:
            title = "女生偏好推荐";
            break;
        case 22:
            title = "出版偏好推荐";
            break;
        case 3:
            title = "精品推荐";
            break;
        }
        return title;
    }
}
