/*
 * Static helpers with no shared state beyond one volatile password field. Each method works on its
 * own and takes the calling activity where it needs to start an intent or show a dialog.
 */
package core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Small helpers shared by the activities.
 */
public class Helpers {

    private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;

    /** The last password typed; kept in memory only, never stored. */
    private static volatile String lastPassword;

    /**
     * Whole days since the epoch (UTC).
     */
    public static int currentDay() {
        // Integer division floors toward zero: 1.5 days after the epoch (129,600,000 ms) gives day
        // 1. The int cast holds for millions of years.
        return (int) (System.currentTimeMillis() / MILLIS_PER_DAY);
    }

    public static void rememberPassword(String password) {
        lastPassword = password;
    }

    /**
     * Opens this app's page in the store app, or in a browser when no store app is installed.
     */
    public static void openStoreRating(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            // The market: scheme is tried first. If no app handles it, the same package id is
            // opened as a web page; if that also fails, only a warning is logged.
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException e2) {
                Log.w("Helpers", "No app can open the store page", e2);
            }
        }
    }

    /**
     * A null listener just closes the dialog.
     */
    public static void showRatingDialog(Activity activity, String title, String message, boolean cancelable,
                                        String noText, String yesText,
                                        DialogInterface.OnClickListener noListener,
                                        DialogInterface.OnClickListener yesListener) {
        // Nothing is returned; the shown dialog belongs to the activity and closes itself when
        // either button is pressed.
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(cancelable)
                .setNegativeButton(noText, noListener)
                .setPositiveButton(yesText, yesListener)
                .show();
    }
}
