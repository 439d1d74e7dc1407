/*
 * Draws one book tag as a rounded button whose text color, background and check icon reflect
 * whether the tag is checked. Clicks on the button go to the item click listener held by the row's
 * position object. The colors are resolved once for each holder, and all the work happens in
 * renderAdv.
 */
package app.ui.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.ImageView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.BookTag;
import com.pelverix.widget.roundwidget.RoundAttributes;
import com.pelverix.widget.roundwidget.RoundButton;
import com.yc.mxxs.R;

/**
 * (搜索页面标签)SearchTag的holder
 */
public class SearchTagHolder extends AdvBaseViewHolder
{
	private RoundButton tagButton;

	private ImageView checkedIcon;
	
	
    
    /**
     * Each state pairs a text color with a light background tint, read once when the holder is
     * built.
     */
    private int colorChecked=ContextCompat.getColor(getContext(), R.color.col_529bff);
    private int bgChecked=Color.parseColor("#dbeaff");
    
    private int colorUnchecked=ContextCompat.getColor(getContext(), R.color.col_353C46);
    private int bgUnchecked=Color.parseColor("#f8f8fa");
    
	public SearchTagHolder(View view, Context context)
	{
		super(view, context);
	}

	@Override
	protected void initView(View view) 
	{
		tagButton = (RoundButton)findViewById(R.id.item_search_tag_tv);
		checkedIcon = (ImageView)findViewById(R.id.item_search_tag_checked_status_imv);
	}

	@Override
	protected void renderAdv() 
	{
		Object dataObject = getAdvPos().getData();
		if (!(dataObject instanceof BookTag))
			return;
		tagButton.setText(((BookTag) dataObject).name);
		tagButton.setTextColor((((BookTag)dataObject).isChecked()?Color.RED: Color.BLACK));
		// The cast requires the button's background to be a RoundAttributes; any other drawable
		// type throws ClassCastException.
		RoundAttributes backgroundDrawable = (RoundAttributes) tagButton.getBackground();

		if (((BookTag) dataObject).isChecked())
        {
            tagButton.setTextColor(colorChecked);
            checkedIcon.setVisibility(View.VISIBLE);
            backgroundDrawable.setBgColor(ColorStateList.valueOf(bgChecked));
        }
        else {
            tagButton.setTextColor(colorUnchecked);
            // INVISIBLE rather than GONE keeps the icon's space, so the layout does not shift when
            // the tag is toggled.
            checkedIcon.setVisibility(View.INVISIBLE);
            backgroundDrawable.setBgColor(ColorStateList.valueOf(bgUnchecked));
        }
		// Each render sets a new listener that replaces the old one, and the listener reads
		// getAdvPos when clicked, so it reports the current position.
		tagButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Without a listener the click is ignored; when there is one, it gets the
				// position, the clicked view and this holder's view type.
				if (getAdvPos().getOnItemClickListener() != null)
					getAdvPos().getOnItemClickListener().onItemClick(getAdvPos(), view, getViewType());
			}
		});
	}

	@Override
	protected void resetAdv() 
	{

	}

	@Override
	protected void releaseResources() 
	{

	}

	@Override
	protected void onDestroy() 
	{

	}
}
