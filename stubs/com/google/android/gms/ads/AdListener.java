// Stand-in for the ad network's (Google Mobile Ads) ad event listener; not the real library.
package com.google.android.gms.ads;

/**
 * Receives an ad's events. Every event is optional, so each method does nothing by default.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdLeftApplication() {
    }

    public void onAdClosed() {
    }
}
