package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.util.List;

import app.api.ApiClient;
import app.bookmodel.BookSummary;

/**
 * A book of a classified list: cover, title, author, description, first tag and shelf time.
 */
public class BookListViewHolder extends ShelfTimeHolder {

    private ImageView coverView;
    private TextView titleView, authorView, descView, tagView, categoryView;

    public BookListViewHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View view) {
        coverView = findViewById(R.id.item_book_list_iv);
        titleView = findViewById(R.id.item_book_list_title);
        authorView = findViewById(R.id.item_book_list_author);
        descView = findViewById(R.id.item_book_list_desc);
        tagView = findViewById(R.id.item_book_list_tag_first);
        categoryView = findViewById(R.id.item_book_list_category_name);
        // 阅读 reads the book (an audio book or comic opens its page), as the other lists' rows do
        findViewById(R.id.item_cell_common_to_read_tv).setOnClickListener(v -> {
            BookSummary book = (BookSummary) getAdvPos().getData();
            v.getContext().startActivity(book.toBook().canReading()
                    ? BookReadingActivityNew.createIntentByBookId(v.getContext(), book.getId())
                    : BookDetailsActivity.createIntent(v.getContext(), book.getId(), book.getTitle(), "分类"));
        });
    }

    @Override
    protected void renderAdv() {
        if (!(getAdvPos().getData() instanceof BookSummary)) {
            return;
        }
        BookSummary book = (BookSummary) getAdvPos().getData();
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());
        descView.setText(book.getDesc());
        List<String> tags = book.getTags();
        tagView.setText(tags != null && tags.size() > 0 ? tags.get(0) : "");
        String activeTime = book.getActiveTime();
        try {
            categoryView.setText(activeTime == null ? "" : formatShelfTime(Long.parseLong(activeTime.trim())));
        } catch (NumberFormatException e) {
            categoryView.setText(activeTime);
        }
        try {
            ImageLoaderUtil.displayDefaultImage(ApiClient.toGoodBooksUrl(book.getImg()), book.getImg(), coverView, R.drawable.ic_book_default);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void releaseResources() {
    }

    @Override
    protected void onDestroy() {
    }
}
