/*
 * Fills an author row with a name and a round avatar taken from the position's AuthorInfo data.
 * renderAdv binds the name and then the avatar, while resetAdv rebinds only the name, so an image
 * already shown is not requested again. Both helpers return quietly when the data is not an
 * AuthorInfo and leave the views as they were.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.core.sdk.ui.imageview.CircleImageView;
import com.pelverix.base2.AdvBaseView;
import com.pelverix.model.AuthorInfo;
import com.pelverix.util.ImageLoaderUtil;
import com.yc.mxxs.R;

import commonutil.StringUtil;

public class AuthorHolder extends AdvBaseView {

    private CircleImageView avatarView;
    private TextView nameView;

    public AuthorHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View itemView) {
        avatarView = (CircleImageView) findViewById(R.id.item_book_search_author_icon);
        nameView = (TextView) findViewById(R.id.item_book_search_author_title);
    }

    @Override
    protected void renderAdv()
    {
        bindName();
        loadAvatar();
    }

    private void loadAvatar()
    {
        // Data of any other type leaves the avatar alone, so a recycled row can still show the
        // image set by its previous binding.
        if(!(getAdvPos().getData() instanceof AuthorInfo)) return;
        AuthorInfo authorInfo= (AuthorInfo)getAdvPos().getData();
        String icon=authorInfo.getIcon();
        // No image is requested for an empty icon, so the view shows the default avatar.
        if(StringUtil.isNotEmpty(icon))
        {
            ImageLoaderUtil.displayPubImageRes(icon, avatarView, R.drawable.ic_user_default);
        }
        else
        {
            avatarView.setImageResource(R.drawable.ic_user_default);
        }
    }

    private void bindName()
    {
        if(!(getAdvPos().getData() instanceof AuthorInfo)) return;
        AuthorInfo authorInfo= (AuthorInfo)getAdvPos().getData();
        nameView.setText(authorInfo.getAuthor());
    }

    @Override
    protected void resetAdv() {
        // loadAvatar is skipped here, so a reset refreshes only the text and keeps the current
        // image.
        bindName();
    }
    @Override
    protected void onRecycle() {

    }

    @Override
    protected void releaseResources() {

    }

}
