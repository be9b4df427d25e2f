/*
 * Gives the donation screen its product keys and price texts, and runs a donation purchase through
 * AppStore. A completed purchase is recorded in AppState, and a toast tells the user the outcome
 * either way.
 */
package com.bellatix.androie;

import android.content.Context;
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

    /**
     * The store's price text for the product, or null for a product it does not list.
     */
    public String getButtonText(String key) {
        return AppStore.getInstance().getPriceText(key);
    }

    public void recordDonation(String key) {
        Context context = PtApplication.getInstance().getCurrentActivity();
        // Without a current activity the toast uses the application context.
        if (context == null) {
            context = PtApplication.getInstance();
        }

        if (AppStore.getInstance().purchase(key)) {
            // The flag goes through the preference cache under this literal key; nothing is
            // written when purchase returns false.
            AppState.getInstance().setBoolean("donatedSubV33", true);
            Toast.makeText(context, R.string.donation_thanks, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(context, R.string.donation_not_completed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the task when the store is ready (the stand-in is ready at once).
     */
    public void runWhenReady(PtApplication.Task task) {
        if (AppStore.getInstance().isReady()) {
            // When the store isn't ready, this returns without running the task or keeping it for
            // later.
            task.run();
        }
    }
}
