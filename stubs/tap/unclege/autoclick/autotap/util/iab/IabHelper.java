// Stand-in for the store billing client (util.iab IabHelper); not the real library. No store
// billing service runs here: setup and inventory queries succeed with nothing owned, a purchase
// cannot complete, and only a test's own call (setPremiumForTest) makes the user premium.
package tap.unclege.autoclick.autotap.util.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Billing helper. Listeners run on the main thread after the call that started them returns, and
 * one asynchronous operation runs at a time.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final String ITEM_TYPE_SUBS = "subs";

    private static IabHelper instance;

    private final Context appContext;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<String> ownedSkus = new HashSet<String>();
    private boolean debugLogging = false;
    private String asyncOperation = null;

    public interface OnSetupListener {
        void onSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private IabHelper(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * One helper per application; a new application (as each Robolectric test has) gets a fresh
     * one with nothing owned.
     */
    public static synchronized IabHelper getInstance(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.appContext != app) {
            instance = new IabHelper(app);
        }
        return instance;
    }

    public void enableDebugLogging(boolean enable) {
        debugLogging = enable;
    }

    public void startSetup(final OnSetupListener listener) {
        logDebug("starting setup");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "setup done"));
            }
        });
    }

    public synchronized boolean isPremium() {
        return !ownedSkus.isEmpty();
    }

    /**
     * Test only: a test's own call makes the user own the lifetime plan (true) or nothing (false).
     */
    public synchronized void setPremiumForTest(boolean premium) {
        ownedSkus.clear();
        if (premium) {
            ownedSkus.add("alllife");
        }
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        final Inventory inventory;
        synchronized (this) {
            flagStartAsync("query inventory");
            inventory = new Inventory(ownedSkus);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                listener.onQueryInventoryFinished(
                        new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory queried"), inventory);
            }
        });
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_INAPP, requestCode, listener);
    }

    public void launchSubscriptionPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(activity, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * With no store to show the buy screen, the flow ends at once and the listener (if any) gets
     * the failure; nothing becomes owned.
     */
    private void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
            final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        flagStartAsync("purchase " + sku);
        flagEndAsync();
        final IabResult result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                "cannot buy " + sku + " (" + itemType + ", request " + requestCode + "): no billing service");
        Log.e(TAG, result.toString());
        if (listener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onIabPurchaseFinished(result);
                }
            });
        }
    }

    /**
     * No purchase flow is ever left waiting for the store's screen, so no activity result is ours.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        logDebug("activity result " + requestCode + "/" + resultCode + ": no purchase waiting");
        return false;
    }

    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException(
                    operation + " refused: " + asyncOperation + " still running");
        }
        asyncOperation = operation;
        logDebug("started " + operation);
    }

    private synchronized void flagEndAsync() {
        logDebug("ended " + asyncOperation);
        asyncOperation = null;
    }

    private void logDebug(String message) {
        if (debugLogging) {
            Log.d(TAG, message);
        }
    }
}
