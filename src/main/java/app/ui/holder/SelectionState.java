/*
 * A mutable pair of per-item flags read by BookShelfItemHolder: selected turns on the edit-mode
 * check box, and checked picks its ticked or plain image. Both start from the constructor
 * arguments.
 */
package app.ui.holder;

public class SelectionState {
    public SelectionState(boolean selected,boolean checked){
        this.selected=selected;
        this.checked=checked;
    }
    private boolean selected=false;
    private boolean checked=false;

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
    private int index=-1;
}
