/*
 * Shows hot search keywords in a grid, loaded by a background task behind a progress dialog. The
 * task turns each returned string into a SearchKeyword and adds it to the adapter. The adapter is
 * then notified in onFinally. Tapping a cell saves that keyword to the search history and opens
 * the search results list for it.
 */
package com.pelverix.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.adapter.BookSearchAdapterNew;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.SearchKeyword;
import com.pelverix.task.BookHotKeysLoadTask;
import com.pelverix.task.LoadSearchHistoryTask;

import java.util.ArrayList;

import roboguice.inject.InjectView;

public class BookSearchLookMoreKeyActivity extends SupperActivity implements AdapterView.OnItemClickListener {

    @InjectView(R.id.act_book_search_hot_look_more_key_gv)
    GridView keywordGrid;

    BookSearchAdapterNew keywordAdapter = null;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("关键词列表");
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_search_look_more_key;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        keywordAdapter = new BookSearchAdapterNew(this);
        keywordGrid.setAdapter(keywordAdapter);
        keywordGrid.setOnItemClickListener(this);

        loadHotKeys(this);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Each cell's data is the SearchKeyword that handleKeys created from the task's string.
        SearchKeyword keyword = keywordAdapter.getItem(position).getData();
        String str = keyword.getStr();

        // Stores the keyword in the search history before opening the results, so a tap from this
        // grid counts as a search.
        LoadSearchHistoryTask.addSearchHistory(str);

        startActivity(BookListActivity.searchIntent(this, str));

    }

    private void loadHotKeys(Context context) {
        new BookHotKeysLoadTask(context) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // The cast expects the task to deliver a list of strings.
                handleKeys((ArrayList<String>) o);

            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("加载中...");
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                // The notification runs in onFinally, so the grid redraws after every load. This
                // includes an empty response, which has cleared it.
                keywordAdapter.notifyDataSetChanged();
            }

            protected void handleKeys(ArrayList<String> keys) throws Exception {

                // Clearing comes before the empty check, so a null or empty result leaves the grid
                // blank rather than showing old keywords.
                keywordAdapter.clearItems();
                if (keys == null || keys.size() == 0) {
                    return;
                }

                if (keywordAdapter == null) {
                    return;
                }
                // Each string becomes its own cell; repeated strings are not merged.
                for (String str : keys) {
                    SearchKeyword keyword = new SearchKeyword(str);
                    keywordAdapter.addItem(keyword, null);
                }
            }
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (keywordAdapter != null) {
            keywordAdapter.destory();
        }
    }
}
