package com.pelretec.panda;

import android.util.Log;

/**
 * Reports screen views and events. No analytics service is bundled, so reports go to the log.
 */
public final class PandaAnalytics {
    private static final String TAG = "PandaAnalytics";

    private PandaAnalytics() {
    }

    public static void sendView(String screenName) {
        Log.i(TAG, "view: " + screenName);
    }

    public static void sendEvent(String category, String action, String label) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
