/*
 * Holds whether a theme entry is selected; the value must be given when it is built, since there
 * is no no-argument constructor.
 */
package app.ui.holder;

public class ThemeItemState {

    public ThemeItemState(boolean selected) {
        this.selected = selected;
    }

    private boolean selected;

    public boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
