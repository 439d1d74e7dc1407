/*
 * Renders a hot-book entry in one of two layouts, chosen by the holder's position index when its
 * views are looked up. Index 0 uses the first layout, which has a cover image; every other index
 * uses the second layout and leaves coverView null, so bindCover skips those rows. A full bind
 * writes the text and the cover, while a refresh only rewrites the text and keeps the image
 * already loaded.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import viewholder.AdapterViewHolder;

public class BookHotStyle2Holder extends AdapterViewHolder<Book,Void> {

    ImageView coverView;

    TextView titleView;

    TextView authorView;
    TextView descView;

    private final String TAG=BookHotStyle2Holder.class.getSimpleName();

    public BookHotStyle2Holder(View parentLayout, Context context) {
        super(parentLayout, context);
    }

    @Override
    protected void onInitViews(View parentLayout) {
        // The index is read only here, so the layout choice holds for the life of the holder.
        if(getPosIndex()==0){
            coverView = find(R.id.item_book_hot_style_2_layout_1_iv);
            titleView = find(R.id.item_book_hot_style_2_layout_1_title);
            authorView = find(R.id.item_book_hot_style_2_layout_1_author);
            descView=find(R.id.item_book_hot_style_2_layout_1_desc);
        }else {
            titleView = find(R.id.item_book_hot_style_2_layout_2_title);
            authorView = find(R.id.item_book_hot_style_2_layout_2_author);
            descView=find(R.id.item_book_hot_style_2_layout_2_desc);
        }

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

    /**
     * 渲染文本
     */
    private void bindText(){
        Book book=getItem().getData();

        titleView.setText(book.getBookTitle());
        descView.setText(book.getBookDesc());
        // The author line is optional; a null authorView is skipped.
        if(authorView!=null){
            authorView.setText(book.getBookAuthor());
        }
    }

    /**
     * 渲染图片
     */
    private void bindCover(){
        if(coverView==null){
            return;
        }
        Book book=getItem().getData();
        String coverURL=null;
        // The default cover is shown first and stays when the URL is null, empty or only spaces.
        this.coverView.setImageResource(R.drawable.ic_book_default);
        if(book.getBookCoverURL()==null || book.getBookCoverURL().trim().length()==0){
            return;
        }
        try{
            // If building the URL throws, coverURL stays null and is still passed to
            // displayBookCover.
            coverURL=book.getGenericBookCoverURL();
        }catch (Exception e){
            e.printStackTrace();
        }
        ImageLoaderUtil.displayBookCover(coverURL,book,this.coverView);
    }
}
