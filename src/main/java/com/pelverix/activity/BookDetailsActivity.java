package com.pelverix.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.core.sdk.core.ActionBarConfig;
import com.core.sdk.task.Task;
import com.core.sdk.task.TaskBase;
import com.core.sdk.task.TaskType;
import com.pelverix.R;
import com.pelverix.audio.AudioPlayActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.model.Book;
import com.pelverix.model.JumpTarget;
import com.pelverix.task.BookDownloadTask;
import com.pelverix.task.BookLoadTask;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.PathUtil;
import com.pelverix.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.stats.TimedCode;
import commonutil.FileUtil2;
import commonutil.StringUtil;
import roboguice.inject.InjectView;

/**
 * Detail page of one book: cover, title, author and introduction, and a button that opens the
 * book for reading. The book comes in the intent, or is loaded by its id.
 * The static openBook methods open a book in the reader that fits its type.
 */
public class BookDetailsActivity extends SupperActivity implements View.OnClickListener, TaskBase<Book> {

    @InjectView(R.id.act_book_details_cover)
    ImageView coverView;

    @InjectView(R.id.act_book_details_title)
    TextView titleView;

    @InjectView(R.id.act_book_details_author)
    TextView authorView;

    @InjectView(R.id.act_book_details_desc)
    TextView descView;

    @InjectView(R.id.act_book_details_read)
    Button readButton;

    private Book book;

    /** The downloads started here, whose end opens their book. */
    private final List<String> downloadIds = new ArrayList<String>();

    public static Intent createIntent(Context context, String bookId, String title, String from) {
        Intent intent = new Intent(context, BookDetailsActivity.class);
        intent.putExtra("bookId", bookId);
        intent.putExtra("title", title);
        intent.putExtra("from", from);
        return intent;
    }

    /**
     * update marks a book opened because it was updated or favoured; the page shows it the same.
     */
    public static Intent createIntent(Context context, String bookId, boolean update, String from) {
        return createIntent(context, bookId, (String) null, from).putExtra("update", update);
    }

    public static Intent createIntent(Context context, Book book, String from) {
        Intent intent = createIntent(context, book.getBookID(), book.getBookTitle(), from);
        intent.putExtra("book", book);
        return intent;
    }

    public static Intent createIntent(Context context, Book book, boolean update, String from) {
        return createIntent(context, book, from).putExtra("update", update);
    }

    public static Intent createIntent(Context context, Book book, boolean update) {
        return createIntent(context, book, update, null);
    }

    /**
     * Opens the book in its reader. from is where the reader was opened from: a TimedCode, a
     * JumpTarget or a page name.
     */
    public static void openBook(Book book, Context context, Object from) {
        openBook(book, context, null, from);
    }

    public static void openBook(Book book, Context context, TimedCode sf, String pageName,
                                Map<String, Object> params, ArrayList<String> pageHistory) {
        Intent intent = readerIntent(context, book, null);
        if (pageHistory != null) {
            SupperActivity.putPageHistory(intent, pageHistory);
        }
        if (StringUtil.isNotEmpty(pageName)) {
            SupperActivity.putFromAddress(intent, pageName);
        }
        startFrom(context, intent, sf);
    }

    /** Opens a cartoon at one chapter. */
    public static void openDetails(Activity activity, Book book, String chapterId) {
        activity.startActivity(CartoonReadingH5Activity.createIntent(activity, book, chapterId));
    }

    public static void openH5Book(Context context, Book book) {
        startFrom(context, CartoonReadingH5Activity.createIntent(context, book), null);
    }

    private static void openBook(Book book, Context context, String chapterId, Object from) {
        if (book == null || context == null) {
            return;
        }
        startFrom(context, readerIntent(context, book, chapterId), from);
    }

