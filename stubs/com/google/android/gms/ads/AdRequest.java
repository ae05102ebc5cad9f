// Stand-in for the ad network's (Google Mobile Ads) ad request; not the real library.
package com.google.android.gms.ads;

/**
 * One request for an ad. The network answers a request it has no ad for with ERROR_CODE_NO_FILL.
 */
public class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
