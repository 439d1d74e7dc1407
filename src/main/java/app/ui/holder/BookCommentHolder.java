/*
 * Shows a BookClubComment row: the book title in 《》 brackets, like and reply counts, a star rating
 * on a halved scale, and the decoded comment text. That text goes through TextHighlighter into an
 * ExpandableSpanTextView. The holder registers itself as that view's highlight listener during
 * view setup. A click on a highlighted span that starts with 《 opens a book search for the text
 * inside the brackets. Binding and refreshing share bindData.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import app.bookmodel.BookSummary;
import viewholder.AdapterViewHolder;
import com.pelverix.activity.BookListActivity;
import com.pelverix.model.BookClubComment;
import com.pelverix.util.TextHighlighter;
import com.pelverix.widget.ExpandableSpanTextView;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class BookCommentHolder extends AdapterViewHolder<BookClubComment, Void> implements ExpandableSpanTextView.OnHighlightTextListener {

    private ExpandableSpanTextView commentView;
    private RatingBar ratingBar;
    private TextView bookNameView,wellView,commentCountView;
    /**
     * One highlighter belongs to each holder and is reused for every comment bound to it.
     */
    private TextHighlighter spanHelper=new TextHighlighter();

    public BookCommentHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    @Override
    protected void onInitViews(View rootView) {
        ratingBar = find(R.id.item_book_club_myComment_list_rating);
        wellView = find(R.id.item_book_club_myComment_list_well);
        commentCountView = find(R.id.item_book_club_myComment_list_commentNum);
        bookNameView = find(R.id.item_book_club_myComment_list_book_name);
        commentView=find(R.id.item_book_club_myComment_list_comment);
        commentView.setOnHighlightTextListener(this);
    }

    @Override
    protected void onBindItem() {
        bindData();
    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindData();
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void onResetViews() {

    }
    private void bindData(){
        // Null data returns early, so the views keep the previous comment's content.
        BookClubComment bookClubComment= getItem().getData();
        if (bookClubComment==null){
            return;
        }
        BookSummary book=bookClubComment.getBook();
        // The title is wrapped in the same 《》 brackets that onTextClick later checks for and
        // strips.
        bookNameView.setText("《"+book.getTitle()+"》");
        wellView.setText("点赞 "+bookClubComment.getRank());
        commentCountView.setText("评论 "+bookClubComment.getReply());
        /**
         * 该评分那里的评分标准是10/每星，我们的是5/每星。
         */
        ratingBar.setRating(bookClubComment.getRanking()/2);
        // The content is decoded with StringUtil.decode before the highlighter lays out its spans
        // in commentView.
        spanHelper.setDescription(StringUtil.decode(bookClubComment.getContent()),null,null,commentView);
    }

    /**
     * Only span text that starts with 《 starts an activity; all other highlighted text is ignored.
     */
    @Override
    public void onTextClick(String content) {
        // substring(1, length - 1) drops the first and last characters, so "《Title》" searches for
        // "Title".
        if(content.startsWith("《")){
            getMyContext().startActivity(BookListActivity.searchIntent(getMyContext(),content.substring(1, content.length() - 1)));
        }
    }

    /**
     * User clicks from the expandable view are accepted and ignored.
     */
    @Override
    public void onUserClick(String item1, String item2) {

    }
}
