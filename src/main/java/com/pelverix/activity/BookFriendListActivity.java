/*
 * Screen titled for choosing a book friend, opened with a BookSummary passed as serializable
 * intent data. onCreate reads the summary back into a field that getExtra2 returns, and restyles
 * the action bar menu's icon with a close drawable and 10dp side padding.
 */
package com.pelverix.activity;

import commonutil.DensityUtil;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import app.bookmodel.BookSummary;

import com.core.sdk.core.ActionBarConfig;
import com.pelverix.R;
import com.pelverix.base.SupperActivity;

public class BookFriendListActivity extends SupperActivity {

    /**
     * Stores the summary with putSerializableData, which getSerializableData in onCreate reads
     * back.
     */
    public static Intent createIntent(Context context, BookSummary extra) {
        Intent intent = new Intent(context, BookFriendListActivity.class);
        putSerializableData(intent, extra);
        return intent;
    }


    private BookSummary extra;

    @Override
    protected ActionBarConfig onActionBarCreate() {
        return new ActionBarConfig("选择书友");
    }

    @Override
    protected int getContentView() {
        return R.layout.act_book_friend_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extra = (BookSummary) getSerializableData();
        // Both the menu and its icon view are checked for null, so a screen without them skips the
        // icon change.
        if(getActionBarMenu()!=null){
            ImageView imageView=getActionBarMenu().getIconView();
            if(imageView!=null) {
                int leftRightPadding = DensityUtil.dip2px(this, 10.0F);
                imageView.setImageResource(R.drawable.icon_close_web);
                imageView.setPadding(leftRightPadding, 0, leftRightPadding, 0);
            }
        }
    }

    public BookSummary getExtra2() {
        return extra;
    }
}
