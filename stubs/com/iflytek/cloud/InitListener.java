// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a service that is not rebuilt: read-aloud is
// handed on to the platform's android.speech.tts.TextToSpeech.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
