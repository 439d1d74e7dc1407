/*
 * Binds one category cell of a book-library grid. renderAdv reads a Category from the adapter item
 * and sets the label text. It also toggles a separator line, a bottom divider and a hot badge. The
 * other lifecycle hooks are empty, so the cell's look comes only from the last renderAdv call.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.base2.AdapterItem;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.Category;
import com.yc.mxxs.R;

/**
 * 书库分类
 */
public class BookLibClassifyHolder extends AdvBaseView
{
    /**
     * Bottom divider. It is hidden when the category asks to hide its base line, and shown
     * otherwise.
     */
    private View dividerView;

    /**
     * Separator line whose visibility depends only on the cell position.
     */
    private View lineView;

    private TextView entryView;

    private ImageView hotFlagView;

    public BookLibClassifyHolder(View itemView, Context myContext)
    {
        super(itemView, myContext);
    }

    @Override
    protected void initView(View itemView)
    {
        dividerView=findViewById(R.id.item_fg_book_lib_classify_divider);
        lineView= findViewById(R.id.item_fg_book_lib_classify_line);
        entryView=(TextView)findViewById(R.id.item_fg_book_lib_classify_entry);
        hotFlagView=(ImageView)findViewById(R.id.item_fg_book_lib_classify_hot_flag);
    }

    @Override
    protected void renderAdv()
    {
        // With no item or no data the method returns early, and the recycled views keep whatever
        // they showed last.
        AdapterItem adapterItem=getAdvPos();
        if(adapterItem==null) return;

        if(adapterItem.getData()==null) return;

        Category category=(Category)adapterItem.getData();

        // position comes from the base class. Positions 0, 3 and 6 give a remainder of 0 and hide
        // the line; position 4 gives 4 % 3 = 1, so the line is shown.
        if(position%3==0)
        {
            lineView.setVisibility(View.GONE);
        }else
        {
            lineView.setVisibility(View.VISIBLE);
        }

        if(category.isHideBaseLine())
        {
            dividerView.setVisibility(View.GONE);
        }else
        {
            dividerView.setVisibility(View.VISIBLE);
        }

        // When isNull() is true the text is not reset, so a recycled cell keeps its previous
        // label.
        if(!category.isNull())
        {
            entryView.setText(category.getName());
        }

        // For VIP categories the badge's visibility is left as it was. INVISIBLE rather than GONE
        // keeps the badge's space in the layout.
        if(!category.isVip())
        {
            if(category.isHot())
            {
                hotFlagView.setVisibility(View.VISIBLE);
            }else
            {
                hotFlagView.setVisibility(View.INVISIBLE);
            }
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
