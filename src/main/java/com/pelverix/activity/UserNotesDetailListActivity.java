/*
 * Shows every note saved for one book, taken from the intent, and lets the user share a note as an
 * image, delete it or export all of them to an email app. The book summary is read from the extras
 * when the action bar is built, and loadNotes and bindBookInfo then rely on it.
 * PagePositionSyncTask fills the swipe list adapter. The swipe delete asks for confirmation, runs
 * DeleteNoteTask, tells UserNotesListActivity through an AppEvent and reloads the list. Sharing
 * fills a hidden scroll view with a QR code and the note's text, captures it as a bitmap and
 * passes that to ShareHelper. The QR and share bitmaps are fields so they can be recycled when
 * replaced and in onDestroy.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;
import commonutil.FileUtil2;
import commonutil.StringUtil;
import com.pelverix.util.ToastUtil;
import dialog.ConfirmDialog;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenu;
import com.baoyz.swipemenulistview.SwipeMenuCreator;
import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;
import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.core.AppEvent;
import com.google.zxing.WriterException;
import com.pelverix.R;
import com.pelverix.adapter.UserNotesDetailAdapter;
import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.ItemClickListener;
import com.pelverix.base.SupperActivity;
import com.pelverix.common.ShareListener;
import com.pelverix.db.PageInfoPositionRecordDao;
import com.pelverix.model.BookNote;
import com.pelverix.service.SettingService;
import com.pelverix.task.DeleteNoteTask;
import com.pelverix.task.LoadStoredValueTask;
import com.pelverix.task.NotesEmailTask;
import com.pelverix.task.PagePositionSyncTask;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.ScreenshotUtil;
import com.pelverix.widget.SharePreTextView;
import com.lg.qrcode.sample.CaptureActivity;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

public class UserNotesDetailListActivity extends SupperActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Puts the book summary under the "tempBook" key, the same key onActionBarCreate reads back,
     * so the summary class must stay Serializable.
     */
    public static Intent createIntent(Context context, PageInfoPositionRecordDao.PageInfoSummary tempBook) {
        Intent intent = new Intent(context, UserNotesDetailListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("tempBook", tempBook);
        intent.putExtras(bundle);
        return intent;
    }

    /**
     * Built in onCreate and released in onDestroy; buildShareImage gives it each captured bitmap
     * and opens its dialog.
     */
    ShareHelper shareHelper = null;

    @InjectView(R.id.act_user_notes_detail_list)
    SwipeMenuListView notesListView;

    private ImageView emailIconView;

    private UserNotesDetailAdapter adapter;

    /**
     * Adds the delete button only to rows whose view type is 0, so rows of other types cannot be
     * swiped. The button is 75dp wide, with the vertical title in white at size 17 on a red
     * background.
     */
    private SwipeMenuCreator menuCreator = new SwipeMenuCreator() {
        @Override
        public void create(SwipeMenu menu) {
            if (menu.getViewType() != 0) {
                return;
            }
            SwipeMenuItem deleteItem = new SwipeMenuItem(UserNotesDetailListActivity.this);
            deleteItem.setWidth(DensityUtil.dip2px(UserNotesDetailListActivity.this, 75));
            deleteItem.setBackground(new ColorDrawable(getResources().getColor(R.color.col_ff6565)));
            deleteItem.setTitle("删\n除");
            deleteItem.setTitleColor(Color.rgb(255, 255, 255));
            deleteItem.setTitleSize(17);
            menu.addMenuItem(deleteItem);
        }
    };

    /**
     * Looks up the swiped row's note and asks for confirmation before deleting it. Returns false
     * while there is no adapter. Otherwise it reports the click and returns true.
     */
    private SwipeMenuListView.OnMenuItemClickListener menuItemClickListener = new SwipeMenuListView.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(int position, SwipeMenu menu, int index) {
            if (adapter == null)
                return false;
            BookNote note = (BookNote) adapter.getAdapterItem(position).getData();
            confirmDeleteNote(note.getRid(), false, note.getBookFrom());
            DroidUtil.reportEventWithKeyValue("My_Note_Click", "删除");
            return true;
        }
    };

    @InjectView(R.id.layout_reader_share_top_scroll_view)
    ScrollView shareScrollView;
    /**
     * Ignores taps while the list is empty. Only notes whose click type is 1 open the share flow,
     * and only when a book was passed in, because shareNote reads the book's source and id.
     */
    private final ItemClickListener shareClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(AdapterItem item, View v, int... args) {
            if (adapter == null || adapter.getCount() <= 0)
                return;
            BookNote note = (BookNote) item.getData();
            if (note.getClickType() == 1 && book != null) {
                onShareClick(note, v);
                DroidUtil.reportEventWithKeyValue("My_Note_Click", "分享");
            }
        }
    };
    /**
     * Reports the chosen share platform by name on success; failures are ignored.
     */
    private ShareListener shareListener = new ShareListener() {
        @Override
        public void onSuccess(SHARE_MEDIA share_media, ShareHelper helper) {
            DroidUtil.reportEventWithKeyValue("My_Note_Share", share_media.name());
        }

        @Override
        public void onFailed(ShareHelper helper) {

        }
    };

    @InjectView(R.id.layout_reader_share_ban_shi_book_cover)
    ImageView bookCoverView;
    @InjectView(R.id.layout_reader_share_ban_shi_book_title_chapter)
    TextView bookTitleView;
    @InjectView(R.id.layout_reader_share_ban_shi_book_chapter)
    TextView bookChapterView;
    @InjectView(R.id.layout_reader_share_ban_shi_pre_content_layout)
    LinearLayout preContentLayout;

    @InjectView(R.id.layout_reader_share_ban_shi_pre_content_layout_2)
    LinearLayout preContentLayout2;

    /**
     * Holds the current QR code so generateQrCode and onDestroy can recycle it before it is
     * dropped.
     */
    Bitmap qrBitmap = null;
    private Bitmap shareBitmap = null;

    private PageInfoPositionRecordDao.PageInfoSummary book;

    /**
     * Persists across shares; shareNote overwrites it only with a non-empty lookup result, so a
     * failed lookup reuses the previous URL, which may still be null.
     */
    private String shareUrl = null;

    @InjectView(R.id.layout_reader_share_ban_shi_book_qr_code)
    ImageView qrCodeView;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        // Also sets the book field used by the rest of the screen. If the extra is missing, the
        // title falls back to a generic one and the loads in onCreate return early.
        book = (PageInfoPositionRecordDao.PageInfoSummary) getIntent().getExtras().getSerializable("tempBook");
        String title = null;
        if (book == null) {
            title = "笔记详情";
        } else {
            title = book.getBookTitle();
        }
        ActionBarConfig ret = new ActionBarConfig(title);
        List<ActionBarConfig.ActionBarItem> items = new ArrayList<ActionBarConfig.ActionBarItem>();
        // Kept in a field so onCreate can pad it and updateEmailIconVisibility can hide it while
        // there are no notes.
        emailIconView = createMenuIcon(this, R.drawable.icon_user_note_send_email);
        ActionBarConfig.ActionBarItem emailBarItem = new ActionBarConfig.ActionBarItem(emailIconView);
        emailBarItem.setClickable(true);
        items.add(emailBarItem);
        ret.setItems(items);
        return ret;
    }

    @Override
    public void onActionBarClick(View v) {
        super.onActionBarClick(v);
        DroidUtil.reportEventWithKeyValue("My_Note_Click", "导出笔记");
        exportNotes();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The icon exists only if onActionBarCreate has already run. Padding is half a unit left,
        // one unit top and bottom and one and a half units right: if dip2px gives 20px, that is
        // 10, 20, 30, 20.
        if (emailIconView != null) {
            int wh = DensityUtil.dip2px(this, 10);
            emailIconView.setPadding(wh / 2, wh, wh + wh / 2, wh);
        }
        shareHelper = new ShareHelper(this);
        shareHelper.setShareListener(shareListener);
        adapter = new UserNotesDetailAdapter(this);
        notesListView.setAdapter(adapter);
        notesListView.setMenuCreator(menuCreator);
        notesListView.setOnMenuItemClickListener(menuItemClickListener);
        notesListView.setOnItemClickListener(this);
        // Shows the progress dialog and asks for a full reload on the first load.
        loadNotes(true, true);
        bindBookInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adapter != null) {
            adapter.destroy();
        }
        // Clears the view before recycling so it doesn't draw a recycled bitmap. The later
        // recycleBitmap call on the same QR bitmap does nothing, because of its isRecycled check.
        qrCodeView.setImageDrawable(null);
        if (this.qrBitmap != null && (!this.qrBitmap.isRecycled())) {
            this.qrBitmap.recycle();
        }
        recycleBitmap(shareBitmap);
        recycleBitmap(this.qrBitmap);
        shareHelper.release2();
    }

    private void onShareClick(BookNote note, View shareIconView) {
        shareNote(note);
    }

    /**
     * Does nothing without a book. Otherwise the sync task delivers the book's notes, and the list
     * is rebuilt from scratch on each call.
     */
    private void loadNotes(final boolean showProgress, final boolean reload) {
        if (book == null) {
            return;
        }
        PagePositionSyncTask task = new PagePositionSyncTask(UserNotesDetailListActivity.this,
                book, reload) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                // Routes the untyped result to onNotesLoaded, which calls the base onSuccess
                // itself, so the task's own success handling still runs.
                onNotesLoaded((List<BookNote>) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                if (showProgress) {
                    showProgressDialog("正在加载...");
                }
            }

            protected void onNotesLoaded(List<BookNote> bookNotes) throws Exception {
                super.onSuccess(bookNotes);
                // Clearing first keeps a reload after a delete from appending to the old rows.
                adapter.clearItems();
                if (bookNotes != null && bookNotes.size() != 0) {
                    // Each note adds two rows: the note itself, marked scrollable, and a new
                    // BookNote built from the same fields with false as its fifth argument. Three
                    // notes therefore give six adapter items, and getCount counts both rows.
                    for (BookNote note : bookNotes) {
                        note.setCanScroll(true);
                        adapter.addItem(note, null, shareClickListener);
                        BookNote note2 = new BookNote(note.getRid(), note.getBookId(),
                                note.getBookTitle(), note.getBookAuthor(),
                                false, note.getRemarksText(), note.getOriginalText(),
                                note.getActionType(), note.getCreateTime(), note.getBookFrom());
                        adapter.addItem(note2, null, shareClickListener);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // Runs on success and on failure, so the list, the email icon and the progress
                // dialog always match the adapter's current contents.
                adapter.notifyDataSetChanged();
                updateEmailIconVisibility();
                if (showProgress) {
                    closeProgressDialog();
                }
                if (!reload) {
                }
            }
        };
        task.execute();
    }

    /**
     * Relies on emailIconView having been created in onActionBarCreate; it is not null-checked
     * here.
     */
    private void updateEmailIconVisibility() {
        if (adapter.getCount() < 1) {
            emailIconView.setVisibility(View.GONE);
        } else {
            emailIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        if (book == null) {
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // do nothing
    }

    /**
     * Only the OK button deletes; cancel leaves the note untouched.
     */
    private void confirmDeleteNote(final String rid, final boolean synced, final String bookFrom) {
        SupperActivity.showConfirmDialog(this, "清除提示", "是否清除当前笔记?", null, new ConfirmDialog.DialogCallback() {
            @Override
            public void onCancel(Bundle data) {
            }

            @Override
            public void onOK(Bundle data) {
                deleteNote(rid, synced, bookFrom);
            }
        });
    }

    /**
     * Deletes one note by its rid, then tells UserNotesListActivity to resync and reloads this
     * list.
     */
    private void deleteNote(final String rid, final boolean synced, final String bookFrom) {
        DeleteNoteTask task = new DeleteNoteTask(this, rid, synced, bookFrom) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onDeleteResult((Boolean) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在删除...");
            }

            protected void onDeleteResult(Boolean rs) throws Exception {
                super.onSuccess(rs);
                // Sent before any UI work, so the book list refreshes even when this screen has
                // already gone.
                notifyNotesChanged();
                // A live screen closes itself after a successful delete and stays open on failure;
                // a destroyed one only shows the toast.
                if (this.isActivityAlive()) {
                    closeProgressDialog();
                    if (rs) {
                        ToastUtil.show(getContext(), "删除成功");
                        finish();
                    } else {
                        ToastUtil.show(getContext(), "删除失败");
                    }
                } else {
                    if (rs) {
                        ToastUtil.show(getContext(), "删除成功");
                    } else {
                        ToastUtil.show(getContext(), "删除失败");
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                // The dialog is closed here on every outcome, including failures before the
                // success path runs.
                closeProgressDialog();
                if (adapter != null) {
                    // Reloads without a progress dialog and without a full reload, so the rows
                    // reflect the delete.
                    loadNotes(false, false);
                }
            }
        };
        task.execute();
    }

    private void notifyNotesChanged() {
        AppEvent event = new AppEvent(getLocation(), this.findLocation(UserNotesListActivity.class));
        event.setWhat(SettingService.WHAT_NOTES_CHANGED);
        sendEvent(event);
    }

    /**
     * Hands every adapter item to NotesEmailTask, which returns the path of a file to attach.
     * Shows a toast and stops when the list is empty. Because the adapter is only filled after a
     * book was loaded, book is non-null by the time the email subject is built.
     */
    private void exportNotes() {

        if (adapter == null || adapter.getCount() <= 0) {
            ToastUtil.show(this, "暂无可导出笔记！");
            return;
        }
        ArrayList list = adapter.getAllData();
        NotesEmailTask task = new NotesEmailTask(this, list) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onExportFileReady((String) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("正在处理笔记...");
            }

            protected void onExportFileReady(String pzBackUpFile) throws Exception {
                super.onSuccess(pzBackUpFile);
                // Two checks run in order: the task must report notes content, then the
                // returned file must exist.
                if (StringUtil.isEmpty(getNotesContent())) {
                    ToastUtil.show(getContext(), "文件内容为空!");
                    return;
                }
                if (!FileUtil2.fileExist(pzBackUpFile)) {
                    ToastUtil.show(getContext(), "附件不存在!");
                    return;
                }
                // Generic binary type with subject, body text and a file URI, offered through a
                // chooser so the user picks the mail app.
                Intent intent = new Intent(Intent.ACTION_SEND);
                File file = new File(pzBackUpFile);
                intent.setType("application/octet-stream");
                intent.putExtra(Intent.EXTRA_SUBJECT, "<<" + book.getBookTitle() + ">>的笔记(" + book.getBookAuthor() + ")");
                intent.putExtra(Intent.EXTRA_TEXT, "笔记导出，请查收附件!");
                intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                // When nothing can handle the intent, a destroyed screen gets a toast, since a
                // dialog needs a live window; otherwise a message dialog is shown.
                if (UserNotesDetailListActivity.this.canHandleIntent(UserNotesDetailListActivity.this, intent)) {
                    startActivity(Intent.createChooser(intent, "请选择邮件发送软件"));
                } else {
                    if (isSelfDestoryed()) {
                        ToastUtil.show(UserNotesDetailListActivity.this, "没有应用可执行此操作!");
                    } else {
                        showMessageDialog(UserNotesDetailListActivity.this, "", "没有应用可执行此操作!", "OK", null, null);
                    }
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
            }
        };
        task.execute();
    }

    /**
     * Returns true when some activity matches the intent with MATCH_DEFAULT_ONLY, false for a null
     * or empty result. If the query throws, it returns true, so the chooser is still tried.
     */
    public boolean canHandleIntent(Context tContext, Intent tIntent) {
        List<ResolveInfo> infos = null;
        try {
            PackageManager manager = tContext.getPackageManager();
            infos = manager.queryIntentActivities(tIntent, PackageManager.MATCH_DEFAULT_ONLY);
        } catch (Exception e) {
            return true;
        }
        if (infos == null)
            return false;
        return (infos.size() > 0);
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on the same bitmap is harmless.
     */
    private void recycleBitmap(Bitmap shareBitmap) {
        if (shareBitmap != null && (!shareBitmap.isRecycled())) {
            shareBitmap.recycle();
        }
    }

    /**
     * Fills the book cover, title and author in the hidden share layout once, so each captured
     * share image carries them.
     */
    private void bindBookInfo() {
        if (book == null) {
            return;
        }
        ImageLoaderUtil.displayBookEntityImage(book.getGenericBookCoverURL(), book, bookCoverView);
        bookTitleView.setText(book.getBookTitle());
        bookChapterView.setText(book.getBookAuthor());
    }

    /**
     * Order matters: the QR code and both text blocks must be in the scroll view before it is
     * captured, or the image would show stale content. The old share bitmap is recycled before
     * being replaced. Any exception is only printed, and the share dialog is not shown.
     */
    private void buildShareImage(BookNote note, String shareUrl) {
        try {
            generateQrCode(shareUrl);// 生成二维码图片
            fillOriginalTextView(note.getOriginalText());
            fillRemarksTextView(note.getRemarksText());
            recycleBitmap(shareBitmap);
            shareBitmap = ScreenshotUtil.captureView(shareScrollView);
            shareHelper.setShareContentWithBitmap("", "", shareBitmap);
            shareHelper.showShareDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the quoted-text block. Old children are removed so repeated shares don't stack
     * views. The container's height is set to the new view's content height so the capture
     * includes all of the text. The layout's current width is used, so it must already be laid
     * out; before layout getWidth returns 0.
     */
    private void fillOriginalTextView(String text) {
        int text_color_normal_text = Color.parseColor("#885E37");
        int text_point_bg_color = Color.parseColor("#00000000");
        if (preContentLayout.getChildCount() > 0) {
            preContentLayout.removeAllViews();
        }
        SharePreTextView preContentView = new SharePreTextView(this.getApplicationContext(),
                preContentLayout.getWidth(), text, text_point_bg_color, text_color_normal_text);
        int verticalMargin = DensityUtil.dip2px(this, 20);
        preContentView.setPaddingBySelf(0, verticalMargin, 0, verticalMargin);
        preContentLayout.addView(preContentView, new ViewGroup.LayoutParams
                (preContentLayout.getWidth(), preContentView.getAllChildViewHeight()));
        ViewGroup.LayoutParams layoutParams = preContentLayout.getLayoutParams();
        layoutParams.height = preContentView.getAllChildViewHeight();
        preContentLayout.setLayoutParams(layoutParams);
    }

    /**
     * Same steps as fillOriginalTextView for the remark block, in a darker colour and with a fixed
     * prefix before the remark text.
     */
    private void fillRemarksTextView(String text) {
        int text_color_normal_text = Color.parseColor("#353535");
        int text_point_bg_color = Color.parseColor("#00000000");
        if (preContentLayout2.getChildCount() > 0) {
            preContentLayout2.removeAllViews();
        }
        int w = preContentLayout2.getWidth();
        SharePreTextView preContentView = new SharePreTextView(this.getApplicationContext(),
                w, "注：" + text, text_point_bg_color, text_color_normal_text);
        int verticalMargin = DensityUtil.dip2px(this, 20);
        preContentView.setPaddingBySelf(0, verticalMargin, 0, verticalMargin);
        preContentLayout2.addView(preContentView, new ViewGroup.LayoutParams
                (w, preContentView.getAllChildViewHeight()));
        ViewGroup.LayoutParams layoutParams = preContentLayout2.getLayoutParams();
        layoutParams.height = preContentView.getAllChildViewHeight();
        preContentLayout2.setLayoutParams(layoutParams);
    }

    /**
     * Clears and recycles the previous QR bitmap first. It then draws a new 60dp code for the URL.
     * On a WriterException the field stays null and the image view stays empty.
     */
    private void generateQrCode(String shareUrl) {
        qrCodeView.setImageDrawable(null);
        if (this.qrBitmap != null && (!this.qrBitmap.isRecycled())) {
            this.qrBitmap.recycle();
        }
        this.qrBitmap = null;
        try {
            this.qrBitmap = CaptureActivity.createQRCode
                    (shareUrl, DensityUtil.dip2px(this, 60),
                            null, Color.parseColor("#A3702D"));
            qrCodeView.setImageDrawable(new BitmapDrawable(getResources(), qrBitmap));
        } catch (com.google.zxing.WriterException e) {
            e.printStackTrace();
        }
    }

    /**
     * Notes from source "0" use the app's share URL at once. Other sources look up a stored value
     * keyed by a string built from the book id. The share image is built in onFinally, so it is
     * built even when the lookup fails, using whatever shareUrl already holds.
     */
    private void shareNote(final BookNote note) {
        String bookForm = book.getBookFrom();
        if ("0".equals(bookForm)) {
            this.shareUrl = ShareHelper.getAppShareUrl();
            buildShareImage(note, shareUrl);
            return;
        }
        String tag = "http://m.bookapp.example/main-android/detail/" + book.getBookId();
        LoadStoredValueTask task = new LoadStoredValueTask(this, tag) {
            @Override
            protected void onSuccess(Object o) throws Exception {
                onShareUrlLoaded((String) o);
            }

            @Override
            protected void onPreExecute() throws Exception {
                super.onPreExecute();
                showProgressDialog("");
            }

            protected void onShareUrlLoaded(String s) throws Exception {
                super.onSuccess(s);
                if (StringUtil.isNotEmpty(s)) {
                    shareUrl = s;
                }
            }

            @Override
            protected void onFinally() throws RuntimeException {
                super.onFinally();
                closeProgressDialog();
                buildShareImage(note, UserNotesDetailListActivity.this.shareUrl);
            }
        };
        task.execute();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the result to the share SDK so it can finish a share that went through another
        // app.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected int getContentView() {
        return R.layout.act_user_notes_detail;
    }
}
