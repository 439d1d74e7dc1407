/*
 * Registers the activity as a TtListener with the BaseApplication in onCreate and unregisters it
 * in onDestroy. The application therefore holds the activity only while it is alive. The class is
 * abstract, so subclasses supply any methods of the interfaces it declares.
 */
package com.pelverix.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.EventScope;
import com.core.sdk.core.MessageSender;
import com.core.sdk.core.TtListener;

import roboguice.util.RoboContext;

public abstract class AbstractGuideActivity extends FragmentActivity implements TtListener, MessageSender, RoboContext {
    BaseApplication application;

    private volatile EventScope logger = new EventScope(getClass().getName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        application = (BaseApplication) getApplication();
        application.registerTtListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guards against onDestroy running when onCreate never got to assign application.
        if(application!=null){
            application.unRegisterTtListener(this);
        }
    }

}
