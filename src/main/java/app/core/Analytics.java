/*
 * Logs exceptions to logcat and, once init has stored the application context, also sends each one
 * as an "exception" analytics event. Both public entry points log first and then call send, which
 * reads the shared context and builds the event bundle. Before init only the log line happens.
 */
package app.core;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Logs exceptions and, once init has run, hands them on to FirebaseAnalytics.
 */
public class Analytics {

    public enum Tracker { APP }

    private static final String TAG = "Analytics";

    private static Context context;

    public static synchronized void init(Application application) {
        context = application.getApplicationContext();
    }

    public static void recordException(Throwable throwable) {
        Log.e(TAG, "Recorded exception", throwable);
        send(throwable, null, false);
    }

    public static void reportException(Tracker tracker, Application application, Throwable exception, boolean fatal) {
        Log.e(TAG, (fatal ? "Fatal" : "Non-fatal") + " exception (" + tracker + ")", exception);
        send(exception, tracker, fatal);
    }

    private static void send(Throwable throwable, Tracker tracker, boolean fatal) {
        Context ctx;
        // The read holds the same class lock as the synchronized init, so a context stored on
        // another thread is seen here.
        synchronized (Analytics.class) {
            ctx = context;
        }
        if (ctx == null)
            return;
        Bundle bundle = new Bundle();
        bundle.putString("type", throwable == null ? null : throwable.getClass().getName());
        bundle.putString("message", throwable == null ? null : throwable.getMessage());
        // recordException passes no tracker, so its events carry no "tracker" key and always have
        // fatal false.
        if (tracker != null)
            bundle.putString("tracker", tracker.name());
        bundle.putBoolean("fatal", fatal);
        FirebaseAnalytics.getInstance(ctx).logEvent("exception", bundle);
    }
}
