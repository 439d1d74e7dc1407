/*
 * Called when a list item is clicked, with the item's data and the clicked view.
 */
package viewholder;

import android.view.View;

public interface ItemCallback {
	void onItemClick(Object item, View view);
}
