/*
 * Base playback screen that starts AudioPlayService with its own concrete class on creation. On an
 * events.LocationEvent it runs checkSelfValid for the create state or checkPhoneBinding for the
 * destroy state, posting each to the UI thread. Other states and events go only to the superclass.
 */
package com.pelverix.audio;

import android.os.Bundle;

import com.core.sdk.core.AppEvent;
import com.pelverix.activity.R2cActivity;

/**
 * 声音播放基础界面
 */
public abstract class AbstractAudioPlayActivity extends R2cActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // this.getClass() passes the running subclass, not this abstract class.
        AudioPlayService.start(this, this.getClass());
    }

    @Override
    public void executeEvent(AppEvent event) {
        super.executeEvent(event);
        if (event instanceof events.LocationEvent) {
            events.LocationEvent locationEvent = (events.LocationEvent) event;
            if (locationEvent.getState() == events.LocationEvent.PlayState.create) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkSelfValid();
                    }
                });
            } else if (locationEvent.getState() == events.LocationEvent.PlayState.destroy) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkPhoneBinding();
                    }
                });
            }
        }
    }

    /**
     * Package-private, so subclasses must live in com.pelverix.audio.
     */
    abstract void checkSelfValid();
    abstract void checkPhoneBinding();
}
