/*
 * Renders a ReadingProgress row on the cloud bookshelf: title, a "作者:" author line, either a
 * download icon or a downloaded label, progress with the last read date, and the cover. Download
 * state comes from the static UserCloudBookShelfActivity.finishedIds map, which every holder
 * reads. A click on the download icon is passed to the item through notifyStateChanged, unless
 * TaskService already has a poll task for that book ID. A refresh redraws only the text, not the
 * cover.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import viewholder.AdapterViewHolder;
import com.core.sdk.task.TaskService;
import com.pelverix.activity.UserCloudBookShelfActivity;
import com.pelverix.model.Book;
import com.pelverix.model.ReadingProgress;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

public class CloudBookHolder extends AdapterViewHolder<ReadingProgress, Void> implements View.OnClickListener {
    private final String logTag = CloudBookHolder.class.getSimpleName();

    ImageView coverView;

    TextView titleView;

    TextView authorView;

    TextView descView;

    ImageView downloadView;//下载小图标

    TextView downloadTextView;//已下载的TextView

    public CloudBookHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void onInitViews(View rootView) {
        coverView = find(R.id.item_user_cloud_bf_list_iv);
        titleView = find(R.id.item_user_cloud_bf_list_title);
        authorView = find(R.id.item_user_cloud_bf_list_author);
        descView = find(R.id.item_user_cloud_bf_list_desc);
        downloadView = find(R.id.item_user_cloud_bf_list_download);
        downloadTextView = find(R.id.item_user_cloud_bf_list_download_tv);
        // downloadView is the only view that gets this holder as its click listener.
        downloadView.setOnClickListener(this);
    }

    @Override
    protected void onBindItem() {
        bindBookInfo();
        bindCover();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindBookInfo();
    }

    /**
     * Destroy nulls the cover, title and description views; the author and download views stay
     * referenced.
     */
    @Override
    protected void onDestroy() {
        onRecycleItem();
        coverView = null;
        titleView = null;
        descView = null;
    }

    @Override
    protected void onResetViews() {
    }

    private void bindBookInfo() {
        ReadingProgress readingProgress = getItem().getData();
        // Either a missing progress record or a missing book returns before any view changes.
        if (readingProgress == null)
            return;
        Book book = readingProgress.getBook();
        if (book == null)
            return;
        titleView.setText(book.getBookTitle());
        // A null or all-blank author leaves the string empty, which clears the author text from
        // any earlier item.
        String author = "";
        if (book.getBookAuthor() != null && book.getBookAuthor().trim().length() > 0) {
            author = "作者:" + book.getBookAuthor();
        }
        authorView.setText(author);

        // Only the presence of the book ID as a key counts; the stored value is not read.
        if (UserCloudBookShelfActivity.finishedIds.containsKey(book.getBookID())) {
            downloadView.setVisibility(View.GONE);
            downloadTextView.setVisibility(View.VISIBLE);
        } else {
            downloadView.setVisibility(View.VISIBLE);
            downloadTextView.setVisibility(View.GONE);
        }

        // The percent is formatted to two decimals in the default locale, so 45.678 becomes
        // "45.68".
        String percent = String.format("%.2f", readingProgress.getTotalPercent());
        String searchDate = readingProgress.getLastReadTime();
        // The date is the part of lastReadTime before its first space. With no space, indexOf
        // returns -1 and substring throws; a null time throws too. Either case is caught and hides
        // the description.
        try {
            descView.setVisibility(View.VISIBLE);
            int spaceIndex = searchDate.indexOf(" ");
            String date = searchDate.substring(0, spaceIndex);
            // %% prints a literal percent sign, which gives "进度：\t45.68%(date)".
            descView.setText(String.format("进度：\t" + "%s%%(%s)", percent, date));
        } catch (Exception e) {
            descView.setVisibility(View.GONE);
        }
    }


    /**
     * The cover is reset to the default image before any loading, so a reused row never shows the
     * previous book's cover.
     */
    private void bindCover() {
        ReadingProgress readingProgress = getItem().getData();
        if (readingProgress == null)
            return;
        Book book = readingProgress.getBook();
        coverView.setImageResource(R.drawable.ic_book_default);
        if (book == null || book.getBookCoverURL() == null || book.getBookCoverURL().trim().length() == 0)
            return;
        // If getGenericBookCoverURL throws, url stays null and that null is still passed to the
        // loader.
        String url = null;
        try {
            url = book.getGenericBookCoverURL();
        } catch (Exception e) {
            e.printStackTrace();
        }
        ImageLoaderUtil.displayBookCover(url, book, coverView);
    }

    @Override
    public void onClick(View v) {
        // a download already queued for this book ignores further clicks on the icon
        if (v == downloadView && getItem().getData().getBook() != null
                && TaskService.isExistsFromPollTaskMap(getItem().getData().getBook().getBookID())) {
            return;
        }
        // Every click that is not suppressed is handed to the item along with this holder's
        // posIndex.
        getItem().notifyStateChanged(v, posIndex);
    }
}
