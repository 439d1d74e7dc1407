/*
 * Shows a row of overlapping friend avatars and a sentence with the friend count when the row's
 * data is a UserListResult. Each render first removes the CircleImageView children added earlier,
 * keeping any other children of the layout, then adds one avatar for each entry with a non-empty
 * icon URL. resetAdv runs the full render again.
 */
package app.ui.holder;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.model.FriendIcon;
import com.pelverix.model.UserListResult;
import com.pelverix.util.ImageLoaderUtil;
import com.pelverix.util.TextHighlighter;
import com.pelverix.base2.AdvBaseView;
import com.yc.mxxs.R;
import commonutil.DensityUtil;
import commonutil.StringUtil;

import java.util.List;

public class SearchFriendHolder extends AdvBaseView {

    RelativeLayout iconLayout;

    TextView descView;

    private int iconSize=0;

    private int iconSpacing=0;


    public SearchFriendHolder(View convertView, Context context) {
        super(convertView, context);
    }

    @Override
    protected void initView(View convertView) {
        iconLayout=(RelativeLayout)findViewById(R.id.item_book_search_friend_icon_layout);
        descView=(TextView)findViewById(R.id.item_book_search_friend_num_desc_tv);

        // Sizes are kept in pixels: each avatar is 32dp square and starts 30dp after the previous
        // one, so neighbours overlap by 2dp.
        iconSize= DensityUtil.dip2px(getContext(),32);
        iconSpacing=DensityUtil.dip2px(getContext(),30);
    }

    @Override
    protected void renderAdv() {
        if(getAdvPos().getData() instanceof UserListResult){
            UserListResult userListResult=(UserListResult)getAdvPos().getData();
            List<FriendIcon> friendIconList=userListResult.getItems();
            // Iterating from the end keeps the remaining indexes valid while children are removed.
            for (int c = iconLayout.getChildCount() - 1; c >= 0; c--) {
                if (iconLayout.getChildAt(c) instanceof CircleImageView) {
                    iconLayout.removeViewAt(c);
                }
            }
            for (int i = 0; i < friendIconList.size(); i++) {
                final FriendIcon friendIcon=friendIconList.get(i);
                if(friendIcon==null){
                    continue;
                }
                String url=friendIcon.getIcon();
                if(StringUtil.isEmpty(url)){
                    continue;
                }
                // icons overlap: each one is shifted by its index times the spacing
                CircleImageView circleImageView=new CircleImageView(getContext());
                RelativeLayout.LayoutParams layoutParams=new RelativeLayout.LayoutParams(iconSize,iconSize);
                // The margin uses the list index, not the count of avatars added, so a skipped
                // entry leaves its slot empty; e.g. with 30dp spacing the third entry starts at
                // 60dp.
                layoutParams.setMargins(i*iconSpacing,0,0,0);
                circleImageView.setLayoutParams(layoutParams);

                // Inserting at childCount-1 places each new avatar just before the last existing
                // child, so that child stays last and later avatars draw over earlier ones; an
                // empty layout takes index 0.
                int addIndex= iconLayout.getChildCount()==0?0: iconLayout.getChildCount()-1;
                iconLayout.addView(circleImageView,addIndex);
                ImageLoaderUtil.displayImage(url,circleImageView);
            }
            int  num=userListResult.getCount();
            // With a count of 12 and 5 listed icons, more is true and the text gets a prefix; the
            // part "12位" is then highlighted in the color 0xFFFF8E39.
            boolean more= num>friendIconList.size();
            String text=(more?"等":"")+" "+num+"位书友的私人书库可能有类似书籍";
            SpannableStringBuilder builder= TextHighlighter.highlightFirst(text,num+"位",0xFFFF8E39);
            descView.setText(builder);
        }
    }

    @Override
    protected void resetAdv() {
        renderAdv();
    }

    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }
}
