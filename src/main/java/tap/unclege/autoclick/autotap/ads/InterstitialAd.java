/*
 * Wraps the ad network's interstitial so a caller can attach its own AdListener at any time and,
 * apart from it, a one-shot listener for the close of one show. The constructor installs a single
 * forwarding listener on the wrapped ad, and each callback reads adListener at the moment the
 * event arrives, so setAdListener may be called after construction; InterstitialAdRequest sets it
 * just before loadAd. show(listener) reports onFailed at once when nothing is loaded, otherwise
 * keeps the listener until the ad closes.
 */
package tap.unclege.autoclick.autotap.ads;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;

/**
 * The app's interstitial: the ad network's full-screen ad, whose close can also be reported to
 * the one who shows it.
 */
public class InterstitialAd {

    private final com.google.android.gms.ads.InterstitialAd ad;
    private AdListener adListener;
    private InterstitialShowListener showListener;

    public InterstitialAd(Context context) {
        ad = new com.google.android.gms.ads.InterstitialAd(context);
        // The wrapped ad keeps this one listener for its whole life; replacing adListener changes
        // where later events go without touching the wrapped ad.
        ad.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(errorCode);
                }
            }

            @Override
            public void onAdOpened() {
                if (adListener != null) {
                    adListener.onAdOpened();
                }
            }

            @Override
            public void onAdLeftApplication() {
                if (adListener != null) {
                    adListener.onAdLeftApplication();
                }
            }

            @Override
            public void onAdClosed() {
                if (adListener != null) {
                    adListener.onAdClosed();
                }
                // The show listener hears the close after the general listener, and is cleared so
                // a later close, such as one from a show started with the no-argument show(), does
                // not call it a second time.
                if (showListener != null) {
                    showListener.onClosed();
                    showListener = null;
                }
            }
        });
    }

    public void setAdUnitId(String adUnitId) {
        ad.setAdUnitId(adUnitId);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        ad.loadAd(request);
    }

    public boolean isLoading() {
        return ad.isLoading();
    }

    public boolean isLoaded() {
        return ad.isLoaded();
    }

    public void show() {
        ad.show();
    }

    /**
     * An ad that is not loaded cannot be shown, and the listener hears onFailed at once.
     */
    public void show(InterstitialShowListener listener) {
        // On failure the listener is not stored, so any show listener left from an earlier show
        // stays in place.
        if (!ad.isLoaded()) {
            listener.onFailed();
            return;
        }
        showListener = listener;
        ad.show();
    }

    public interface InterstitialAdListener {

        void onAdLoaded(InterstitialAd ad);

        void onAdFailedToLoad();
    }

    public interface InterstitialShowListener {

        void onClosed();

        void onFailed();
    }
}
