/*
 * Tries each added network in turn for an interstitial, moving on when a network is not enabled in
 * AdConfigBuilder or when its load fails. The builder keeps networks and placement ids in two
 * parallel lists, so index i pairs network i with placement i. loadFrom recurses with index + 1,
 * and once past the end the listener gets onAdFailedToLoad.
 */
package tap.unclege.autoclick.autotap.ads;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.core.log.Logger;

/**
 * Asks the added networks for an interstitial, one after another in the order they were added,
 * until one fills. The listener hears the first loaded ad, or one failure when none fills.
 */
public class InterstitialAdRequest {

    private static final String TAG = InterstitialAdRequest.class.getSimpleName();

    private final List<AdNetworkTypes.AdNetwork> networks;
    private final List<String> placementIds;

    private InterstitialAdRequest(InterstitialAdRequestBuilder builder) {
        networks = builder.networks;
        placementIds = builder.placementIds;
    }

    public void load(InterstitialAd.InterstitialAdListener listener) {
        loadFrom(0, listener);
    }

    /**
     * Example with [AdMob, AdMob]: the first load fails with code 3, so loadFrom(1) runs; the
     * second fails, so loadFrom(2) finds the index equal to the size and reports one failure. An
     * empty request fails at once.
     */
    private void loadFrom(final int index, final InterstitialAd.InterstitialAdListener listener) {
        if (index >= networks.size()) {
            listener.onAdFailedToLoad();
            return;
        }
        AdNetworkTypes.AdNetwork network = networks.get(index);
        // isEnabled is also false until AdConfigBuilder.initialize has set an app id, so before
        // that every network is skipped and the request fails without any load.
        if (!AdConfigBuilder.INSTANCE.isEnabled(network)) {
            Logger.warn(TAG, "network %s is not initialized", network);
            loadFrom(index + 1, listener);
            return;
        }
        // A fresh ad is made for each attempt, built with the context set on AdConfigBuilder.
        final InterstitialAd ad = new InterstitialAd(AdConfigBuilder.INSTANCE.getContext());
        ad.setAdUnitId(placementIds.get(index));
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Only a successful load hands the ad to the listener; the caller decides when to
                // show it.
                listener.onAdLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.debug(TAG, "%s failed to load: %d", networks.get(index), errorCode);
                loadFrom(index + 1, listener);
            }
        });
        ad.loadAd(new AdRequest.Builder().build());
    }

    public static class InterstitialAdRequestBuilder {

        private final List<AdNetworkTypes.AdNetwork> networks = new ArrayList<AdNetworkTypes.AdNetwork>();
        private final List<String> placementIds = new ArrayList<String>();

        /**
         * Adding to both lists together keeps them the same length, which loadFrom relies on when
         * it reads placementIds at the network's index.
         */
        public InterstitialAdRequestBuilder addNetwork(AdNetworkTypes.AdNetwork network, String placementId) {
            networks.add(network);
            placementIds.add(placementId);
            return this;
        }

        public InterstitialAdRequest build() {
            return new InterstitialAdRequest(this);
        }
    }
}
