/*
 * Shows one of the user's comment replies: the source comment, the book it belongs to, and the
 * like and reply counts. Both text bodies are expandable span views that report highlighted text
 * back to this holder, which opens a book search when a 《title》 span is tapped. All binding
 * happens in onBindItem; the refresh, recycle and reset hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.activity.BookListActivity;
import com.pelverix.model.BookClubComment;
import com.pelverix.util.TextHighlighter;
import com.pelverix.widget.ExpandableSpanTextView;
import com.yc.mxxs.R;

import app.bookmodel.BookSummary;
import viewholder.AdapterViewHolder;
import commonutil.StringUtil;

/**
 * 评论回复holder
 */
public class ReplyItemHolder extends AdapterViewHolder<BookClubComment, Void> implements ExpandableSpanTextView.OnHighlightTextListener
{
    private ExpandableSpanTextView sourceView;
    private ExpandableSpanTextView replyView;
    private TextView               bookNameView;
    private TextView               likeView;
    private TextView               commentNumView;
    /**
     * One highlighter per holder, reused for both text bodies on every bind.
     */
    private TextHighlighter         spanHelper = new TextHighlighter();

    public ReplyItemHolder(View itemView, Context context)
    {
        super(itemView, context);
    }

    @Override
    protected void onInitViews(View view)
    {
        sourceView = (ExpandableSpanTextView) find(R.id.item_my_replay_group_list_source);
        replyView = (ExpandableSpanTextView) find(R.id.item_my_replay_group_list_replay);

        bookNameView = (TextView) find(R.id.item_my_replay_group_list_book_name);
        likeView = (TextView) find(R.id.item_my_replay_group_list_well);
        commentNumView = (TextView) find(R.id.item_my_replay_group_list_commentNum);

        // This holder listens to both text views, so a tap on either one reaches onTextClick.
        sourceView.setOnHighlightTextListener(this);
        replyView.setOnHighlightTextListener(this);

    }

    @Override
    protected void onBindItem()
    {

        BookClubComment bookClubComment = getItem().getData();
        // A null comment returns early and leaves the row showing its earlier values.
        if (bookClubComment == null)
            return;

        // The book summary is used without a null check, so each comment shown here must carry a
        // book.
        BookSummary bookSummary = bookClubComment.getBook();
        likeView.setText("点赞 " + bookClubComment.getRank());
        commentNumView.setText("评论 " + bookClubComment.getReply());
        bookNameView.setText("《" + bookSummary.getTitle() + "》");

        // The intro fills the reply view and the content fills the source view. Both are decoded
        // first and passed with null for the two middle arguments.
        spanHelper.setDescription(StringUtil.decode(bookClubComment.getIntro()), null, null, replyView);
        spanHelper.setDescription(StringUtil.decode(bookClubComment.getContent()), null, null, sourceView);
    }

    @Override
    public void onTextClick(String txt)
    {
        // 书名号包裹的文字跳转到书籍列表.
        if (txt.startsWith("《"))
        {
            // substring drops the first and last characters, so 《Title》 searches for Title; the
            // text must also end with a closing mark.
            getMyContext().startActivity(BookListActivity.searchIntent(getMyContext(), txt.substring(1, txt.length() - 1)));
        }
    }

    @Override
    public void onUserClick(String txt, String statistics)
    {

    }
    @Override
    protected void onRecycleItem()
    {
    }
    @Override
    protected void onDestroy()
    {
    }
    @Override
    protected void onRefreshView()
    {
    }
    @Override
    protected void onResetViews()
    {
        
    }
}
