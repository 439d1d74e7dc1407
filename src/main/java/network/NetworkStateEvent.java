/*
 * An app event sent to one scope when the network changes. It carries whether a connection is
 * usable and its kind: none, wifi or mobile.
 */
package network;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;

/**
 * 网络状态变化事件: whether the network is available now and its type.
 */
public class NetworkStateEvent extends AppEvent {

    public enum NetWorkType {
        NONE, WIFI, MOBILE
    }

    private static final long serialVersionUID = 1L;

    private final boolean available;
    private final NetWorkType netWorkType;

    /**
     * Uses the single-scope AppEvent constructor, so only the receiving scope is named and no
     * sender is recorded.
     */
    public NetworkStateEvent(EventScope to, boolean available, NetWorkType netWorkType) {
        super(to);
        this.available = available;
        this.netWorkType = netWorkType;
    }

    public boolean isAvailable() {
        return available;
    }

    public NetWorkType getNetWorkType() {
        return netWorkType;
    }
}
