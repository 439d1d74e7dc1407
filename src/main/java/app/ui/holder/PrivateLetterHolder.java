package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.im.domain.Conversation;
import com.pelverix.im.domain.IMUser;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.DateUtil2;
import commonutil.StringUtil;

import java.util.Locale;

/**
 * Row for one Conversation: last message, time, unread badge, peer name and avatar.
 */
public class PrivateLetterHolder extends AdvBaseViewHolder{

    private CircleImageView userIcon;

    private TextView nickName;

    private TextView lastMsgContent;

    private TextView lastTime;

    private TextView unreadCount;

    public PrivateLetterHolder(View parent, Context context) {
        super(parent, context);
    }

    @Override
    protected void onDestroy() {

    }

    @Override
    protected void initView(View convertView) {
        nickName = (TextView) findViewById(R.id.item_private_letter_nick_name);
        lastTime = (TextView) findViewById(R.id.item_private_letter_last_time);
        unreadCount = (TextView) findViewById(R.id.item_private_letter_last_msg_unread_count);
        lastMsgContent = (TextView) findViewById(R.id.item_private_letter_last_msg_content);
        userIcon = (CircleImageView) findViewById(R.id.item_private_letter_user_icon);
    }

    @Override
    protected void resetAdv() {
    }

    @Override
    protected void renderAdv() {
        bindText();
        bindAvatar();
    }

    private void bindText(){
        if(getAdvPos().getData() instanceof Conversation==false){
            return;
        }
        Conversation theSession=(Conversation)getAdvPos().getData();
        lastMsgContent.setText(theSession.getLastMsgContent());
        lastTime.setText(formatTime(theSession.getLastTime()));
        // A count of zero hides the badge; any other count is shown as a locale-formatted integer.
        if(theSession.getUnreadCount()==0){
            unreadCount.setVisibility(View.GONE);
        }else{
            unreadCount.setVisibility(View.VISIBLE);
            unreadCount.setText(String.format(Locale.getDefault(),"%d",theSession.getUnreadCount()));
        }
        IMUser theUser=theSession.getUser();
        // With no user, nickName keeps the text from the previous binding.
        if(theUser!=null){
            nickName.setText(theUser.getDisplayName());
        }
    }

    private void bindAvatar(){
        if(getAdvPos().getData() instanceof Conversation==false){
            return;
        }
        Conversation theSession=(Conversation)getAdvPos().getData();
        IMUser theUser=theSession.getUser();
        // Reset to the default first so a recycled row never shows another peer's avatar when this
        // one is empty or still loading.
        userIcon.setImageResource(R.drawable.ic_user_default);
        if(theUser!=null){
            if(StringUtil.isNotEmpty(theUser.getAvatar())){
                ImageLoaderUtil.displayPubImageRes(theUser.getAvatar(),userIcon,R.drawable.ic_user_default);
            }
        }
    }

    @Override
    protected void releaseResources() {
        bindText();
    }

    /**
     * Today gives the clock time, yesterday "昨天", the day before "前天", and future or older times
     * the plain date.
     */
    private String formatTime(long millons){
        long now=System.currentTimeMillis();
        String dateStr= DateUtil2.formatDate(millons,"yyyy-MM-dd");
        if(millons>now){
            return dateStr;
        }
        try{
            String nowStr=DateUtil2.formatDate(now,"yyyy-MM-dd");
            if(dateStr.equals(nowStr)){
                String fullStr=DateUtil2.formatDate(millons,"yyyy-MM-dd HH:mm:ss");
                // Cut from the space to the last colon, so "09:05:33" gives " 09:05" with the
                // leading space kept.
                return fullStr.substring(fullStr.indexOf(" "),fullStr.lastIndexOf(":"));
            }
            // Difference between the two midnights, so this counts calendar days, not elapsed
            // hours. One day is 86400000.
            long subTime= DateUtil2.getMillonsByDateStr(nowStr)-DateUtil2.getMillonsByDateStr(dateStr);
            if(subTime<=1000*60*60*24){
                return "昨天";
            }else if(subTime>1000*60*60*24*2){
                return dateStr;
            }else{
                return "前天";
            }

        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached only when parsing threw; falls back to the plain date.
        return dateStr;
    }
}
