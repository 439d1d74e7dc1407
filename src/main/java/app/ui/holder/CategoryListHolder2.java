/*
 * Binds a list of channel items to a row of cells, where each cell is a container with an icon as
 * its first child and a title as its second. findViews collects the cells and tags each one with
 * its index as a string. onClick parses that tag back into an index to find the clicked item.
 * refresh fills as many cells as both the data and the cells allow. onRecycle drops the click
 * listener.
 */
package app.ui.holder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.model.ChannelItem;
import com.pelverix.util.ImageLoaderUtil;

import commonutil.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class CategoryListHolder2 extends BaseItemHolder<List<ChannelItem>> implements View.OnClickListener{

    List<TextView> titleViews;
    List<ImageView> coverViews;

    private OnItemClickListener listener;

    @Override
    public void findViews(View itemView) {
        ViewGroup container = (ViewGroup) itemView;
        int childCount = container.getChildCount();
        // The lists are created once and then only appended to, so calling findViews again adds
        // the cells a second time after the first set.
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
        // The tag holds the cell index, for example "2" for the third cell. An index at or past
        // the data size is ignored, and with no listener set the click does nothing.
        int position=Integer.parseInt(v.getTag().toString());
        List<ChannelItem> dataList=getData();
        if(dataList!=null&&position<dataList.size()){
            ChannelItem channel=dataList.get(position);
            if(listener!=null) listener.onItemClick3(v,position,channel);
        }
    }

    @Override
    public void bindData() {

    }

    @Override
    public void refresh() {
        List<ChannelItem> dataList=getData();
        // Stops at the shorter of the data and the cells, so 5 items and 4 cells fill 4 cells.
        // Cells with no matching item keep their old content.
        for (int i = 0; i < dataList.size()&&i<coverViews.size(); i++) {
            ChannelItem channel=dataList.get(i);
            // A cell whose item has no icon URL keeps whatever image it showed before.
            if(StringUtil.isNotEmpty(channel.getIconUrl())){
                ImageLoaderUtil.displayIconByUrl(channel.getIconUrl(),channel,coverViews.get(i));
            }
            titleViews.get(i).setText(channel.getTitle());
        }
    }

    @Override
    public void onRecycle() {
        super.onRecycle();
        this.listener=null;
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }
}
