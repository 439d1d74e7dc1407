/*
 * Fills a book row from a BookSummary: the title, an optional first subtitle whose strike-through
 * is set by the summary's subscript, an optional second line shown in the author view, and a
 * cover. A full bind writes the text and the cover, while a refresh only rewrites the text.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;
import app.api.ApiClient;
import app.bookmodel.BookSummary;
import commonutil.StringUtil;

public class BookRowHolder extends AdapterViewHolder<BookSummary, Void> {

    /**
     * 封面
     */
    ImageView coverView;
    /**
     * 标题
     */
    TextView titleView;

    /**
     * 副标题1
     */
    TextView row1View;
    /**
     * 作者
     */
    TextView authorView;

    private final String TAG = BookRowHolder.class.getSimpleName();


    private int viewType;

    public BookRowHolder(View parentLayout, Context context, int viewType) {
        super(parentLayout, context);
        this.viewType = viewType;
    }

    @Override
    protected void onInitViews(View parentLayout) {
        coverView = (ImageView) this.find(R.id.item_book_list_iv);
        titleView = this.find(R.id.item_book_list_title);
        row1View = this.find(R.id.item_book_list_row1);
        authorView = this.find(R.id.item_book_list_author);
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onBindItem() {
        bindText();
        bindCover();
    }

    @Override
    protected void onRefreshView() {
        bindText();
    }

    @Override
    protected void onResetViews() {

    }


    @Override
    protected void onDestroy() {
        onRecycleItem();
    }

    private void bindText() {
        BookSummary book = getItem().getData();
        titleView.setText(book.getTitle());
        // Each optional line is hidden when its text is empty, so a reused row shows no text left
        // from its last item.
        if (StringUtil.isNotEmpty(book.getRow1())) {
            this.row1View.setText(book.getRow1());
            // Subscript 6 clears strike-through. Any other subscript always
            // sets it.
            if (book.getSubscript() == 6) {
                // Edits the flags of the view's own Paint with a bitwise AND or OR, so other paint
                // flags are kept. For example, subscript 6 removes the strike-through bit and
                // subscript 5 adds it.
                this.row1View.getPaint().setFlags(this.row1View.getPaint().getFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                this.row1View.getPaint().setFlags(this.row1View.getPaint().getFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
            this.row1View.setVisibility(View.VISIBLE);
        } else {
            this.row1View.setVisibility(View.GONE);

        }
        if (StringUtil.isNotEmpty(book.getRow2())) {
            // The second line is shown in authorView.
            this.authorView.setText(book.getRow2());
            this.authorView.setVisibility(View.VISIBLE);
        } else {
            this.authorView.setVisibility(View.GONE);
        }
    }

    private void bindCover() {
        BookSummary book = getItem().getData();
        String imgURL = book.getImg();
        // An empty URL, and any exception while converting or loading it, both leave the default
        // cover.
        if (StringUtil.isEmpty(imgURL)) {
            coverView.setImageResource(R.drawable.ic_book_default);
            return;
        }
        try {
            // The raw img value is passed through ApiClient.toGoodBooksUrl before loading.
            ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(imgURL), book, coverView);
        } catch (Exception e) {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }
}
