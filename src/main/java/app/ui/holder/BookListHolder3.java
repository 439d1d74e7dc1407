/*
 * Binds a BookSummary to a book list row, showing its title, author, description, first tag,
 * optionally its first category, and a cover, and opens reading or details from the read button.
 * initView looks up the views once and hides the checkbox. renderAdv then fills the text through
 * bindBookInfo before loadCover sets the image. showCategory is read only inside bindBookInfo, so
 * it must be set before a render to affect that render.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import java.util.List;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.DensityUtil;
import commonutil.StringUtil;

/**
 * Row for a BookSummary. getAdvPos().getData() is cast without a check, so any other type throws
 * ClassCastException in bindBookInfo and loadCover.
 */
public class BookListHolder3 extends AdvBaseView implements
        View.OnClickListener {

    ImageView coverView;
    TextView authorView;
    TextView firstTagView;
    TextView categoryView;
    TextView titleView;
    TextView descView;
    TextView readButton;
    CheckBox checkBox;

    /**
     * Defaults to true. Changing it does not touch the views until the next renderAdv.
     */
    private boolean showCategory = true;

    public BookListHolder3(View itemView, Context context) {
        super(itemView, context);
    }

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    @Override
    protected void initView(View itemView) {
        coverView = ((ImageView) findViewById(R.id.item_book_list_iv));

        titleView = ((TextView) findViewById(R.id.item_book_list_title));
        authorView = ((TextView) findViewById(R.id.item_book_list_author));
        descView = ((TextView) findViewById(R.id.item_book_list_desc));
        checkBox = ((CheckBox) findViewById(R.id.item_book_list_cb));
        firstTagView = (TextView) findViewById(R.id.item_book_list_tag_first);
        categoryView = (TextView) findViewById(R.id.item_book_list_category_name);
        // The selection checkbox is hidden whenever the views are set up, and nothing here shows
        // it again.
        checkBox.setVisibility(View.GONE);
        readButton = (TextView) findViewById(R.id.item_cell_common_to_read_tv);
        // The layout may have no read button. In that case no click listener is attached and
        // onClick never runs.
        if (readButton != null) {
            readButton.setOnClickListener(this);
        }
    }

    @Override
    protected void renderAdv() {
        bindBookInfo();
        loadCover();
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    public void onClick(View v) {
        // Only read-button clicks act. Online books open the reader straight from the book id.
        // Other books open the details screen with the id, the title and this class's simple name.
        if (v == readButton) {
            BookSummary item = (BookSummary) getAdvPos().getData();
            if (null != item) {
                if (item.isOnLineBook()) {
                    readButton.getContext().startActivity(BookReadingActivityNew.createIntentByBookId(readButton.getContext(), item.getId()));
                } else {
                    readButton.getContext().startActivity(BookDetailsActivity.createIntent(readButton.getContext(), item.getId(),
                            item.getTitle(), BookListHolder3.class.getSimpleName()));
                }
            }
        }
    }

    private void bindBookInfo() {
        BookSummary book = (BookSummary) getAdvPos().getData();
        titleView.setText(book.getTitle());
        authorView.setText(book.getAuthor());

        descView.setText(book.getDesc());

        List<String> bookTags = book.getTags();

        // An empty default covers three cases: a null tag list, an empty tag list and an empty
        // first tag. All three hide the tag view. Only the first tag is ever shown.
        String bookTag = "";
        if (bookTags != null && bookTags.size() > 0) {
            bookTag = bookTags.get(0);
        }

        if (StringUtil.isNotEmpty(bookTag)) {
            firstTagView.setText(bookTag);
            if (firstTagView.getVisibility() != View.VISIBLE) {
                firstTagView.setVisibility(View.VISIBLE);
            }
        } else {
            firstTagView.setVisibility(View.GONE);
        }
        // With showCategory false, the category view is hidden whatever the book holds.
        if (showCategory) {
            List<String> bookCategories = book.getCategories();

            String bookCategory = "";
            if (bookCategories != null && bookCategories.size() > 0) {
                bookCategory = bookCategories.get(0);
            }

            if (StringUtil.isNotEmpty(bookCategory)) {
                categoryView.setText(bookCategory);
                if (categoryView.getVisibility() != View.VISIBLE) {
                    categoryView.setVisibility(View.VISIBLE);
                }
            } else {
                categoryView.setVisibility(View.GONE);
            }
        } else {
            categoryView.setVisibility(View.GONE);
        }
    }

    /**
     * Shared by all instances and computed once, on the first cover load, as 80dp in pixels for
     * that holder's context. Zero means it has not been computed yet.
     */
    private static int coverSize;
    private void loadCover() {
        if(coverSize == 0){
            BookListHolder3.coverSize = DensityUtil.dip2px(getContext(), 80);
        }
        BookSummary item = (BookSummary) getAdvPos().getData();
        // A null or whitespace-only image path shows the default drawable without calling the
        // image loader.
        if (item.getImg() == null || item.getImg().trim().length() == 0) {
            coverView.setImageResource(R.drawable.ic_book_default);
            return;
        }
        // The path is converted with ApiClient.toGoodBooksUrl first. An exception thrown during
        // the conversion or the load call falls back to the default drawable.
        try {
            ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(item.getImg()),
                    item, coverView);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }
}
