/*
 * Shows a picture folder's name followed by its image count in brackets; reset and destroy do
 * nothing, and release renders the label again.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.pelverix.base2.AdvBaseViewHolder;
import com.pelverix.model.ImageGroup;
import com.yc.mxxs.R;

import java.util.Locale;

public class PictureFolderHolder extends AdvBaseViewHolder {

    TextView folderNameView;

    public PictureFolderHolder(View itemView, Context context) {
        super(itemView, context);

    }

    @Override
    protected void initView(View root) {
        this.folderNameView = (TextView) findViewById(R.id.item_picture_folder_name_tv);
    }

    @Override
    protected void renderAdv() {
        ImageGroup imageGroup = (ImageGroup) (getAdvPos().getData());
        // A null image list counts as zero, so a folder named Camera reads Camera(0) without a
        // list and Camera(12) with twelve images.
        int count = imageGroup.getImgList() == null ? 0 : imageGroup.getImgList().size();
        folderNameView.setText(String.format(Locale.getDefault(), "%s(%d)", imageGroup.getName(), count));
    }

    @Override
    protected void resetAdv() {

    }

    @Override
    protected void releaseResources() {
        renderAdv();
    }

    @Override
    protected void onDestroy() {

    }
}
