/*
 * Lists the bookmarks of one book, passed in the arguments under "data", and lets the user jump to
 * one or delete it. loadBookmarks runs on every resume and whenever a delete task reports success,
 * rebuilding the adapter from BookmarkListTask's result with three rows per bookmark. Choosing a
 * row sets the activity's result to that bookmark and finishes the activity. Deleting goes through
 * BookmarkDeleteTask by uuid, from either the swipe menu or the popup's delete button. The root
 * view is registered with ThemeManager while the view exists, and the empty-state icon and the
 * menu colors follow the night theme.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelverix.R;
import com.pelverix.adapter.BookmarkAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.task.BookmarkDeleteTask;
import com.pelverix.task.BookmarkListTask;

import com.pelverix.core.ThemeManager;

import java.util.List;

import roboguice.inject.InjectView;

public class FragmentBookmark extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    @InjectView(R.id.act_book_mark_note_root_layout)
    RelativeLayout rootLayout;

    @InjectView(R.id.act_book_mark_note_lv)
    SwipeMenuListView listView;

    BookmarkAdapter adapter = null;

    Book book = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments holding a Book under "data"; loadBookmarks reads its book id.
        book = (Book) getArguments().get("data");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ThemeManager.getInstance().registerView(this.getGlobalView());
        adapter = new BookmarkAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setMenuCreator(menuCreator);
        listView.setOnMenuItemClickListener(menuItemClickListener);
        listView.setOnItemClickListener(this);
        listView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Keeps the parent from intercepting this list's touch events so that swipe
                // gestures reach the list; returning false leaves normal handling in place.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, not only when the view is created.
        loadBookmarks();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.release();
        ThemeManager.getInstance().unregisterView(this.getGlobalView());
    }

    private void loadBookmarks() {
        new BookmarkListTask(getActivity(), book.getBookID()) {

            @Override
            protected void onSuccess(Object t) throws Exception {
                List<BookGroupInfo> list = (List<BookGroupInfo>) t;
                handleResult(list);
            }

            protected void handleResult(List<BookGroupInfo> list) throws Exception {
                removeEmptyView();
                // Cleared in both cases, so a deleted last bookmark leaves no row behind.
                adapter.clearAll();
                // An empty result shows the empty view, with the night icon when the theme name is
                // "night".
                if (list == null || list.size() == 0) {
                    int rId = (ThemeManager.getInstance().getThemeName().equals("night") ? R.drawable.without_icon_read_mark_n : R.drawable.without_icon_read_mark);
                    setEmptyContent(rId, "暂无书签", "添加书签,阅读不掉档", true);
                    addEmptyView(rootLayout);
                    adapter.notifyDataSetChanged();
                } else {
                    // Each bookmark becomes three consecutive rows: the original, a copy with item
                    // type 1 and a copy with item type 2. Example: 2 bookmarks give 6 rows, with
                    // the second bookmark starting at row 3; only the final type-2 row has its
                    // divider turned off.
                    for (int i = 0; i < list.size(); i++) {
                        BookGroupInfo itemOfList = list.get(i);
                        adapter.appendItem(itemOfList, null);

                        BookGroupInfo topItem = copyBookmark(itemOfList);
                        topItem.setItemType(1);
                        adapter.appendItem(topItem, null);

                        BookGroupInfo bottomItem = copyBookmark(itemOfList);
                        bottomItem.setItemType(2);
                        if (i == list.size() - 1) {
                            bottomItem.setShowDivider(false);
                        }
                        adapter.appendItem(bottomItem, null);
                    }
                    listView.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }

    /**
     * Builds a new object from the bookmark's fields, so the row copies can take their own item
     * type and divider flag without changing the original. Neither of those is a constructor
     * argument, so the caller sets them.
     */
    private BookGroupInfo copyBookmark(BookGroupInfo bookGroupInfo) {
        return new BookGroupInfo(bookGroupInfo.getUuid(), bookGroupInfo.getBookId(), bookGroupInfo.getChapterIndex(), bookGroupInfo.getScale(),
                bookGroupInfo.getTitle(), bookGroupInfo.getShowableIndex(), bookGroupInfo.getIndexOfShowable(), bookGroupInfo.getDescStr(), bookGroupInfo.getOpState(),
                bookGroupInfo.getLastModifyTime());
    }

    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // Rows of view type 0 or 2 get no swipe menu; any other view type gets a 50dp delete
            // button colored by theme.
            if (menu.getViewType() == 0 || menu.getViewType() == 2) {
                return;
            }
            boolean isNight = ThemeManager.getInstance().getThemeName().equals("night") ;
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    getActivity());
            deleteItem.setWidth(DensityUtil.dip2px(FragmentBookmark.this.getActivity(), 50));
            ColorDrawable cd = new ColorDrawable(Color.rgb(239, 98, 98));
            deleteItem.setBackground(isNight? new ColorDrawable(Color.rgb(0x99, 0x37, 0x2e)):cd);
            // The newline stacks the title's two characters vertically in the narrow button.
            deleteItem.setTitle("删\n除");
            int rfontColor = Color.rgb(0xFF, 0xFF, 0xFF);
            deleteItem.setTitleColor(isNight? Color.rgb(0x10, 0x14, 0x18):rfontColor);
            deleteItem.setTitleSize(13);
            menu.addMenuItem(deleteItem);
        }
    };

    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // Converts the list position to an adapter index. All three rows of a bookmark carry
            // its uuid, so swiping any of them deletes that bookmark.
            BookGroupInfo bookGroupInfo = (BookGroupInfo) adapter.getWrapper(position - listView.getHeaderViewsCount()).getData();
            deleteBookmark(bookGroupInfo.getUuid());
            return true;
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Stored so that the popup's buttons in onClick act on the last clicked row.
        int sel = position - listView.getHeaderViewsCount();
        this.selectedIndex = sel;
        returnSelectedBookmark(sel);
    }

    int selectedIndex = 0;

    /**
     * Acts on selectedIndex, which stays 0 until a row is clicked.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.popup_book_mark_edit_start_to_tv) {
            dismissPopupWindow();
            returnSelectedBookmark(selectedIndex);
        } else if (v.getId() == R.id.popup_book_mark_edit_del_tv) {
            dismissPopupWindow();
            BookGroupInfo bookGroupInfo = (BookGroupInfo) adapter.getWrapper(selectedIndex).getData();
            deleteBookmark(bookGroupInfo.getUuid());
        }
    }

    /**
     * Clamps the index into 0 to count - 1, so with 5 rows an index of 7 becomes 4. Any exception
     * from the lookup or the result calls is caught and printed.
     */
    private void returnSelectedBookmark(int selectedIndex) {
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        if (selectedIndex >= adapter.getCount()) {
            selectedIndex = adapter.getCount() - 1;
        }

        try {
            BookGroupInfo bookGroupInfo = (BookGroupInfo) adapter.getWrapper(selectedIndex).getData();
            Intent intent = new Intent();
            // The caller receives the bookmark under "data", with action ACTION_BOOK_MARK and
            // RESULT_OK.
            intent.setAction("ACTION_BOOK_MARK");
            intent.putExtra("data", bookGroupInfo);
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void deleteBookmark(String bookmarkID) {
        new BookmarkDeleteTask(getActivity(), bookmarkID) {

            @Override
            protected void onSuccess(Object t) throws Exception {
                Boolean val = (Boolean) t;
                handleResult(val);
            }

            // Reloads the whole list whatever Boolean the task returned.
            protected void handleResult(Boolean t) throws Exception {
                loadBookmarks();
            }
        }.execute();
    }

    @Override
    protected int getContentView() {
        return R.layout.fg_book_mark_note;
    }
}
