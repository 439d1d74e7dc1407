/*
 * Builds a screen for creating a book list: the user types a name and an introduction, picks books
 * on a separate search screen, and submits. Books picked there come back as app events, and
 * executeEvent adds them to or removes them from a map keyed by book ID. refreshBookList rebuilds
 * the swipe list from that map, and swiping a row deletes it from both the adapter and the map.
 * The map decides whether the empty-state add button or the list footer is shown. Submission
 * checks the inputs, serializes the book IDs to JSON and runs an upload task, while a flag blocks
 * a second upload until the first one finishes.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.core.sdk.core.AppEvent;
import com.core.sdk.core.UITask;
import com.google.gson.Gson;
import com.pelverix.R;
import com.pelverix.adapter.SpecialBookNewAdapter;
import com.pelverix.base.SupperActivity;
import com.pelverix.base.SupperApplication;
import com.pelverix.base2.AdapterItem;
import com.pelverix.model.Book;
import com.pelverix.service.SettingService;
import com.pelverix.task.specialbook.BookUploadTask;
import com.pelverix.util.DroidUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.inject.InjectView;

public class SpecialBookNewActivity extends SupperActivity implements
        View.OnClickListener {
    public static final String className = SpecialBookNewActivity.class
            .getName();

    /**
     * Only the target class is set and no extras are added; the book map is attached later, when
     * the search screen is opened from this one.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, SpecialBookNewActivity.class);
        return intent;
    }

    @Override
    protected int getContentView() {
        return R.layout.act_special_book_new;
    }

    @InjectView(R.id.act_special_book_new_root)
    LinearLayout rootLayout;

    @InjectView(R.id.act_special_book_new_back)
    View backView;

    @InjectView(R.id.act_special_book_new_submit)
    View submitView;

    @InjectView(R.id.act_special_book_new_edit_name)
    EditText nameEdit;

    @InjectView(R.id.act_special_book_new_swipe_list)
    SwipeMenuListView swipeList;

    @InjectView(R.id.act_special_book_new_add_layout)
    View addLayout;

    @InjectView(R.id.act_special_book_new_add_btn)
    View addButton;

    private LinearLayout footerLayout;

    private View footerAddButton;

    private EditText introEdit;

    private SpecialBookNewAdapter adapter;

    private HashMap<String, Book> selectedBooks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the status bar is made transparent, so the root is padded by the
        // bar's height to keep content from drawing underneath it.
        if (DroidUtil.isAtLeastLollipop()) {
            rootLayout.setPadding(0, getStatusBarHeight(), 0, 0);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        // The header and footer must exist before setAdapter, because footerAddButton is used
        // below and older ListView versions reject headers added after an adapter.
        initListHeaderAndFooter();
        selectedBooks = new HashMap<>();
        adapter = new SpecialBookNewAdapter(this);
        swipeList.setAdapter(adapter);
        swipeList.setMenuCreator(menuCreator);
        swipeList.setOnMenuItemClickListener(menuItemClickListener);
        backView.setOnClickListener(this);
        submitView.setOnClickListener(this);
        footerAddButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
    }

    @Override
    protected boolean isStatusBarPadded() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 17 is the same request code passed to startActivityForResult in onClick. This method
        // only switches between the footer and the empty-state layout; the map itself has already
        // been filled through executeEvent.
        if (requestCode == 17) {
            if (resultCode == Activity.RESULT_OK) {
                if (selectedBooks.size() > 0) {
                    footerLayout.setVisibility(View.VISIBLE);
                    addLayout.setVisibility(View.GONE);
                    swipeList.setHeaderDividersEnabled(true);
                    swipeList.setFooterDividersEnabled(true);
                } else {
                    footerLayout.setVisibility(View.GONE);
                    addLayout.setVisibility(View.VISIBLE);
                    swipeList.setHeaderDividersEnabled(false);
                    swipeList.setFooterDividersEnabled(false);
                }
            }
        }
    }

    @Override
    public void executeEvent(AppEvent evt) {
        super.executeEvent(evt);
        // Events without a Book payload are ignored. The map is recreated if missing, because
        // events may arrive before onCreate has assigned it.
        if (evt == null) {
            return;
        }
        if (evt.getData() == null) {
            return;
        }
        if (!(evt.getData() instanceof Book)) {
            return;
        }
        if (selectedBooks == null) {
            selectedBooks = new HashMap<>();
        }
        final Book book = (Book) evt.getData();
        if (evt.getWhat() == SettingService.WHAT_SPECIAL_BOOK_ADDED) {
            // The change is done inside the posted UITask, so the map and the adapter are changed
            // together in one place. A repeat add of an ID already in the map is dropped, so each
            // book appears only once.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    String bookid = book.getBookID();
                    if (!selectedBooks.containsKey(bookid)) {
                        selectedBooks.put(bookid, book);
                        refreshBookList();
                    }
                }
            });
        } else if (evt.getWhat() == SettingService.WHAT_SPECIAL_BOOK_REMOVED) {
            // Removal only triggers a rebuild when the ID was actually present, so a repeat remove
            // event does nothing.
            postRunOnUi(new UITask() {
                @Override
                public void run() {
                    String bookid = book.getBookID();
                    if (selectedBooks.containsKey(bookid)) {
                        selectedBooks.remove(book.getBookID());
                        refreshBookList();
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backView) {
            confirmExit();
        } else if (v == submitView) {
            submitBookList();
        } else if (v == footerAddButton || v == addButton) {
            Intent intent = SpecialBookSearchActivity.createIntent(this);
            intent.putExtra("data", selectedBooks);
            startActivityForResult(intent, 17);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first key-down of a back press is intercepted, so held-key repeats fall through
        // to the default handling. A back press goes through the same exit check as the on-screen
        // back view.
        if (keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The adapter is released here, and refreshBookList and the swipe listener already guard
        // or assume it exists.
        if (adapter != null) {
            adapter.destroy();
        }
    }

    private void initListHeaderAndFooter() {
        // The introduction field is a list header so it scrolls together with the books. Its text
        // is read later by submitBookList.
        introEdit = new EditText(this);
        introEdit.setOnClickListener(this);
        introEdit.setBackgroundDrawable(null);
        introEdit.setGravity(Gravity.START);
        introEdit.setMaxEms(200);
        // Height is capped at 140dp, so long introductions scroll inside the field instead of
        // growing the header.
        introEdit.setMaxHeight(DensityUtil.dip2px(this, 140));
        introEdit.setLineSpacing(DensityUtil.dip2px(this, 5), 1F);
        int padding20 = DensityUtil.dip2px(this, 20);
        introEdit.setPadding(padding20, 0, padding20, padding20);
        introEdit.setTextColor(0xff353c46);
        introEdit.setHintTextColor(0xff919191);
        introEdit.setHint("介绍一下你的书单");
        introEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        swipeList.addHeaderView(introEdit);
        initInflater();
        footerLayout = new LinearLayout(this);
        AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        footerLayout.setPadding(DensityUtil.dip2px(this, 8),
                DensityUtil.dip2px(this, 15), 0, DensityUtil.dip2px(this, 7));
        footerLayout.setLayoutParams(layoutParams);
        // The add button layout is inflated into footerLayout, which then holds the clickable
        // footer control.
        footerAddButton = inflater.inflate(
                R.layout.layout_special_new_add_btn, footerLayout);
        // Hidden until at least one book is selected; onActivityResult and row deletion toggle it.
        footerLayout.setVisibility(View.GONE);
        swipeList.addFooterView(footerLayout);
    }

    private void refreshBookList() {
        if (adapter == null) {
            return;
        }
        // The whole list is rebuilt from the map's values on every change. HashMap iteration order
        // is not insertion order, so rows may reorder after an add or a remove.
        adapter.clearItems();
        for (Book book : selectedBooks.values()) {
            adapter.addItem(book, null);
        }
        adapter.notifyDataSetChanged();
    }

    private void submitBookList() {
        String name = nameEdit.getText().toString();
        String content = introEdit.getText().toString();
        // Checks run in a fixed order, name empty, intro empty, name under 2 chars, intro under 5
        // chars, then fewer than 3 books, and the first failure shows its toast and stops. For
        // example, name "ab", a 5-character intro and 2 books fails only on the book count.
        if (StringUtil.isEmpty(name)) {
            ToastUtil.show(this, "书单名不能为空！");
            return;
        }
        if (StringUtil.isEmpty(content)) {
            ToastUtil.show(this, "书单简介不能为空！");
            return;
        }
        if (name.length() < 2) {
            ToastUtil.show(this, "书单名至少2个字！");
            return;
        }
        if (content.length() < 5) {
            ToastUtil.show(this, "书单简介至少5个字！");
            return;
        }
        if (selectedBooks == null || selectedBooks.size() < 3) {
            ToastUtil.show(this, "至少添加3本书籍！");
        } else {
            // Prevents a second upload while one is running. onFinally clears the flag whether the
            // task succeeds or fails.
            if (submitting) {
                return;
            }
            submitting = true;
            // Each selected book becomes an object with bookID and a fixed status "1". Three
            // selected books produce a JSON array of three such objects.
            List<Map<String, String>> books = new ArrayList<>();
            for (String key : selectedBooks.keySet()) {
                Map<String, String> bookEntry = new HashMap<String, String>();
                bookEntry.put("bookID", key);
                bookEntry.put("status", "1");
                books.add(bookEntry);
            }
            String bookListJson = new Gson().toJson(books);
            // The step-end analytics event fires at most once per activity instance, even if the
            // user submits again after a failure.
            if (!createStepReported) {
                MobclickAgent.onEventValue(this,
                        "SPECIAL_BOOK_CREATE_STEP_END", new HashMap<String, String>(), 1);
                createStepReported = true;
            }
            new BookUploadTask(this, name, content, bookListJson, null) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    handleResult((Boolean) o);
                }

                @Override
                protected void onPreExecute() throws Exception {
                    super.onPreExecute();
                    SpecialBookNewActivity.this.showProgressDialog("请稍后...");
                }

                @Override
                protected void onFinally() throws RuntimeException {
                    super.onFinally();
                    SpecialBookNewActivity.this.submitting = false;
                    SpecialBookNewActivity.this.closeProgressDialog();
                }

                // Only a true result shows the success toast, logs the success event and closes
                // the screen. False keeps the screen open so the user can retry.
                protected void handleResult(Boolean flag) throws Exception {
                    super.onSuccess(flag);
                    if (flag) {
                        ToastUtil.show(SupperApplication.getInstance(),
                                "书单发布成功，审核中，请稍后查看！", 1);
                        MobclickAgent.onEventValue(
                                SupperApplication.getInstance(),
                                "SPECIAL_BOOK_CREATE_STEP_SUC",
                                new HashMap<String, String>(), 1);
                        SpecialBookNewActivity.this.finish();
                    } else {
                        ToastUtil.show(SupperApplication.getInstance(),
                                "发布失败，稍后重试！");
                    }
                }
            }.execute();
            // This event is sent right after the task is started, not after it finishes, so it
            // also counts uploads that later fail.
            HashMap<String, String> map = new HashMap<>();
            map.put("BookList_Done", "书籍数量 = " + selectedBooks.size());
            DroidUtil.reportEventWithParams(this, "BookList_Done", map);
        }
    }

    /**
     * Set before the upload starts and cleared in the task's onFinally.
     */
    private boolean submitting = false;

    private void confirmExit() {
        // Only the book map is checked, so text typed in the name or intro alone does not bring up
        // the discard dialog. Confirming finishes the activity, and cancelling leaves everything
        // as it was.
        if (selectedBooks != null && selectedBooks.size() > 0) {
            showConfirmDialog(this, "提示", "确定要放弃发表该书单吗？",
                    null,
                    new dialog.ConfirmDialog.DialogCallback() {

                        @Override
                        public void onOK(Bundle data) {
                            SpecialBookNewActivity.this.finish();
                        }

                        @Override
                        public void onCancel(Bundle data) {

                        }
                    },
                    "取消",
                    "放弃"
            );
        } else {
            finish();
        }
    }

    /**
     * Guards the one-time SPECIAL_BOOK_CREATE_STEP_END report in submitBookList.
     */
    private boolean createStepReported = false;

    /**
     * Every row gets a single 40dp red delete action. Its title has a line break so the two
     * characters stack vertically in the narrow width.
     */
    private final SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            SwipeMenuItem deleteItem = new SwipeMenuItem(
                    SpecialBookNewActivity.this);
            deleteItem.setWidth(DensityUtil.dip2px(SpecialBookNewActivity.this,
                    40));
            deleteItem.setBackground(new ColorDrawable(0xffef6262));
            int padding15 = DensityUtil.dip2px(SpecialBookNewActivity.this, 15);
            deleteItem.setPadding(0, padding15, 0, padding15);
            deleteItem.setTitleSize(13);
            deleteItem.setTitleColor(0xffffffff);
            deleteItem.setTitle("删\n除");
            menu.addMenuItem(deleteItem);
        }
    };

    private final SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu swipeMenu, int index) {
            // The adapter row is removed first, and then the book it held is looked up to drop the
            // matching map entry. A null item means no row was removed, so the map stays
            // unchanged.
            AdapterItem item = adapter.removeItem(position);
            adapter.notifyDataSetChanged();
            if (item == null) {
                return true;
            }
            Book book = (Book) item.getData();
            if (selectedBooks.containsKey(book.getBookID())) {
                selectedBooks.remove(book.getBookID());
            }
            // When the last book is deleted, the layout goes back to the empty state: footer
            // hidden, add layout shown, and header and footer dividers off, matching
            // onActivityResult with an empty map.
            if (selectedBooks.isEmpty()) {
                footerLayout.setVisibility(View.GONE);
                addLayout.setVisibility(View.VISIBLE);
                swipeList.setHeaderDividersEnabled(false);
                swipeList.setFooterDividersEnabled(false);
            }
            return true;
        }
    };
}
