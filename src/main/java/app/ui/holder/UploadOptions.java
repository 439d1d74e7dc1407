/*
 * Holds the settings for an upload: a mode value, a result code, and loading, retryable and
 * visible flags, plus the message to show on failure. Defaults are mode FLAG_NONE, retryable and
 * visible true, and a generic failure message.
 */
package app.ui.holder;

public class UploadOptions {
    private int code;
    /**
     * Every flag except FLAG_NONE is a different single bit.
     */
    public static int FLAG_NONE=0X00;
    public static int FLAG_SMALL=0X02;
    public static int FLAG_MEDIUM=0X04;
    public static int FLAG_LARGE=0X08;
    public static int FLAG_XLARGE=0X10;
    private int mode=FLAG_NONE;
    private boolean retryable=true;
    private boolean visible=true;
    private String errorMessage="上传失败，请稍后再试！";

    /**
     * Retryable can only be set through the three-argument constructor, since there is no setter.
     */
    public boolean getRetryable() {
        return retryable;
    }
    private boolean loading;

    public UploadOptions() {
    }

    /**
     * This constructor leaves code at 0, visible at true and the default error message.
     */
    public UploadOptions(int mode, boolean loading, boolean retryable) {
        this.mode = mode;
        this.loading = loading;
        this.retryable = retryable;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean getLoading() {
        return loading;
    }
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
