/*
 * Per-row state object whose selected flag tells TodayReadHolder to show the add-to-shelf button
 * as already added.
 */
package app.ui.holder;

public class TodayReadState {
    private boolean selected;

    public TodayReadState() {
        super();
    }

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
