package tap.unclege.autoclick.autotap.util.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes each billing broadcast it is registered for (e.g. the store's purchases-updated one) on
 * to its listener.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {
    public interface BillingListener {
        void receivedBroadcast();
    }

    private final BillingListener listener;

    public IabBroadcastReceiver(BillingListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        listener.receivedBroadcast();
    }
}
