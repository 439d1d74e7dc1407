/*
 * Renders one entry of a file browser. A directory shows a folder icon, a child count and an
 * arrow. A file shows its type and size, an icon for txt or epub, and either an "imported" label
 * or a checkbox. bindFile also writes the imported flag into the row's FileItemState and clears
 * the checked flag for imported files, so the list state matches what is shown.
 */
package app.ui.holder;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelverix.activity.FileBrowserActivity;
import com.pelverix.model.FileItem2;
import com.pelverix.task.BookImportHelper;
import com.yc.mxxs.R;

import java.io.File;

import viewholder.AdapterViewHolder;
import commonutil.NumberUtil;

public class FileBrowserHolder extends AdapterViewHolder<FileItem2, FileItemState> {

    ImageView iconView;
    TextView nameView;
    ImageView arrowView;
    CheckBox checkBox;
    TextView importedView;

    private final String tag = FileBrowserHolder.class.getSimpleName();

    public FileBrowserHolder(View parentView, Context context) {
        super(parentView, context);
    }

    @Override
    protected void onInitViews(View parentView) {
        iconView = (ImageView) find(R.id.item_file_browser_iv);
        nameView = (TextView) find(R.id.item_file_browser_tv);
        arrowView = (ImageView) find(R.id.item_file_browser_iv_right_arrow);
        checkBox = (CheckBox) find(R.id.item_file_browser_cb);
        // The checkbox does not take clicks itself; its checked state is set only from
        // FileItemState in bindFile.
        checkBox.setClickable(false);
        importedView = (TextView) find(R.id.item_file_browser_imported);
    }

    @Override
    protected void onBindItem() {
        bindFile();
    }

    @Override
    protected void onResetViews() {

    }

    @Override
    protected void onRecycleItem() {

    }

    @Override
    protected void onRefreshView() {
        bindFile();
    }

    @Override
    protected void onDestroy() {
        onRecycleItem();
        iconView = null;
        nameView = null;
    }

    private void bindFile() {
        File file = getItem().getData().getFile();
        String text = file.getName() + "\n";
        if (file.isDirectory()) {
            File[] fl = file.listFiles();
            int fileCount = 0;
            // listFiles returns null when the directory cannot be read, and that case is counted
            // as zero files.
            if (fl != null) fileCount = fl.length;
            text += fileCount + "个文件";
            iconView.setImageResource(R.drawable.shared_folder);
            arrowView.setVisibility(View.VISIBLE);
            checkBox.setVisibility(View.GONE);
            importedView.setVisibility(View.GONE);

        } else {
            // The type is everything after the last dot of the full path, so
            // "/sdcard/a.b/book.txt" gives "txt". With no dot, lastIndexOf returns -1 and the
            // whole path is used.
            String type = file.getAbsolutePath().substring(file.getAbsolutePath().lastIndexOf(".") + 1, file.getAbsolutePath().length());
            // Bytes are divided by 1024 as a float, and sizes above 1024 KB switch to MB. For
            // example, 2,621,440 bytes is 2560 KB, so 2.5 is formatted with an "MB" suffix.
            float size = (float) file.length() / 1024;
            String strSize = NumberUtil.formatNumber(size) + " KB";
            if (size > 1024) {
                strSize = NumberUtil.formatNumber(size / 1024) + "MB";
            }
            text += "类型：" + type + " 大小：" + strSize;
            if (type.equalsIgnoreCase("txt")) {
                iconView.setImageResource(R.drawable.shared_txt);
            } else if (type.equalsIgnoreCase("epub")) {
                iconView.setImageResource(R.drawable.shared_epub);
            }
            arrowView.setVisibility(View.GONE);
            FileItemState state = getItem().getState();
            // The file is checked against the list held by FileBrowserActivity.getImportedBooks(),
            // and the result is stored in the item state as well as shown.
            Boolean res = BookImportHelper.isAlreadyImported(file, FileBrowserActivity.getImportedBooks());
            state.setImported(res);
            if (res) {
                importedView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                // An imported file cannot stay selected, so both the checkbox and the state are
                // unchecked.
                checkBox.setChecked(false);
                state.setChecked(false);
            } else {
                checkBox.setVisibility(View.VISIBLE);
                importedView.setVisibility(View.GONE);
                // Otherwise the checkbox mirrors the stored state, so a selection survives the
                // view being rebound.
                checkBox.setChecked(state.getChecked());
            }
        }
        nameView.setText(text);
    }
}
