/*
 * Shows one Book in a list row: title, author, intro, first tag, category, cover and a checkbox
 * whose state lives in the item's ToggleState. onBindItem fills text and cover, while
 * onRefreshView refills only the text, so a state change does not reload the cover image. Ticking
 * the checkbox writes the new value into the ToggleState and tells the item, which passes the
 * change on with the row position. The read button opens the reading screen when the book can be
 * read, or its details screen otherwise, and then reports the click to the item callback.
 */
package app.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.activity.BookReadingActivityNew;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.DensityUtil;
import commonutil.StringUtil;
import viewholder.AdapterViewHolder;
import viewholder.ItemCallback;

/**
 * Book row with a cover, texts, tags, an optional read button and a checkbox driven by the
 * ToggleState state.
 */
public class BookListItemHolder extends AdapterViewHolder<Book,ToggleState> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private final String tag=BookListItemHolder.class.getSimpleName();

    ImageView coverImage;
    TextView titleText;
    TextView authorText;
    TextView descText;
    CheckBox selectCheckBox;
    TextView firstTagText;
    /**
     * Pixel size of 80 dp, static so all rows share it; it is worked out on the first cover bind,
     * when the value is still 0.
     */
    private static int coverSize;

    /**
     * Read on every text bind, so a change takes effect at the next bind or refresh; when false
     * the category label is always hidden.
     */
    private boolean showCategory=true;

    public void setShowCategory(boolean showCategory) {
        this.showCategory = showCategory;
    }

    TextView categoryText;

    View readButton;

    public BookListItemHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View itemView) {
        coverImage=(ImageView) find(R.id.item_book_list_iv);
        titleText=(TextView) find(R.id.item_book_list_title);
        authorText=(TextView) find(R.id.item_book_list_author);
        descText=(TextView) find(R.id.item_book_list_desc);
        selectCheckBox=(CheckBox) find(R.id.item_book_list_cb);
        firstTagText=(TextView) find(R.id.item_book_list_tag_first);
        categoryText=(TextView) find(R.id.item_book_list_category_name);
        readButton = find(R.id.item_cell_common_to_read_tv);
        // The layout may have no read button, and then the row handles no clicks of its own.
        if(readButton!=null){
            readButton.setOnClickListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The checked value is kept in the state's visible flag, which bindText reads back to
        // restore the box when the row is reused.
        getItem().getState().setVisible(isChecked);
        getItem().notifyStateChanged(buttonView,posIndex);
    }


    @Override
    public void onClick(View v) {
        if(v==readButton){
            Book book=getItem().getData();
            if(book==null){
                return;
            }
            Intent it=null;
            // Books that cannot be read go to the details screen, which gets this holder's simple
            // class name as its source label.
            if(book.canReading()){
                it= BookReadingActivityNew.createIntentByBookId(readButton.getContext(),book.getBookID());
                readButton.getContext().startActivity(it);
            }else{
                it= BookDetailsActivity.createIntent(readButton.getContext(),book.getBookID(),book.getBookTitle(),BookListItemHolder.class.getSimpleName());
                readButton.getContext().startActivity(it);
            }


            // The callback is read through a reference whose get() can return null, so it is
            // checked twice; it runs after the new activity has been started.
            if(wrItemCallback!=null){
                ItemCallback callback = wrItemCallback.get();
                if(callback!=null){
                    callback.onItemClick(book,v);
                }
            }

        }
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
    protected void onRecycleItem() {

    }

    @Override
    protected void onDestroy() {
        // Only three view fields are cleared here; the others keep their references.
        onRecycleItem();
        coverImage=null;
        titleText=null;
        descText=null;
    }

    private void bindText(){
        Book book=getItem().getData();
        titleText.setText(book.getBookTitle());

        // A null or blank author gives an empty string, so a reused row never keeps the previous
        // book's author.
        String author="";

        if(book.getBookAuthor()!=null&&book.getBookAuthor().trim().length()>0){
            author+=book.getBookAuthor();
        }
        authorText.setText(author);
        String bookIntro=book.getBookIntre();
        // With no intro, the first element of splitBookDesc is shown instead, or an empty string
        // when that returns null.
        if(StringUtil.isNotEmpty(bookIntro)){
            descText.setText(bookIntro);
        }else {
            String[] descParts = book.splitBookDesc();
            if (descParts != null) {
                descText.setText(descParts[0]);
            } else {
                descText.setText("");
            }
        }

        String ftag= book.getFirstTagFromTags();

        if(StringUtil.isNotEmpty(ftag)){
            firstTagText.setText(ftag);
            if(firstTagText.getVisibility()!=View.VISIBLE){
                firstTagText.setVisibility(View.VISIBLE);
            }
        }else{
            firstTagText.setVisibility(View.GONE);
        }
        if(showCategory) {
            ftag = book.getCategoryName();
            if (StringUtil.isNotEmpty(ftag)) {
                categoryText.setText(ftag);
                if (categoryText.getVisibility() != View.VISIBLE) {
                    categoryText.setVisibility(View.VISIBLE);
                }
            } else {
                categoryText.setVisibility(View.GONE);
            }
        }else{
            categoryText.setVisibility(View.GONE);
        }
        // Rows without a state show no checkbox at all, whatever their editable or checked values
        // would be.
        ToggleState itemState= getItem().getState();

        if(itemState==null){
            selectCheckBox.setVisibility(View.GONE);
            return;
        }
        int visibility=itemState.getEditable()?View.VISIBLE:View.GONE;
        // the listener is detached so that restoring the checked state does not report a change
        selectCheckBox.setOnCheckedChangeListener(null);
        selectCheckBox.setVisibility(visibility);
        selectCheckBox.setChecked(itemState.getVisible());
        selectCheckBox.setOnCheckedChangeListener(this);

    }

    private void bindCover(){
        if(coverSize==0){
            coverSize=DensityUtil.dip2px(getMyContext(),80);
        }

        Book book=getItem().getData();

        // The default cover is set first, so a reused row never shows the previous book's image
        // while the new one loads, or when the URL is null or blank.
        coverImage.setImageResource(R.drawable.ic_book_default);

        if(book.getBookCoverURL()==null||book.getBookCoverURL().trim().length()==0){
            return;
        }

        String url = null;

        // If building the URL throws, the error is printed and url stays null, yet
        // displayBookCover is still called with it.
        try {
            url = book.getGenericBookCoverURL();
        } catch (Exception e) {
            e.printStackTrace();
        }

        ImageLoaderUtil.displayBookCover(url, book, coverImage);
    }
}