    private static Intent readerIntent(Context context, Book book, String chapterId) {
        if (book.isMp3Book()) {
            return AudioPlayActivity.newIntent(context, book);
        }
        // As the shelf opens a comic: an h5 one in the H5 reader, any other in the comic reader.
        if ("h5".equalsIgnoreCase(book.getBookFormat())) {
            return CartoonReadingH5Activity.createIntent(context, book, chapterId);
        }
        if (book.isCartoonBook()) {
            return CartoonReadingActivity.createIntent(context, book, -1);
        }
        // A PDF in the PDF screen, as the shelf's reader start opens one.
        if (book.getBookType() == Book.BookType.PDF || book.getBookType() == Book.BookType.PDFV2) {
            return PDFBrowseActivity.createIntent(context, book);
        }
        return BookReadingActivityNew.createIntent(context, book);
    }

    private static void startFrom(Context context, Intent intent, Object from) {
        if (from instanceof TimedCode) {
            SupperActivity.attachPageFrom((TimedCode) from, intent);
        } else if (from instanceof JumpTarget) {
            SupperActivity.attachTempIntentData((JumpTarget) from, intent);
        } else if (from instanceof String) {
            SupperActivity.putFromAddress(intent, (String) from);
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * Keeps the last purchase of a book on this device: user, price paid and the book's score.
     */
    public static void saveBuyRecord(Context context, String userId, int price, float score, String bookId) {
        SharedPreferences sp = context.getSharedPreferences("book_buy_record", Context.MODE_PRIVATE);
        sp.edit().putString(bookId, userId + "," + price + "," + score).apply();
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_details;
    }

    @Override
    protected ActionBarConfig onActionBarCreate() {
        String title = getIntent().getStringExtra("title");
        return new ActionBarConfig(StringUtil.isEmpty(title) ? "书籍详情" : title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        readButton.setOnClickListener(this);
        Book given = (Book) getIntent().getSerializableExtra("book");
        if (given != null) {
            bindBook(given);
        }
        String bookId = getIntent().getStringExtra("bookId");
        if (StringUtil.isNotEmpty(bookId)) {
            new BookLoadTask(this, bookId, getIntent().getStringExtra("from")) {
                @Override
                protected void onSuccess(Object o) throws Exception {
                    if (o instanceof Book) {
                        bindBook((Book) o);
                    }
                }
            }.execute();
        }
    }

    private void bindBook(Book book) {
        this.book = book;
        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        // The shelf keeps a book's intro and stores its desc empty: the intro first, as the lists show it.
        descView.setText(StringUtil.isNotEmpty(book.getBookIntre()) ? book.getBookIntre() : book.getBookDesc());
        ImageLoaderUtil.displayBookCover(book.getBookCoverURL(), book, coverView);
    }

    /**
     * A file book of the server (writestatus 0, not imported) whose file isn't here yet is
     * downloaded first, as the app's other entries do, and opened when its download ends.
     */
    @Override
    public void onClick(View v) {
        if (v == readButton && book != null) {
            if (book.getWritestatus() == 0 && !book.isImportedBook() && !FileUtil2.fileExist(PathUtil.getBookFilePath(book))) {
                BookDownloadTask.enqueueDownload(this, this, book);
                return;
            }
            openBook(book, this, getIntent().getStringExtra("from"));
        }
    }

    @Override
    public void onCreated(Task task) {
        downloadIds.add(task.getId());
        ToastUtil.show(this, task.getName() + "已加入到下载队列!");
    }

    @Override
    public void onSuccess(String taskId, Book downloaded) {
        openBook(downloaded, this, getIntent().getStringExtra("from"));
    }

    @Override
    public void onError(String taskId, Throwable throwable) {
        ToastUtil.show(this, "下载失败,请稍后再试");
    }

    @Override
    public void onProgressUpdate(String taskId, Task.Progress progress) {
    }

    @Override
    public void onCanceled(String taskId) {
    }

    @Override
    public void onStatusChanged(String taskId, Task task, Task.Status newStatus, Task.Status oldStatus) {
    }

    @Override
    public List<String> getTaskIdList() {
        return downloadIds;
    }

    @Override
    public TaskType getTaskType() {
        return TaskType.download;
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public boolean isDisabled() {
        return isSelfDestoryed();
    }
}
