/*
 * Holds two mutable flags for a book-list row: checked, the edit state, and expanded. The
 * no-argument constructor leaves both false, and the other constructor sets both.
 */
package app.ui.holder;

public class BookListState{

    /**
     * 是否是可编辑状态
     */
    private boolean checked;

    /**
     * 是否是展开状态
     */
    private boolean expanded;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    public BookListState(boolean checked, boolean expanded) {
        this.checked = checked;
        this.expanded = expanded;
    }

    public BookListState(){

    }

}
