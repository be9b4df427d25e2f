/*
 * Stand-in for com.google.firebase.analytics.FirebaseAnalytics. Firebase is not served by the
 * package registries here, so this keeps only the two calls the app makes and writes each event
 * to the log; nothing is sent anywhere.
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";

    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        // Logs every event name as given, whereas Firebase drops events whose names break its
        // naming rules.
        Log.i(TAG, "event " + name + (params == null ? "" : " " + params));
    }
}
