/*
 * Tabbed pager screen for one book, titled with the book's name. Its pages come from a
 * FragmentDirAdapter built from the intent's Book, chapter index and the intent itself. The two
 * factory methods differ only in the action string they set. The root view is registered with
 * ThemeManager in onCreate and unregistered in onDestroy, and resume and pause are forwarded to
 * MobclickAgent, DroidUtil and AnalyticsHelper.
 */
package com.pelverix.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelverix.core.ThemeManager;

import com.core.sdk.ui.adapter.BaseTabPagerAdapter;
import com.pelverix.R;
import com.pelverix.adapter.FragmentDirAdapter;
import com.pelverix.base.SuperTablePagerActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.util.AnalyticsHelper;
import com.pelverix.util.DroidUtil;
import com.umeng.analytics.MobclickAgent;

import roboguice.inject.InjectView;

public class BookDirNewActivity extends SuperTablePagerActivity
        implements View.OnClickListener {

    @InjectView(R.id.act_tabhost_bar_title)
    TextView titleView;

    @InjectView(R.id.act_tabhost_back_layout)
    View backView;

    @Override
    protected BaseTabPagerAdapter createAdapter() {
        // The base pager activity gets its adapter through this hook, which builds it from the
        // launching intent.
        return createDirAdapter();
    }

    public static Intent createReadingIntent(Context context, Book book, int index) {
        Intent intent = new Intent(context, BookDirNewActivity.class);
        intent.putExtra("data", book);
        // The action marks the reading entry; createDetailIntent sets the detail action with the
        // same extras.
        intent.setAction("ACTION_FROM_BOOK_READING");
        intent.putExtra("chapter_index", index);
        return intent;
    }

    public static Intent createDetailIntent(Context context, Book book, int index) {
        Intent intent = new Intent(context, BookDirNewActivity.class);
        intent.setAction("ACTION_FROM_BOOK_DETAIL");
        intent.putExtra("data", book);
        intent.putExtra("chapter_index", index);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        SupperActivity.setImmersiveStatusBar(this);
        super.onCreate(savedInstanceState);
        ThemeManager.getInstance().registerView(getGlobalView());
        Book book = (Book) getIntent().getSerializableExtra("data");
        // Line breaks are stripped so a multi-line book title shows as one line.
        titleView.setText(book.getBookTitle().replace("\n", "").replace("\r", ""));
        backView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The back area only finishes this screen.
        if (v == backView) {
            finish();
        }
    }

    /**************************************
     统计
     **************************************/

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
        DroidUtil.notifyWaiTuiResume(this);
        AnalyticsHelper.init(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
        DroidUtil.notifyWaiTuiPause(this);
        AnalyticsHelper.onPause(this);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_tabhost_new;
    }

    @Override
    protected int getItemLayout() {
        return R.layout.item_tab_custom;
    }

    protected FragmentDirAdapter createDirAdapter() {
        Book book = (Book) getIntent().getSerializableExtra("data");
        // A missing chapter index defaults to 0.
        int index = getIntent().getIntExtra("chapter_index", 0);
        // The whole intent is passed on, so the adapter also receives the action that marks which
        // factory started the screen.
        return new FragmentDirAdapter(getSupportFragmentManager(), book, this, index, getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ThemeManager.getInstance().unregisterView(getGlobalView());
    }
}
