package com.bellatix.androie;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import app.core.AppState;
import appstore.AppStore;

/**
 * Donations through the app store: the product keys of the two button rows, their price texts,
 * and the purchase. Only a purchase the store answers as paid records "donatedSubV33".
 */
public class DonationManager {

    public static final String[] firstRowKeys = {"donation_1", "donation_2", "donation_3"};
    public static final String[] secondRowKeys = {"donation_5", "donation_10", "donation_20"};

    /** How often runWhenReady looks again while the store is not ready. */
    private static final long READY_POLL_MS = 500;

    /**
     * The store's price text for the product, or null for a product it does not list.
     */
    public String getButtonText(String key) {
        return AppStore.getInstance().getPriceText(key);
    }

    public void recordDonation(String key) {
        Context context = PtApplication.getInstance().getCurrentActivity();
        if (context == null) {
            context = PtApplication.getInstance();
        }

        if (AppStore.getInstance().purchase(key)) {
            AppState.getInstance().setBoolean("donatedSubV33", true);
            Toast.makeText(context, R.string.donation_thanks, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.donation_not_completed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the task now when the store is ready, otherwise on the main thread once it is.
     */
    public void runWhenReady(final PtApplication.Task task) {
        if (AppStore.getInstance().isReady()) {
            task.run();
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                runWhenReady(task);
            }
        }, READY_POLL_MS);
    }
}
