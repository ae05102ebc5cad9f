package tap.unclege.autoclick.autotap.ads;

import android.view.View;

/**
 * A loaded native ad and the view it is shown in.
 */
public class NativeAd {

    private final View adView;

    public NativeAd(View adView) {
        this.adView = adView;
    }

    public View getAdView() {
        return adView;
    }

    public View getView() {
        return adView;
    }
}
