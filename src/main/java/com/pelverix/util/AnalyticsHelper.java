// Stand-in for the app's second analytics service (the BFD user-behaviour reports), a service that is
// not rebuilt: page resumes and pauses, events and item values are accepted and sent nowhere.
package com.pelverix.util;

import android.content.Context;

import java.util.Map;

public class AnalyticsHelper {

    public static void init(Context context) {
        onResume(context);
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    public static void recordEventWithLabel(Context context, String label, String eventId, Map<String, String> data) {
    }

    public static void recordEventWithParams(Context context, String eventId, Map<String, Object> params) {
    }

    public static void recordValue(Context context, String itemId, int value, int count) {
    }
}
