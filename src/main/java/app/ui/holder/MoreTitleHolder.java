/*
 * Shows a home block's title as a heading row.
 */
package app.ui.holder;

import android.view.View;
import android.widget.TextView;

import com.pelverix.model.HomeBlock;
import com.yc.mxxs.R;

/**
 * 更多标题的holder
 */
public class MoreTitleHolder extends BaseItemHolder<HomeBlock>
{
	private TextView titleView;

	@Override
	public void findViews(View view)
	{
		titleView=(TextView) view.findViewById(R.id.item_br_end_bottom_more_title);
	}

	@Override
	public boolean isDataChanged(HomeBlock errorBlock)
	{
		// Always returns true, whatever block is passed in.
		return true;
	}

	@Override
	public void bindData()
	{

	}

	@Override
	public void refresh()
	{
		// The title is set only here, because bindData is empty; getData must not return null.
		titleView.setText(getData().getTitle());
	}

}
