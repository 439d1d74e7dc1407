/*
 * Shows a book from the local shelf among search suggestions, with its title highlighted against
 * the current keyword and a cover image. renderAdv runs bindBookTitle and then bindCover, and each
 * acts only when the bound value is a Book. Tapping the read view opens the book and, when the
 * holder sits in BookSearchActivity, reports the click twice: once through DroidUtil and once as a
 * tracked event queued through StatUploader. resetAdv is empty, so a reset keeps the last
 * rendering.
 */
package app.ui.holder;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.stats.TimedCode;
import app.stats.StatUploader;
import analytics.ActionType;
import analytics.PageName;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookSearchActivity;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.Book;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TextHighlighter;
import com.yc.mxxs.R;
import commonutil.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class LenovoBookViewHolder extends AdvBaseView {
    public LenovoBookViewHolder(View itemView, Context context) {
        super(itemView, context);
    }
    ImageView iconView;
    TextView titleView;
    TextView readView;


    @Override
    protected void initView(View itemView) {
        iconView=(ImageView)findViewById(R.id.item_book_search_lenovo_bf_icon);
        titleView=(TextView)findViewById(R.id.item_book_search_lenovo_bf_title);
        readView=(TextView)findViewById(R.id.item_book_search_lenovo_bf_read);
    }

    @Override
    protected void renderAdv() {
            bindBookTitle();
            bindCover();
    }

    private void bindBookTitle(){
        if(getAdvPos().getValue() instanceof Book){
            final Book book=(Book)getAdvPos().getValue();
            titleView.setText(book.getBookTitle());
            SpannableStringBuilder ssb= TextHighlighter.highlightFirst(book.getBookTitle(), BookSearchActivity.getCurrentKeyword(),
                    Color.parseColor("#529bff"));
            titleView.setText(ssb);
            // A new listener replaces the old one on every bind, so a click always acts on the
            // book captured from the current value.
            readView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BookDetailsActivity.openBook(book,getContext(),TimedCode.createNull());
                    // Only the search screen can build the tracking event, so reporting is skipped
                    // in any other context; the book has already been opened either way.
                    if (getContext() instanceof BookSearchActivity) {

                        BookSearchActivity bookSearchActivity = (BookSearchActivity) getContext();

                        Map<String, String> bookInfo = new HashMap<>();
                        bookInfo.put("book_id", book.getBookID());
                        // For imported books the same "book_id" key is overwritten with the title,
                        // so the map still holds a single entry.
                        if (book.isImportedBook()) {
                            bookInfo.put("book_id", book.getBookTitle());
                        }
                        DroidUtil.reportEventWithKeyValue("Search_Think_Local_Click", book.getBookTitle());

                        // The event carries the click action, the search-suggestion page name, a
                        // fixed element label, the book info map and the activity's current
                        // keyword parameters.
                        StatUploader.addToDB(bookSearchActivity.buildTrackEvent(
                                ActionType.click,
                                PageName.shou_suo_lian_xiang.name(),
                                "本地书架_item",
                                bookInfo,
                                bookSearchActivity.getKeywordParams()));
                    }
                }
            });
        }

    }

    private void bindCover(){
        if(getAdvPos().getValue() instanceof Book){
            Book book=(Book) getAdvPos().getValue();
            // The type-based default cover is set before the URL check, so a book with an empty
            // cover URL still shows a placeholder when the method returns early.
            setDefaultCoverByType(book);
            if (StringUtil.isEmpty(book.getBookCoverURL())) {


                return;
            }
            String itemURL=null;
            // If building the generic cover URL throws, the stack trace is printed and the loader
            // is still called, with a null URL.
            try {
                itemURL=book.getGenericBookCoverURL();
            } catch (Exception e) {
                e.printStackTrace();
            }
            ImageLoaderUtil.displayBookCover(itemURL,book, iconView);
        }
    }

    /**
     * Picks a bundled default cover from the book type. TXT, EBK2 and UMD share one image, both
     * PDF types share another, EPUB and ONLINE each have their own, and any other type falls back
     * to the folder image.
     */
    private void setDefaultCoverByType(Book book) {
        if (book.getBookType() == Book.BookType.TXT) {

            iconView.setImageResource(R.drawable.cover_default_txt);
        } else if (book.getBookType() == Book.BookType.EPUB) {

            iconView.setImageResource(R.drawable.cover_default_epub);
        } else if (book.getBookType() == Book.BookType.PDF) {


            iconView.setImageResource(R.drawable.cover_default_pdf);
        } else if (book.getBookType() == Book.BookType.PDFV2) {

            iconView.setImageResource(R.drawable.cover_default_pdf);
        } else if (book.getBookType() == Book.BookType.ONLINE) {

            iconView.setImageResource(R.drawable.ic_book_default);
        } else if (book.getBookType() == Book.BookType.EBK2) {

            iconView.setImageResource(R.drawable.cover_default_txt);
        } else if (book.getBookType() == Book.BookType.UMD) {

            iconView.setImageResource(R.drawable.cover_default_txt);
        } else {

            iconView.setImageResource(R.drawable.bookfolder);
        }
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }
}
