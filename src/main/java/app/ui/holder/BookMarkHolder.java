/*
 * Renders one bookmark row from a BookGroupInfo: the title, a relative modify time, a description
 * or a progress fallback, and an optional divider. resetAdv simply runs renderAdv again.
 * releaseResources clears only the title reference.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.BookGroupInfo;
import com.pelverix.util.TimeUtil;
import com.yc.mxxs.R;

import commonutil.NumberUtil;

/**
 * 书签页面单行界面
 */
public class BookMarkHolder extends AdvBaseView
{
    TextView titleView;

    TextView descView;

    TextView timeView;

    TextView dividerView;

    public BookMarkHolder(View itemView, Context myContext)
    {
        super(itemView, myContext);
    }

    @Override
    protected void initView(View itemView)
    {
        this.titleView=(TextView)findViewById(R.id.item_book_mark_title_tv);
        this.descView=(TextView)findViewById(R.id.item_book_mark_desc_tv);
        this.timeView=(TextView)findViewById(R.id.item_book_mark_time_tv);
        this.dividerView=(TextView)findViewById(R.id.item_book_mark_divider);
    }

    @Override
    protected void renderAdv()
    {
        // Assumes the adapter item and its data are present and that the data is a BookGroupInfo;
        // otherwise this line throws.
        BookGroupInfo bookInfo=(BookGroupInfo) getAdvPos().getData();
        titleView.setText(bookInfo.getTitle());
        long lastModifyTime=bookInfo.getLastModifyTime();
        // A modify time of 0 or less counts as unknown, so the time view is hidden instead of
        // showing a bogus relative time.
        if(lastModifyTime>0)
        {
            String time= TimeUtil.formatRelativeTime(lastModifyTime);
            timeView.setText(time);
        }else
        {
            timeView.setVisibility(View.GONE);
        }

        String descStr=bookInfo.getDescStr();
        // A null description, or one that is blank after trim, falls back to the progress scale.
        // For example, a scale of 42 yields "~42%", with the digits as formatted by
        // NumberUtil.formatNumber.
        if(descStr==null||descStr.trim().length()<=0)
        {
            descStr="~"+NumberUtil.formatNumber(bookInfo.getScale())+"%";
        }else
        {
            // First removes every full-width space. Then each img tag is replaced with the
            // illustration placeholder text followed by a line break, so the row shows no raw
            // HTML.
            descStr=descStr.replace("　","");
            descStr=descStr.replaceAll("<img[^>]*?src=(.*?)[^>]*?>","【插图】\n");
        }
        descView.setText(descStr);

        if(!bookInfo.isShowDivider())
        {
            // The divider is only hidden here, never made visible again by this holder.
            dividerView.setVisibility(View.GONE);
        }
    }



    @Override
    protected void onRecycle()
    {

    }

    @Override
    protected void resetAdv()
    {
        renderAdv();
    }

    @Override
    protected void releaseResources()
    {
        this.titleView=null;
    }


}
