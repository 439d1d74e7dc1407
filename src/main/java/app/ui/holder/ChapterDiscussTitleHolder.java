/*
 * Renders a section title in the chapter discussion list, with the text taken from a
 * SearchKeyword. One fixed hot-topics title switches the row to the hot layout. Any other text
 * uses the normal layout and its line.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.SearchKeyword;
import com.yc.mxxs.R;

/**
 * 章节讨论标题Holder
 */
public class ChapterDiscussTitleHolder extends AdvBaseView
{
    private TextView titleView;

    private TextView hotTitleView;

    private LinearLayout normalLayout;

    private LinearLayout hotLayout;

    private TextView normalLineView;


    public ChapterDiscussTitleHolder(View itemView, Context myContext)
    {
        super(itemView, myContext);
    }

    @Override
    protected void initView(View itemView)
    {
        this.titleView=(TextView)findViewById(R.id.id_chapter_discuss_title_tv);
        this.hotTitleView=(TextView)findViewById(R.id.id_chapter_discuss_title_tv_hot);
        this.normalLayout=(LinearLayout)findViewById(R.id.id_chapter_discuss_title_normal);
        this.hotLayout=(LinearLayout)findViewById(R.id.id_chapter_discuss_title_hot);
        this.normalLineView=(TextView)findViewById(R.id.id_chapter_discuss_title_normal_line_b);
    }

    @Override
    protected void renderAdv()
    {
        // The data must be a non-null SearchKeyword whose string is non-null, or this throws.
        SearchKeyword searchKeyword=(SearchKeyword)getAdvPos().getData();
        String title=searchKeyword.getStr();
        // Only an exact match with the hot-topics title selects the hot layout. Any other title,
        // such as a regular section name, shows the normal layout.
        if(title.equals("热门话题"))
        {
            // Each branch sets the visibility of all three containers, so a recycled row that
            // switches style shows only one layout.
            normalLineView.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
            hotLayout.setVisibility(View.VISIBLE);
            hotTitleView.setText(title);
        }else
        {
            hotLayout.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            normalLineView.setVisibility(View.VISIBLE);
            titleView.setText(title);
        }
    }

    @Override
    protected void onRecycle()
    {

    }

    @Override
    protected void resetAdv()
    {

    }

    @Override
    protected void releaseResources()
    {

    }

}
