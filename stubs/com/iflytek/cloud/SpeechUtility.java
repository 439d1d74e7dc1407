// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a service that is not rebuilt: read-aloud is
// handed on to the platform's android.speech.tts.TextToSpeech.
package com.iflytek.cloud;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final Context context;

    private SpeechUtility(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) utility = new SpeechUtility(context);
        return utility;
    }

    public static synchronized SpeechUtility getUtility() {
        return utility;
    }

    /** Whether the device has a text-to-speech engine. */
    public boolean checkServiceInstalled() {
        return !context.getPackageManager().queryIntentServices(new Intent(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE), 0).isEmpty();
    }

    /** Opens the system's text-to-speech settings. */
    public void openEngineSettings(String type) {
        Intent intent = new Intent("com.android.settings.TTS_SETTINGS");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (RuntimeException e) {
            // no settings screen on this device
        }
    }

    /** The engine's speaker list is not offered by the platform: null. */
    public String getParameter(String key) {
        return null;
    }

    /** No engine download page: empty. */
    public String getComponentUrl() {
        return "";
    }
}
