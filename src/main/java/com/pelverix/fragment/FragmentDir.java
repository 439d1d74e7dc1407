/*
 * Shows a book's chapter directory and either returns the chosen chapter to the caller or opens
 * the reader with it. ChapterListTask loads the chapters without a server update when the view is
 * created and with one on pull-down. Each result replaces the adapter rows and scrolls to the
 * chapter given in the arguments. The task yields two lists: chapterList holds every row,
 * including entries of type 1, and chapters is cached for the reading activity and shares its
 * index space with chapter_index and the index sent back. mapToVisibleIndex and mapToChapterIndex
 * convert between the two index spaces whenever the list sizes differ.
 */
package com.pelverix.fragment;

import com.pelverix.util.ToastUtil;

import holder.ItemState;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;

import com.core.sdk.ui.listview.PullToRefreshListView;
import com.pelverix.R;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.adapter.ChapterInfoAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.base.SupperApplication;
import com.pelverix.model.Book;
import com.pelverix.model.BookChapter;
import com.pelverix.task.ChapterListTask;

import com.pelverix.core.ThemeManager;

import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class FragmentDir extends SuperFragment implements AdapterView.OnItemClickListener, PullToRefreshListView.RefreshListener {

    @InjectView(R.id.act_book_dir_list_lv)
    PullToRefreshListView listView;

    private List<com.pelverix.core.BookChapter> chapters;
    private ArrayList<com.pelverix.core.BookChapter> chapterList;
    ChapterInfoAdapter adapter = null;
    private int initialIndex = 0;

    Book book = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getArguments().get("data");
        // A position in the chapters list; mapToVisibleIndex turns it into a row before that row
        // is highlighted.
        initialIndex = getArguments().getInt("chapter_index");
    }

    @Override
    public boolean onBottomRefresh() {
        // Pull-up refresh is not handled.
        return false;
    }

    @Override
    public void onTopRefresh() {
        // Pull-down asks the task to update from the server; the initial load in onViewCreated
        // does not.
        loadChapters(true);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.getInstance().registerView(this.getGlobalView());
        adapter = new ChapterInfoAdapter(getActivity(), book);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnRefreshListener(this);
        loadChapters(false);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.destory();
        ThemeManager.getInstance().unregisterView(this.getGlobalView());
    }

    private void loadChapters(final boolean updateFromServer) {
        new ChapterListTask(getActivity(), book, updateFromServer) {

            @Override
            protected void onSuccess(Object t) throws Exception {
                ArrayList<com.pelverix.core.BookChapter> list = (ArrayList<com.pelverix.core.BookChapter>) t;
                handleResult(list);
            }

            protected void handleResult(ArrayList<com.pelverix.core.BookChapter> list) throws Exception {
                // An empty result leaves the current rows in place; onFinally still ends the top
                // refresh.
                if (list == null || list.size() == 0) {
                    return;
                }
                if (isFromServer()) {
                    //在线加载完成
                    ToastUtil.show(SupperApplication.getInstance(), "更新成功");
                }
                chapterList = list;
                // chapters must be set before mapToVisibleIndex runs, because that method reads
                // both lists.
                chapters = getChapters();
                BookReadingActivityNew.cacheChapters(book.getBookID(), chapters);
                int initIdx = mapToVisibleIndex(initialIndex);
                FragmentDir.this.adapter.clearItems();
                int j = 0;
                for (com.pelverix.core.BookChapter item : list) {
                    // The first flag marks the initial row; the second is false only for the last
                    // row.
                    FragmentDir.this.adapter.addItem(item, new ItemState((j == initIdx), (j != list.size() - 1)));
                    j = j + 1;
                }
                // Clamps the scroll target: with 10 rows, an initIdx of 12 becomes 9, and a
                // negative value becomes 0.
                int sel = initIdx >= list.size() ? (list.size() - 1) : initIdx;
                if (sel < 0) {
                    sel = 0;
                }
                FragmentDir.this.listView.setAdapter(FragmentDir.this.adapter);
                FragmentDir.this.listView.setSelection(sel);
                FragmentDir.this.adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                listView.setTopRefreshComplete();
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long arg3) {
        // The scan stops at the first entry that is not of type 1 or has no book. If only type-1
        // entries follow the click, index ends at chapterList.size(), which mapToChapterIndex
        // tolerates. Example: with types 1, 1, 0, a click on row 0 gives index 2.
        int index;
        // 跳过类型为 1 的条目，定位到其后的第一个章节
        for (index = position - listView.getHeaderViewsCount(); index < chapterList.size(); index++) {
            BookChapter chapter = chapterList.get(index).getBook();
            if (chapter == null) {
                break;
            }
            if (chapter.getType() != 1) {
                break;
            }
        }
        try {
            String from = null;
            // from decides between opening the reader directly and returning a result; a missing
            // value takes the result path, because equalsIgnoreCase(null) is false.
            if (getArguments() != null) {
                from = getArguments().getString("ACTION_FROM");
            }
            int mapToChapterIndex = mapToChapterIndex(index);
            if ("ACTION_FROM_BOOK_DETAIL".equalsIgnoreCase(from)) {
                Intent intent = BookReadingActivityNew.createIntentFromBookDetail(getActivity(), book);
                intent.putExtra("WHAT_SEL_INDEX", mapToChapterIndex);
                startActivity(intent);
                getActivity().finish();
            } else {
                Intent intent = new Intent();
                intent.putExtra("index", mapToChapterIndex);
                intent.setAction("ACTION_BOOK_DIR");
                getActivity().setResult(Activity.RESULT_OK, intent);
                getActivity().finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for the chapter's row by searching chapterList from chapterIndex onward. Example: with
     * row types 1, 0, 0, 1, 0 and chapterIndex 2, it returns 4 when isSameChapter matches there.
     * When nothing matches, when a list is missing, or when the sizes are equal, the index is
     * returned unchanged.
     */
    private int mapToVisibleIndex(int chapterIndex) {
        if (this.chapters == null || this.chapterList == null || this.chapters.size() == this.chapterList.size()) {
            return chapterIndex;
        }
        com.pelverix.core.BookChapter selectedChapter = this.chapters.get(chapterIndex);
        int ret = chapterIndex;
        for (int i = chapterIndex; i < this.chapterList.size(); i++) {
            com.pelverix.core.BookChapter current = this.chapterList.get(i);
            if (selectedChapter.isSameChapter(current)) {
                ret = i;
                break;
            }
        }
        return ret;
    }

    /**
     * Subtracts the type-1 rows at or before index. Example: with types 1, 0, 0, 1, 0 and index 4,
     * two such rows give 2; the result is never below 0.
     */
    private int mapToChapterIndex(int index) {
        if (this.chapters == null || this.chapterList == null || this.chapters.size() == this.chapterList.size()) {
            return index;
        }
        int ret = index;
        for (int i = 0; i <= index; i++) {
            if (i >= this.chapterList.size()) {
                break;
            }
            BookChapter current = this.chapterList.get(i).getBook();
            if (current.getType() == 1) {
                ret--;
            }
        }
        return ret >= 0 ? ret : 0;
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_dir_book_mark_note;
    }
}
