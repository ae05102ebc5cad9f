package tap.unclege.autoclick.autotap.ads;

import android.os.Handler;
import android.os.Looper;

/**
 * Loads one native ad. The ad network serves no native ads, so each load ends, after the call
 * returns, in onAdFailedToLoad.
 */
public class NativeAdLoader {

    public void load(final AdNetworkTypes.NativeAdListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad();
            }
        });
    }
}
