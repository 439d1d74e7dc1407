/*
 * Adds a read-point indicator to the user-center item row. The title and icon come from the
 * parent, and then the dot is shown only when the item's extra is a ReadPointExtra that asks for
 * it. The extra is cast straight to ReadPointExtra, so this row expects only that type or null.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;

import com.pelverix.model.ListItem2;
import com.pelverix.model.ReadPointExtra;
import com.yc.mxxs.R;

public class UserCenterTipsHolder extends UserCenterItemHolder {

    public UserCenterTipsHolder(View rootView, Context ctx) {
        super(rootView, ctx);
    }

    View readPointView;

    @Override
    protected void initView(View rootView) {
        // The parent sets up the title and icon views first; this row only adds the dot.
        super.initView(rootView);
        readPointView = findViewById(R.id.fg_user_center_tips_read_point);
    }

    @Override
    protected void renderAdv() {
        super.renderAdv();
        bindReadPoint();
    }

    private void bindReadPoint() {
        // A null extra and a false flag both hide the dot, so a reused row never keeps a stale
        // dot.
        ReadPointExtra extra = (ReadPointExtra) ((ListItem2) getAdvPos().getData()).getExtra();
        if (extra != null) {
            if (extra.isShowReadPoint()) {
                readPointView.setVisibility(View.VISIBLE);
            } else
                readPointView.setVisibility(View.GONE);

        } else
            readPointView.setVisibility(View.GONE);
    }
}
