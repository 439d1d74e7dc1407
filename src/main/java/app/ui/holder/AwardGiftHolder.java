/*
 * Shows one gift-reward record: the gift name, the giver's nickname followed by 打赏, a formatted
 * award time and the gift icon. renderAdv fills both the text and the icon. resetAdv fills only
 * the text, so the image is loaded only by a full render.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.AwardGift;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TimeUtil;
import com.yc.mxxs.R;

import commonutil.DateUtil2;

/**
 * (礼品打赏的holder)
 *
 */
public class AwardGiftHolder extends AdvBaseView
{
	/** 礼品头像 **/
	private CircleImageView iconView;

	/** 礼品名称 **/
	private TextView nameView;

	/** 描述（打赏者用户名） **/
	private TextView descView;

	/** 时间 **/
	private TextView timeView;

	/** 分隔 **/
	private TextView dividerView;

	public AwardGiftHolder(View view, Context context)
	{
		super(view, context);
	}

	@Override
	protected void initView(View view)
	{
		iconView = (CircleImageView) findViewById(R.id.item_award_gift_icon);
		nameView = (TextView) findViewById(R.id.item_award_gift_name);
		descView = (TextView) findViewById(R.id.item_award_gift_desc);
		timeView = (TextView) findViewById(R.id.item_award_gift_time);
		dividerView = (TextView) findViewById(R.id.item_award_gift_divider);
	}

	@Override
	protected void renderAdv()
	{
		bindGiftInfo();
		bindGiftIcon();
	}

	private void bindGiftInfo()
	{
		// The divider is hidden on every bind, whatever the data holds.
		dividerView.setVisibility(View.GONE);
		Object dataObject = getAdvPos().getData();
		// For data of any other type the text views are not touched.
		if (dataObject instanceof AwardGift)
		{
			AwardGift info = (AwardGift) dataObject;
			nameView.setText(info.getGiftName());
			descView.setText(info.getNickName() + " 打赏");
			// The award time string is parsed with the pattern yyyy-MM-dd HH:mm:ss into
			// milliseconds, then formatted by TimeUtil.formatRelativeTime.
			timeView.setText(TimeUtil.formatRelativeTime(DateUtil2.getMillonsByDateStr(info.getAwardTime(), "yyyy-MM-dd HH:mm:ss")));
		}
	}

	private void bindGiftIcon()
	{
		Object dataObject = getAdvPos().getData();
		// Only AwardGift data starts an icon load, which goes through the loader that shows a
		// default image.
		if (dataObject instanceof AwardGift)
			ImageLoaderUtil.displayImageWithDefault(((AwardGift) dataObject).getGiftIcon(), iconView);
	}

	@Override
	protected void resetAdv()
	{
		// Reset binds only the text; the icon is not loaded again.
		bindGiftInfo();
	}

	@Override
	protected void onRecycle()
	{

	}

	@Override
	protected void releaseResources()
	{

	}
}
