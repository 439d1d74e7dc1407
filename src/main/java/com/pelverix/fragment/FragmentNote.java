/*
 * Lists the notes of one book, passed in the arguments, in a swipe list. The notes are reloaded on
 * every resume through SyncPageRecordTask, and each note becomes three adapter rows. Tapping a row
 * hands that note back to the hosting activity as its result and finishes it. The swipe menu or
 * the popup delete option removes the note through DeleteNoteTask and then reloads the list.
 * Loading and deleting share the loading flag, so while a load runs, new loads and deletes are
 * ignored, and currentPosition carries the last tapped row to the popup handlers in onClick.
 */
package com.pelverix.fragment;

import commonutil.DensityUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;

import app.reader.PageBuilder;

import com.pelverix.core.ThemeManager;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.pelverix.R;
import com.pelverix.adapter.PageInfoPositionRecordAdapter;
import com.pelverix.base.SuperFragment;
import com.pelverix.model.Book;
import com.pelverix.model.BookNote;
import com.pelverix.task.DeleteNoteTask;
import com.pelverix.task.SyncPageRecordTask;

import java.util.List;

import roboguice.inject.InjectView;

public class FragmentNote extends SuperFragment implements View.OnClickListener, AdapterView.OnItemClickListener {


    @InjectView(R.id.act_book_mark_note_root_layout)
    RelativeLayout rootLayout;

    @InjectView(R.id.act_book_mark_note_lv)
    SwipeMenuListView noteListView;

    /**
     * Rows for the list, created in onViewCreated and destroyed in onDestroyView; every note
     * contributes three of its items.
     */
    PageInfoPositionRecordAdapter adapter;

    /**
     * Set from the arguments in onCreate and read by loading and both delete paths, so the
     * fragment must be given a Book under the key "data".
     */
    Book book = null;


    /**
     * Builds the swipe menu per row view type: only rows outside types 0 and 2 get a single delete
     * item, coloured by the current theme.
     */
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {

        @Override
        public void create(SwipeMenu menu) {
            // Returning before adding an item leaves the menu empty when getViewType() is 0 or 2, so those
            // rows get no delete button.
            if (menu.getViewType() == 0 || menu.getViewType() == 2) {
                return;
            }
            boolean isNight = ThemeManager.getInstance().getCurrentTheme().equals("night");
            SwipeMenuItem item = new SwipeMenuItem(getActivity());
            // 40 dp is converted to pixels for the screen density, so the button keeps its
            // physical width across devices.
            item.setWidth(DensityUtil.dip2px(getActivity(), 40.0F));
            ColorDrawable delDrawable = new ColorDrawable(Color.rgb(0xEF, 0x62, 0x62));

            item.setBackground((isNight?new ColorDrawable(0xFF99372E):delDrawable));
            // The newline stacks the two characters of the label vertically to fit the narrow
            // button.
            item.setTitle("删\n除");
            int whiteColor = Color.rgb(0xFF, 0xFF, 0xFF);
            item.setTitleColor((isNight?0xFF101418:whiteColor));

            item.setTitleSize(13);
            menu.addMenuItem(item);
        }
    };


    /**
     * Handles the delete item of the swipe menu; position is a list position, so header rows are
     * subtracted before the adapter lookup.
     */
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            // While a load is running the tap is dropped, so no delete starts against rows that
            // are about to be rebuilt.
            if (loading) return false;
            // Any of a note's three rows works here, since the copies keep the original's rid.
            BookNote noteNode = (BookNote) adapter.getAdapterItem(position - noteListView.getHeaderViewsCount()).getData();

