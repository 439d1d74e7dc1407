package network;

import java.io.Serializable;

public class NetworkStateEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean available;
    private int netWorkType;

    public boolean isAvailable() {
        return available;
    }

    public int getNetWorkType() {
        return netWorkType;
    }
}
