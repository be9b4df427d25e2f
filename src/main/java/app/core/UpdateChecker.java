/*
 * Compares the store's latest version code with the installed one and, when the store's is higher,
 * shows a one-button notice on the app's current activity.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;

import com.bellatix.androie.HostActivity;
import com.bellatix.androie.PtApplication;
import com.bellatix.androie.R;

import appstore.AppStore;

/**
 * Tells the user when the store has a newer version of this app than the installed one.
 */
public class UpdateChecker {

    /**
     * Shows the notice on the current activity; without one, or with no newer version, nothing
     * happens.
     */
    public static void checkForUpdates() {
        Activity activity = PtApplication.getInstance().getCurrentActivity();
        // A finishing activity is skipped so that no dialog is attached to a screen that is
        // closing.
        if (activity == null || activity.isFinishing()) {
            return;
        }

        int latest = AppStore.getInstance().getLatestVersionCode(activity);
        // Example: latest 12 against installed 12 shows nothing, and 13 shows the notice. An
        // installed code of 0, used when it couldn't be read, lets any positive latest through.
        if (latest <= PinManager.getInstance().getCodeVersion()) {
            return;
        }

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(R.string.update_available)
                .setPositiveButton(R.string.close_dialog_button, null)
                .show();

        // The host activity dismisses its active dialog when it stops.
        if (activity instanceof HostActivity) {
            ((HostActivity) activity).setActiveDialog(dialog);
        }
    }
}
