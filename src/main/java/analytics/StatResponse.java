/*
 * Holds a statistics reply's success flag and numeric code behind getters; unset, they read false
 * and 0.
 */
package analytics;

import java.io.Serializable;

public class StatResponse<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    private int code;

    public boolean isSuccess() {
        return success;
    }

    public int getCode() {
        return code;
    }
}
