/*
 * Holds one mutable boolean behind a getter and setter; the no-argument constructor leaves it
 * false, the Java default for a boolean field.
 */
package app.ui.holder;

public class ToggleFlag {

    private boolean enabled;

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ToggleFlag(boolean enabled) {
        this.enabled = enabled;
    }

    public ToggleFlag() {

    }
}
