/*
 * Shows one book in a list row: title, author, description and cover, all taken from the item at
 * the current adv position. renderAdv and resetAdv both run the same bindBook, so a first render
 * and a reset give the same output. The recycle and release hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class BookSpecialListHolder extends AdvBaseView {

    private ImageView coverView;

    private TextView titleView;

    private TextView authorView;

    private TextView contentView;

    public BookSpecialListHolder(View view, Context context) {
        super(view, context);
    }

    @Override
    protected void initView(View view) {
        coverView=findViewById(R.id.item_special_book_new_list_img);
        titleView=findViewById(R.id.item_special_book_new_list_title);
        authorView=findViewById(R.id.item_special_book_new_list_author);
        contentView=findViewById(R.id.item_special_book_new_list_content);
    }

    @Override
    protected void renderAdv() {
        bindBook();
    }

    @Override
    protected void resetAdv() {
        bindBook();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }


    /**
     * The item is cast straight to Book, so a non-Book item throws ClassCastException. A null item
     * returns before any view is touched, and the row keeps the text and cover it showed before.
     */
    private void bindBook(){
        Book book = (Book) getAdvPos().getItem();
        if (book == null){
            return;
        }
        titleView.setText(book.getBookTitle());
        authorView.setText(book.getBookAuthor());
        contentView.setText(book.getBookDesc());
        String imgUrl = book.getGenericBookCoverURL();
        // An empty cover URL or a load exception shows the
        // default cover.
        if (StringUtil.isNotEmpty(imgUrl)){
            try {
                ImageLoaderUtil.displayBookCover(imgUrl,book,coverView);
            } catch (Exception e) {
                coverView.setImageResource(R.drawable.ic_book_default);
            }
        } else {
            coverView.setImageResource(R.drawable.ic_book_default);
        }
    }


}
