/*
 * Stand-in for the app store's billing and version service. The real store can't be had here, so
 * this plain class takes its place: it is ready at once, lists the six donation products with a
 * price text, answers every purchase "not paid", and reports the installed version as the newest.
 * Only a test's own call to setPaidForTest / setLatestVersionCodeForTest changes those answers;
 * no main code calls them.
 */
package appstore;

import android.content.Context;
import android.content.pm.PackageManager;

import java.util.HashMap;
import java.util.Map;

public class AppStore {

    private static AppStore instance;

    private static boolean paidForTest = false;
    private static int latestVersionCodeForTest = -1;

    private final Map<String, String> prices = new HashMap<String, String>();

    private AppStore() {
        prices.put("donation_1", "$0.99");
        prices.put("donation_2", "$1.99");
        prices.put("donation_3", "$2.99");
        prices.put("donation_5", "$4.99");
        prices.put("donation_10", "$9.99");
        prices.put("donation_20", "$19.99");
    }

    public static synchronized AppStore getInstance() {
        if (instance == null) {
            instance = new AppStore();
        }
        return instance;
    }

    public boolean isReady() {
        return true;
    }

    /**
     * The price text of a listed product, or null for an unknown key.
     */
    public String getPriceText(String productKey) {
        return prices.get(productKey);
    }

    /**
     * True means paid. That answer comes only for a listed product after setPaidForTest(true).
     */
    public boolean purchase(String productKey) {
        return paidForTest && prices.containsKey(productKey);
    }

    /**
     * The installed versionCode, unless a test set a code with setLatestVersionCodeForTest.
     */
    @SuppressWarnings("deprecation")
    public int getLatestVersionCode(Context context) {
        if (latestVersionCodeForTest >= 0) {
            return latestVersionCodeForTest;
        }
        try {
            return context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** For tests only. */
    public static void setPaidForTest(boolean paid) {
        paidForTest = paid;
    }

    /** For tests only; a negative code goes back to reporting the installed version. */
    public static void setLatestVersionCodeForTest(int versionCode) {
        latestVersionCodeForTest = versionCode;
    }
}
