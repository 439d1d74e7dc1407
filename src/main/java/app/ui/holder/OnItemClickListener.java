/*
 * Receives a clicked view together with its position and a ChannelItem.
 */
package app.ui.holder;

import android.view.View;

import com.pelverix.model.ChannelItem;

public interface OnItemClickListener
{
	void onItemClick3(View view, int position, ChannelItem channel);
}
