/*
 * Both levels start null and have no setters. A caller reading result.tts must check getResult for
 * null first, then getTts.
 */
package com.pelverix.model;

import java.io.Serializable;
import java.util.List;

/**
 * 朗读发音人列表的配置：{"result":{"tts":[{"name":..,"nickname":..,"selected":..}]}}
 */
public class TtsResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private Result result;

    public Result getResult() {
        return result;
    }

    /**
     * This nested type puts the voice list one level down, under result.
     */
    public static class Result implements Serializable {

        private static final long serialVersionUID = 1L;

        private List<TtsVoice> tts;

        public List<TtsVoice> getTts() {
            return tts;
        }
    }
}
