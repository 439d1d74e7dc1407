/*
 * Per-row flags for a file list: whether the row is checked for import, and whether its file was
 * found to be already imported. Both start false unless the one-argument constructor sets checked.
 */
package app.ui.holder;

public class FileItemState {
    private boolean checked = false;
    private boolean imported = false;

    public FileItemState() {
    }

    public FileItemState(boolean checked) {
        this.checked = checked;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getImported() {
        return imported;
    }

    public void setImported(boolean imported) {
        this.imported = imported;
    }
}
