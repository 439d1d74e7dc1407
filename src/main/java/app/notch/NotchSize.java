/*
 * Mutable width and height of a notch, both zero until set; only the height can be read back.
 */
package app.notch;

public class NotchSize {
    private int width;
    private int height;

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
