package tap.unclege.autoclick.autotap.ads;

/**
 * Loads one native ad for a queued request; the result reaches the listener.
 */
public interface NativeAdLoader {

    void load(AdNetworkTypes.NativeAdListener listener);
}
