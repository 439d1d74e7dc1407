/*
 * A tappable recommended-book tile. initView sizes the tile from the stored width when it is
 * positive and makes the whole tile clickable. renderAdv shows the title and cover of a
 * BookSummary item. A tap opens book details for that same item, tags the intent with a page
 * source and reports an event. resetAdv and the release hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.api.ApiClient;
import app.bookmodel.BookSummary;
import app.stats.TimedCode;
import commonutil.StringUtil;
import com.pelverix.activity.BookDetailsActivity;
import com.pelverix.base.SupperActivity;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.util.DroidUtil;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

public class SignAwardRecommendHolder extends AdvBaseViewHolder implements View.OnClickListener {

    private ImageView imageView;

    private TextView titleView;

    private int width;

    public SignAwardRecommendHolder(View itemView, Context context,int width) {
        super(itemView, context);
        this.width=width;
    }

    @Override
    protected void initView(View itemView) {
        imageView=findViewById(R.id.item_sign_award_recommend_rv_img);
        titleView=findViewById(R.id.item_sign_award_recommend_rv_text);
        // With a positive width, the tile takes that width and the image height is width ×
        // 1.3205128, truncated: 300 px gives 396 px. A zero or negative width leaves both layout
        // sizes as they are.
        if(width>0){
            itemView.getLayoutParams().width=width;
            int imgHeight = (int) (width * 1.3205128f);
            imageView.getLayoutParams().height=imgHeight;
        }
        itemView.setOnClickListener(this);
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void renderAdv() {
        // A null adv position or a non-BookSummary item leaves the tile as it was. An empty image
        // URL shows the default book cover.
        if (getAdvPos() != null) {
            Object data = getAdvPos().getItem();
            if (data instanceof BookSummary) {
                BookSummary bookSummary = (BookSummary) data;
                titleView.setText(bookSummary.getTitle());
                String imgUrl = bookSummary.getImg();
                if (StringUtil.isEmpty(imgUrl)) {
                    imageView.setImageResource(R.drawable.ic_book_default);
                } else {
                    String url = ApiClient.toGoodBooksUrl(imgUrl);
                    ImageLoaderUtil.displayDefaultImage(url,url,imageView,R.drawable.ic_book_default);
                }
            }
        }
    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onDestroy() {

    }

    @Override
    public void onClick(View v) {
        // The intent carries the id, the title and this class's name as the source. attachPageFrom
        // adds TimedCode.create("008") before the start, and the Sign_Book_Click event is then
        // reported with the book title.
        if (getAdvPos() != null) {
            Object data = getAdvPos().getItem();
            if (data instanceof BookSummary) {
                BookSummary bookSummary = (BookSummary) data;
                Intent intent = BookDetailsActivity.createIntent(getContext(),bookSummary.getId(),bookSummary.getTitle(),"SignAwardRecommendHolder");
                SupperActivity.attachPageFrom(TimedCode.create("008"),intent);
                getContext().startActivity(intent);
                DroidUtil.reportEventWithKeyValue("Sign_Book_Click",bookSummary.getTitle());
            }
        }

    }
}
