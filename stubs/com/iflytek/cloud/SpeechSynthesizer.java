// Stand-in for the iFlytek speech SDK (com.iflytek.cloud), a service that is not rebuilt: read-aloud is
// handed on to the platform's android.speech.tts.TextToSpeech.
// "speed" and "pitch" (0..100, 50 normal) set the rate and pitch; pause stops at the last spoken word
// and resume reads on from there.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

/**
 * Unlike iFlytek's synthesizer, which reports buffering while it synthesises, this stub never
 * calls onBufferProgress or onEvent on the listener.
 */
public class SpeechSynthesizer {

    private final TextToSpeech tts;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SynthesizerListener listener;
    private String text;
    private int offset;
    private int spoken;
    private int utterance;
    private boolean paused;

    private SpeechSynthesizer(Context context, final InitListener initListener) {
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(final int status) {
                if (initListener == null) return;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        initListener.onInit(status == TextToSpeech.SUCCESS ? ErrorCode.SUCCESS : ErrorCode.ERROR_ENGINE);
                    }
                });
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onRangeStart(String id, final int start, final int end, int frame) {
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        spoken = offset + start;
                        if (listener != null && text.length() > 0) {
                            listener.onSpeakProgress(spoken * 100 / text.length(), offset + start, offset + end);
                        }
                    }
                });
            }

            @Override
            public void onDone(String id) {
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onCompleted(null);
                    }
                });
            }

            @Override
            public void onError(String id) {
                post(id, new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) listener.onCompleted(new SpeechError(ErrorCode.ERROR_ENGINE, "朗读失败"));
                    }
                });
            }
        });
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        return new SpeechSynthesizer(context, initListener);
    }

    /**
     * Only speed and pitch are read; other keys such as volume are ignored, though iFlytek applies
     * them. A value of 50 gives the platform factor 1.0, and 100 doubles it.
     */
    public void setParameter(String key, String value) {
        try {
            if ("speed".equals(key)) tts.setSpeechRate(Integer.parseInt(value) / 50f);
            if ("pitch".equals(key)) tts.setPitch(Integer.parseInt(value) / 50f);
        } catch (NumberFormatException e) {
            // left as it was
        }
    }

    public int startSpeaking(String text, SynthesizerListener listener) {
        this.text = text == null ? "" : text;
        this.listener = listener;
        paused = false;
        int code = speakFrom(0);
        if (code == ErrorCode.SUCCESS && listener != null) listener.onSpeakBegin();
        return code;
    }

    public void pauseSpeaking() {
        if (text == null || paused) return;
        paused = true;
        utterance++;
        tts.stop();
        if (listener != null) listener.onSpeakPaused();
    }

    public void resumeSpeaking() {
        if (text == null || !paused) return;
        paused = false;
        speakFrom(spoken);
        if (listener != null) listener.onSpeakResumed();
    }

    public void stopSpeaking() {
        utterance++;
        paused = false;
        tts.stop();
    }

    public void destroy() {
        utterance++;
        tts.shutdown();
    }

    private int speakFrom(int start) {
        offset = Math.min(start, text.length());
        spoken = offset;
        utterance++;
        int result = tts.speak(text.substring(offset), TextToSpeech.QUEUE_FLUSH, new Bundle(), String.valueOf(utterance));
        return result == TextToSpeech.SUCCESS ? ErrorCode.SUCCESS : ErrorCode.ERROR_ENGINE;
    }

    /** Runs the event on the main thread if it belongs to the utterance now playing. */
    private void post(final String id, final Runnable event) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (String.valueOf(utterance).equals(id)) event.run();
            }
        });
    }
}
