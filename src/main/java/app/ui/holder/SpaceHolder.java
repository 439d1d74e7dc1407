/*
 * Uses a text view as a vertical spacer whose height comes from an ExtraSpace item; other data
 * leaves the height as it is, and the remaining hooks do nothing.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.ExtraSpace;
import com.yc.mxxs.R;

public class SpaceHolder extends AdvBaseViewHolder {

    TextView spaceView;

    public SpaceHolder(View itemView, Context context) {
        super(itemView, context);
    }

    @Override
    protected void initView(View root) {
        spaceView = (TextView) findViewById(R.id.space);
    }

    @Override
    protected void renderAdv() {
        Object obj = getAdvPos().getData();
        if (obj instanceof ExtraSpace) {
            ViewGroup.LayoutParams params = spaceView.getLayoutParams();
            // The height is applied as given, in pixels, and the params are set again so the new
            // height takes effect in layout.
            params.height = ((ExtraSpace) obj).getExtraSpaceHeight();
            spaceView.setLayoutParams(params);
        }
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {

    }

    @Override
    protected void onDestroy() {

    }
}
