package events;

import com.core.sdk.core.AppEvent;
import com.core.sdk.core.EventScope;

/**
 * 音频播放位置事件: the audio player tells the screen it came from that its playback was created
 * or destroyed.
 */
public class LocationEvent extends AppEvent {

    public enum PlayState {
        create, destroy
    }

    private final PlayState state;

    /**
     * Sent from the player's location to the target screen.
     */
    public LocationEvent(EventScope from, EventScope target, PlayState state) {
        super(from, target);
        this.state = state;
    }

    public PlayState getState() {
        return state;
    }
}
