package network;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;

/**
 * 网络状态变化事件: whether the network is available now and its type.
 */
public class NetworkStateEvent extends AppEvent {

    private static final long serialVersionUID = 1L;

    private final boolean available;
    private final int netWorkType;

    public NetworkStateEvent(EventScope to, boolean available, int netWorkType) {
        super(to);
        this.available = available;
        this.netWorkType = netWorkType;
    }

    public boolean isAvailable() {
        return available;
    }

    public int getNetWorkType() {
        return netWorkType;
    }
}
