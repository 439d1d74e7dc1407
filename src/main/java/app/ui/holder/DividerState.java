/*
 * Holds two fixed flags, set only in the constructor, that tell a holder whether to show its top
 * and bottom dividers.
 */
package app.ui.holder;

public class DividerState {

    private boolean topShown;
    private boolean bottomShown;

    public DividerState(boolean topShown,boolean bottomShown) {
        this.topShown = topShown;
        this.bottomShown=bottomShown;
    }

    public boolean isBottomShown() {
        return bottomShown;
    }

    public boolean isTopShown() {
        return topShown;
    }
}
