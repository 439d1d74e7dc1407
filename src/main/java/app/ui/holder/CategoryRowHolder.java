/*
 * Binds a list of channel items to a row of icon-and-title cells inside a recycler holder.
 * findViews hands over to findCells, which collects each cell, listens for its clicks and tags it
 * with its index. refreshViews fills the cells from getItemData. onClick turns the tag back into
 * an index and passes the matching item, with its position, to the listener set through
 * setListener.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.ChannelItem;
import com.pelverix.util.ImageLoaderUtil;

import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryRowHolder extends BaseRecyclerHolder<List<ChannelItem>>  implements View.OnClickListener{

    List<TextView> titleViews;
    List<ImageView> coverViews;

    private OnItemClickListener listener;


    public CategoryRowHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void findViews(View itemView) {
        findCells(itemView);

    }


    @Override
    protected void refreshViews() {
        // Cells are bound first, then onRelease2 runs.
        bindCells();
        onRelease2();
    }

    private void findCells(View itemView) {
        ViewGroup container = (ViewGroup) itemView;
        int childCount = container.getChildCount();
        // The lists are created once and then only appended to. A second findCells call adds the
        // cells again, with indexes starting over at 0.
        if(coverViews==null) {
            coverViews=new ArrayList<>();
            titleViews=new ArrayList<>();
        }
        for (int i = 0; i < childCount; i++) {
            ViewGroup child = (ViewGroup) container.getChildAt(i);
            ImageView ivChild = (ImageView) child.getChildAt(0);
            TextView tvChild = (TextView) child.getChildAt(1);
            coverViews.add(ivChild);
            titleViews.add(tvChild);
            child.setOnClickListener(this);
            child.setTag(i+"");
        }
    }

    @Override
    public void onClick(View v) {
        // The tag is the cell index as text, for example "1" for the second cell. An index at or
        // past the data size does nothing, and with no listener set the click is dropped.
        int position=Integer.parseInt(v.getTag().toString());
        List<ChannelItem> dataList=getItemData();
        if(dataList!=null&&position<dataList.size()){
            ChannelItem channel=dataList.get(position);
            if(listener!=null) listener.onItemClick3(v,position,channel);
        }
    }

    private void bindCells() {
        List<ChannelItem> dataList=getItemData();
        // Fills as many cells as the smaller of the data size and the cell count, so 3 items and 4
        // cells fill the first 3 cells. Unlike onClick, this does not check getItemData for null.
        for (int i = 0; i < dataList.size()&&i<coverViews.size(); i++) {
            ChannelItem channel=dataList.get(i);
            // An empty icon URL leaves the cell's previous image in place.
            if(StringUtil.isNotEmpty(channel.getIconUrl())){
                ImageLoaderUtil.displayIconByUrl(channel.getIconUrl(),channel,coverViews.get(i));
            }
            titleViews.get(i).setText(channel.getTitle());
        }
    }


    /**
     * The listener stays set until another call replaces it.
     */
    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void onRelease2() {
    }

    @Override
    protected void onPause() {

    }

    @Override
    protected void onResume() {

    }
}