            if (noteNode != null) {
                // getBookFrom 0 or 1 counts as web (its notes go to the cloud), and it is passed to
                // the delete task as fromServer.
                boolean isWeb = book.getBookFrom() == 1 || book.getBookFrom() == 0;
                deleteNote(noteNode.getRid(), isWeb);
            }
            return true;
        }
    };

    @Override
    protected int getContentView() {
        return R.layout.fg_book_mark_note;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        book = (Book) getArguments().get("data");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so theme changes reach this view only
        // while it exists.
        ThemeManager.getInstance().register(getGlobalView());
        adapter = new PageInfoPositionRecordAdapter(getActivity());
        noteListView.setAdapter(adapter);
        noteListView.setOnItemClickListener(this);
        noteListView.setMenuCreator(menuCreator);
        noteListView.setOnMenuItemClickListener(menuItemClickListener);

        // Asks the parent not to intercept on every touch, so the horizontal swipe that opens the
        // delete menu stays with the list; returning false leaves normal list handling in place.
        noteListView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }

        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so the list is rebuilt each time the screen returns; false is
        // passed as the web flag.
        loadNotes(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        // Header rows are subtracted to get the adapter index, which is also kept in
        // currentPosition for the popup actions in onClick.
        int newI = i - noteListView.getHeaderViewsCount();
        currentPosition = newI;
        returnNoteResult(newI);
    }

    @Override
    public void onClick(View v) {
        // Both popup actions act on currentPosition, the row from the last item click.
        if (v.getId() == R.id.popup_book_mark_edit_start_to_tv) {
            dismissPopupWindow();
            returnNoteResult(currentPosition);

        } else if (v.getId() == R.id.popup_book_mark_edit_del_tv) {
            // Same rule as the swipe menu: no delete while a load is in progress.
            if (loading) return;
            dismissPopupWindow();
            BookNote noteNode = (BookNote) adapter.getAdapterItem(currentPosition).getData();

            if (noteNode != null) {

                boolean isWeb = book.getBookFrom() == 1 || book.getBookFrom() == 0;
                deleteNote(noteNode.getRid(), isWeb);
            }

        }
    }

    /**
     * Passes the rid and fromServer to DeleteNoteTask, then toasts and reloads; callers check the
     * loading flag before calling.
     */
    private void deleteNote(String rid, boolean fromServer) {
        new DeleteNoteTask(getActivity(), rid, fromServer) {

            @Override
            protected void onSuccess(Object result) throws Exception {
                handleDeleted((Boolean) result);
            }

            protected void handleDeleted(Boolean result) throws Exception {
                // Calls the task's own onSuccess so its base handling still runs alongside this
                // override.
                super.onSuccess(result);
                ToastUtil.show(getContext(), "删除成功!");
                // Rebuilds the rows from a fresh load; if a load is already running, the loading
                // guard skips this call.
                loadNotes(false);
            }

        }.execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        adapter.destroy();
        ThemeManager.getInstance().unregister(getGlobalView());
    }

    private void returnNoteResult(int position) {

        BookNote noteNode = null;
        // Any exception from the lookup is printed and leaves noteNode null, so a position with no
        // note produces no result and the screen stays open.
        try {
            noteNode = (BookNote) adapter.getAdapterItem(position).getData();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (noteNode == null) return;
        try {
            Intent intent = new Intent();
            intent.setAction("ACTION_BOOK_NOTE");
            intent.putExtra("data", noteNode);
            // The note goes under "data" with the action "ACTION_BOOK_NOTE" and RESULT_OK before
            // finishing, so the starting activity receives it in its result callback.
            getActivity().setResult(Activity.RESULT_OK, intent);
            getActivity().finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adapter index of the last tapped row, -1 until the first tap.
     */
    int currentPosition = -1;

    /**
     * True from the start of loadNotes until the sync task's onFinally; it blocks new loads and
     * both delete paths.
     */
    private boolean loading = false;

    private void loadNotes(boolean isWeb) {

        // A call made while a load is running is dropped, not queued.
        if (loading) return;
        loading = true;
        new SyncPageRecordTask(getActivity(), book.getBookID(), isWeb) {

            @Override
            protected void onSuccess(Object obj) throws Exception {
                showNotes((List<BookNote>) obj);
            }

            protected void showNotes(List<BookNote> notes) throws Exception {

                // PageBuilder's notes are replaced with this result before the empty check, so
                // PageBuilder gets every load's list, empty or not.
                removeEmptyView();
                adapter.clearItems();
                PageBuilder.clearNotes();
                PageBuilder.addNotes(notes);

                if (notes == null || notes.size() == 0) {
                    // The empty-state icon follows the theme, using the night variant when the
                    // theme string is "night".
                    int emptyDefaultResourceID = ThemeManager.getInstance().getCurrentTheme().equals("night")?R.drawable.without_icon_read_note_n:R.drawable.without_icon_read_note;
                    setEmptyContent(emptyDefaultResourceID,"暂无笔记","阅读时,选中文字写下你的感悟吧",true);
                    addEmptyView(rootLayout);
                    // Notifies so the just-cleared rows disappear before the empty view shows.
                    adapter.notifyDataSetChanged();
                    return;
                }

                // each note is shown as three rows: the note itself, then copies with item types 1 and 2
                for (int i = 0; i < notes.size(); i++) {
                    BookNote note = notes.get(i);
                    adapter.addItem(note, null);

                    BookNote tempNote = copyNote(note);
                    tempNote.setItemType(1);
                    adapter.addItem(tempNote, null);

                    tempNote = copyNote(note);
                    tempNote.setItemType(2);
                    // Only the last note's type-2 row hides its divider: with 3 notes there are 9
                    // rows, and just the ninth has showDivider false.
                    if (i == notes.size() - 1) {
                        tempNote.setShowDivider(false);
                    }
                    adapter.addItem(tempNote, null);

                }
                adapter.notifyDataSetChanged();
            }

            @Override
            protected void onFinally() throws RuntimeException {
                // Clearing the flag here lets later loads and deletes through once this task has
                // ended.
                loading = false;
            }
        }.execute();
    }

    /**
     * Builds a separate BookNote from every getter, so setting the item type or divider on one row
     * changes only that copy; the rid stays the same, so deleting from any of a note's rows
     * targets one note.
     */
    private BookNote copyNote(BookNote note) {
        return new BookNote(
                note.getRid(),
                note.getBookId(),
                note.getChapterIndex(),
                note.getStartShowableIndex(),
                note.getStartIndexOfShowable(),
                note.getEndShowableIndex(),
                note.getEndIndexOfShowable(),
                note.getActionType(),
                note.getPageStartShowableIndex(),
                note.getPageStartIndexOfShowable(),
                note.getChapterTitle(),
                note.getOriginalText(),
                note.getRemarksText(),
                note.getCreateTime(),
                note.getSelectText(),
                note.getBookTitle(),
                note.getBookAuthor(),
                note.getBookCoverUrl(),
                note.getBookFrom(),
                note.getExtraInfo(),
                note.getOpState(),
                note.getLastModifyTime(),
                note.getLastSyncTime(),
                note.getClickType()
        );
    }

}
