/*
 * Binds a book row in a private library list. The row shows the title, a cover image and an
 * optional private-message button. Whether that button shows is fixed when the holder is built.
 * renderAdv binds the title and then the cover. Both steps return early unless the data is a
 * BookSummary. Taps on the message button go to the position object's child-click listener when
 * one is set.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class PrivateLibraryHolder extends AdvBaseViewHolder implements View.OnClickListener {

    private ImageView coverImage;

    private TextView titleText;

    private TextView privateMsgButton;

    /**
     * This is set once in the constructor and applied on each title bind, so every row built by
     * the same holder instance shows or hides the button alike.
     */
    private boolean showPrivateMsg;

    public PrivateLibraryHolder(View parent, Context context, boolean showPrivateMsg) {
        super(parent, context);
        this.showPrivateMsg = showPrivateMsg;
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void initView(View convertView) {
        coverImage = (ImageView) findViewById(R.id.item_private_library_list_iv);
        titleText = (TextView) findViewById(R.id.item_private_library_list_title);
        privateMsgButton = (TextView) findViewById(R.id.item_private_library_list_private_msg);
        privateMsgButton.setOnClickListener(this);
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void renderAdv() {
        bindTitle();
        bindCover();
    }

    private void bindTitle(){
        if(!(getAdvPos().getData() instanceof BookSummary)){
            return;
        }
        BookSummary theBookSummary = (BookSummary)getAdvPos().getData();
        titleText.setText(theBookSummary.getTitle());
        // The button's visibility is set on every bind, so a recycled row always matches the
        // constructor flag.
        privateMsgButton.setVisibility(showPrivateMsg?View.VISIBLE:View.GONE);
    }

    private void bindCover(){
        if(!(getAdvPos().getData() instanceof BookSummary)){
            return;
        }
        BookSummary theBookSummary = (BookSummary)getAdvPos().getData();
        String coverUrl=theBookSummary.getImg();
        // An empty cover URL shows the default book image and skips loading.
        if(StringUtil.isEmpty(coverUrl)){
            this.coverImage.setImageResource(R.drawable.ic_book_default);
            return;
        }
        try {
            // The URL is passed through ApiClient.toGoodBooksUrl, and the converted string serves
            // as both the load key and the address. Any exception from conversion or loading falls
            // back to the default image.
            coverUrl= ApiClient.toGoodBooksUrl(coverUrl);
            ImageLoaderUtil.displayDefaultImage(coverUrl,coverUrl,coverImage,R.drawable.ic_book_default);
        }catch (Exception e){
            this.coverImage.setImageResource(R.drawable.ic_book_default);
        }
    }

    @Override
    protected void releaseResources() {
        bindTitle();
    }

    @Override
    public void onClick(View v) {
        // Only the message button is handled. Without a child-click listener, the tap does
        // nothing.
        if(v==this.privateMsgButton){
            if(getAdvPos().getItemChildClickListener()!=null){
                // The position object, the tapped view and the view type are passed on, so the
                // listener can tell which row and which kind of row was tapped.
                getAdvPos().getItemChildClickListener().onItemChildClick(getAdvPos(),v,getViewType());
            }
        }
    }
}
