/*
 * Shows one recommended book inside an advert slot. renderAdv fills the name, author and tag chips
 * from the slot's Book data and then loads the cover, while resetAdv refills only the text. The
 * try-reading button is the only view given a click listener, and its clicks are passed back to
 * the slot object along with this holder's position. If the slot data is not a Book, every view
 * keeps its previous content.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.Book;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;
import commonutil.StringUtil;
import app.api.ApiClient;

public class BookRecommendHolder extends AdvBaseView implements View.OnClickListener {
    private ImageView coverView;
    private TextView nameView,titleView,
            firstCategoryView,secondCategoryView,firstTagView,readTryView;
    private LinearLayout tagLayout;
    public BookRecommendHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View view) {
        coverView= (ImageView) findViewById(R.id.item_bfr_book_icon);
        nameView= (TextView) findViewById(R.id.item_bfr_book_name);
        titleView= (TextView) findViewById(R.id.item_bfr_book_title);
        tagLayout= (LinearLayout) findViewById(R.id.item_bfr_tv_tag_layout);
        firstTagView= (TextView) findViewById(R.id.item_bf_recommend_tv_tag_first);
        firstCategoryView= (TextView) findViewById(R.id.item_bfr_tv_category_name_one);
        secondCategoryView= (TextView) findViewById(R.id.item_bfr_tv_category_name_two);
        readTryView= (TextView) findViewById(R.id.item_bfr_tv_read_try);

        // This button is the only view this holder registers a listener on.
        readTryView.setOnClickListener(this);
    }

    @Override
    protected void renderAdv() {
        bindBookInfo();
        loadCover();
    }


    /**
     * Author text goes into titleView. The tag row is hidden as a whole only when both the first
     * tag and the category are empty. Otherwise each chip is shown or hidden on its own: tag ""
     * with category "X" hides the tag chip and shows "X".
     */
    private void bindBookInfo()
    {
        if(getAdvPos().getData() instanceof Book){
            Book book= (Book) getAdvPos().getData();
            nameView.setText(book.getBookTitle());
            titleView.setText(book.getBookAuthor());

            String firstTag=book.getFirstTagFromTags();
            String firstCategory=book.getCategoryName();
            // Reset to visible on every bind, because an earlier bind of this reused view may have
            // hidden it.
            tagLayout.setVisibility(View.VISIBLE);

            if(StringUtil.isEmpty(firstTag)&&StringUtil.isEmpty(firstCategory)) {
                tagLayout.setVisibility(View.GONE);
                return;
            }
            if(StringUtil.isNotEmpty(firstTag)){
                firstTagView.setVisibility(View.VISIBLE);
                firstTagView.setText(firstTag);
            }else{
                firstTagView.setVisibility(View.GONE);
            }

            if(StringUtil.isNotEmpty(firstCategory)){
                firstCategoryView.setVisibility(View.VISIBLE);
                firstCategoryView.setText(firstCategory);
            }else{
                firstCategoryView.setVisibility(View.GONE);

                // The second category chip is only ever hidden here, and only when the first
                // category is empty.
                secondCategoryView.setVisibility(View.GONE);
            }

        }

    }

    private void loadCover(){
        if(getAdvPos().getData() instanceof Book){
            Book book= (Book) getAdvPos().getData();
            // ApiClient first turns the stored cover path into a full URL. That same URL fills
            // both string arguments of the loader, with the default book drawable as the fallback
            // image.
            String imageURL=ApiClient.toGoodBooksUrl(book.getBookCoverURL());
            ImageLoaderUtil.displayDefaultImage(imageURL,imageURL,coverView, R.drawable.ic_book_default);
        }
    }


    @Override
    protected void onRecycle() {

    }


    @Override
    protected void releaseResources() {

    }

    @Override
    public void onClick(View v) {
        // The identity check keeps the handler limited to the one view it was registered on.
        if(v==readTryView) {
            getAdvPos().onItemClick(v, position);
        }
    }

    @Override
    protected void resetAdv() {
        // Only the text is rebound on reset; the cover keeps whatever image it already shows.
        bindBookInfo();
    }
}
