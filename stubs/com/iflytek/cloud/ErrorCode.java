// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a service that is not rebuilt: read-aloud is
// handed on to the platform's android.speech.tts.TextToSpeech.
package com.iflytek.cloud;

public class ErrorCode {
    public static final int SUCCESS = 0;
    /** The platform engine failed to start or to speak. */
    public static final int ERROR_ENGINE = 20999;
}
