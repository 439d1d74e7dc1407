/*
 * Carries two independent boolean flags for a list item, checked and enabled, which both start
 * false and change only through their setters.
 */
package app.ui.holder;

public class FlagState {

    private boolean checked=false;

    private boolean enabled=false;

    public boolean getChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
