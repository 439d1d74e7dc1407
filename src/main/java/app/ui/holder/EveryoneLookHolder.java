/*
 * Shows a BookSummary carried in an ad slot as a title and a cover. renderAdv leaves the views
 * untouched when there is no slot, or when the slot's data is not a BookSummary. The image path is
 * turned into a full URL by ApiClient.toGoodBooksUrl before loading. The destroy, release and
 * reset hooks are empty.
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

public class EveryoneLookHolder extends AdvBaseViewHolder {
    public EveryoneLookHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    private ImageView coverView;

    private TextView titleView;

    @Override
    protected void initView(View rootView) {
        coverView = (ImageView) findViewById(R.id.item_book_everybody_look_list_iv);
        titleView = (TextView) findViewById(R.id.item_book_everybody_look_list_title);
    }

    @Override
    protected void renderAdv() {
        // A slot can be missing, so this is checked before reading its data.
        if(getAdvPos()==null)
            return;
        Object object = getAdvPos().getData();
        if (!(object instanceof BookSummary))
            return;
        BookSummary bookSummary = (BookSummary) object;
        titleView.setText(bookSummary.getTitle());
        String img=bookSummary.getImg();
        // A missing image path shows the default cover and skips URL building altogether.
        if(StringUtil.isEmpty(img)){
            coverView.setImageResource(R.drawable.ic_book_default);
            return;
        }
        // Exceptions from URL building or loading are only logged, and the cover keeps whatever it
        // showed before.
        try {
            ImageLoaderUtil.displayBookSummaryImage(ApiClient.toGoodBooksUrl(img), bookSummary, coverView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void resetAdv() {

    }
}
