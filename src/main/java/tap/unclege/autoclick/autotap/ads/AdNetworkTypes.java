package tap.unclege.autoclick.autotap.ads;

/**
 * The ad networks the app can ask for ads, and the listener of a native ad load.
 */
public class AdNetworkTypes {

    public enum AdNetwork {
        AdMob
    }

    public interface NativeAdListener {

        void onAdLoaded(NativeAd nativeAd);

        void onAdFailedToLoad();

        void onAdClosed();
    }
}
