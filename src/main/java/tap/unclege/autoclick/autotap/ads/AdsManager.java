/*
 * A singleton that decides whether ads may show and loads them. Ads are allowed only for
 * non-premium users, not on the first recorded launch, and only when the build enables them. The
 * SDK is configured at most once. Interstitials are created on the main handler, shown as soon as
 * they load, and reported through a single stored callback. Queued native requests wait for
 * setPremium, which fails or fires them. Ads-removed listeners are notified once when premium is
 * known or bought. init(Context) must run first, because later calls use appContext.
 */
package tap.unclege.autoclick.autotap.ads;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.view.ContextThemeWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tap.unclege.autoclick.autotap.AppBuildConfig;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.iab.IabBroadcastReceiver;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;

public enum AdsManager {

    INSTANCE;

    /**
     * Each placement carries an AdMob size in dp-like units, either 360 by 188 or 360 by 288. The
     * constructor leaves the audience network fields at their defaults, null and 0.
     */
    public enum NativePlacement {

        NATIVE_BANNER("", 360, 188),
        NATIVE_APPLIST_M1("", 360, 188),
        NATIVE_APPLIST_M2("", 360, 188),
        NATIVE_APPLIST_L1("", 360, 288),
        NATIVE_LOCKSCREEN("", 360, 288);

        String adMobPlacementId;
        int adMobWidth;
        int adMobHeight;

        String audienceNetworkPlacementId;
        int audienceNetworkLayout;

        NativePlacement(String admob_placement_id, int admob_width, int admob_height) {
            adMobPlacementId = admob_placement_id;
            adMobWidth = admob_width;
            adMobHeight = admob_height;
        }

        @Override
        public String toString() {
            return "PlacementId{" +
                    name() +
                    ": adMobPlacementId='" + adMobPlacementId + '\'' +
                    ", adMobWidth=" + adMobWidth +
                    ", adMobHeight=" + adMobHeight +
                    ", audienceNetworkPlacementId='" + audienceNetworkPlacementId + '\'' +
                    ", audienceNetworkLayout=" + audienceNetworkLayout +
                    '}';
        }
    }

    private final String TAG = AdsManager.class.getSimpleName();

    /**
     * This is set only by init(Context). recordLaunch, setPremium and the billing check
     * dereference it.
     */
    private Context appContext;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    private Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * This makes configureAds initialize the SDK only on its first call. Later calls, including
     * the one in createInterstitial, do nothing.
     */
    private boolean configured = false;
    private boolean adsReady;
    private boolean premiumUser;
    private boolean firstTimeLaunch;

    private InterstitialAdCallback interstitialCallback;
    private InterstitialAd interstitialAd;

    /**
     * Native requests queue here until setPremium runs. The list is its own lock in setPremium.
     */
    private final List<PendingAdRequest> pendingRequests = new ArrayList<PendingAdRequest>();
    private final List<AdsRemovedListener> adsRemovedListeners = new ArrayList<AdsRemovedListener>();

    /**
     * This resets the premium and ready flags. It does not record a launch, so firstTimeLaunch
     * keeps its value, which is false until recordLaunch runs.
     */
    public void init(Context ctx) {
        this.appContext = ctx.getApplicationContext();

        adsReady = false;
        premiumUser = false;

        if (canShowNativeAds()) {
            configureAds();
        }
    }

    /**
     * The home screen's init: counts this launch, so the first one shows no ads, and configures
     * ads when they may show. The premium and ready flags stay as setPremium left them.
     */
    public void init() {
        recordLaunch();
        if (canShowNativeAds()) {
            configureAds();
        }
    }

    public void recordLaunch() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(appContext);
        // Pre-incrementing stores one more than was read. On the first call the missing key reads
        // as 1, so firstTimeLaunch is true and 2 is stored. The next launch reads 2, so it is
        // false and 3 is stored.
        int count = sp.getInt("launch_time", 1);
        firstTimeLaunch = count == 1;
        sp.edit().putInt("launch_time", ++count).apply();
    }

    private void configureAds() {
        if (!configured) {
            AdConfigBuilder.INSTANCE
                    .setDebug(false)
                    .setContext(new ContextThemeWrapper(appContext, R.style.AppTheme))
                    .setEnabledNetworks(new HashSet<String>(Arrays.asList(
                            new String[]{"AdMob"}
                    )))
                    .initialize("YOUR_ADMOB_APP_ID");
            configured = true;
        }
    }

    /**
     * If ads are not allowed, the callback gets onAdFailed straight away. If an ad is already
     * loading, the call is dropped with no callback. If one is already loaded, only onAdLoaded is
     * sent. Otherwise a new ad is created on the main handler.
     */
    @MainThread
    public void showInterstitial(final Activity ctx, final InterstitialAdCallback callback) {
        if (!canShowInterstitialAds()) {
            notifyInterstitialFailed(callback);
            return;
        }
        if (interstitialAd != null) {
            if (interstitialAd.isLoading()) {
                return;
            }
            if (interstitialAd.isLoaded()) {
                notifyInterstitialLoaded(callback);
                return;
            }
        }
        // Creation is posted rather than run inline, so the ad object exists only after this
        // main-loop turn ends.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createInterstitial(ctx, callback);
            }
        });
    }

    @MainThread
    public void requestInterstitial(final Activity ctx, final InterstitialAdCallback callback) {
        if (interstitialAd != null) {
            if (interstitialAd.isLoading()) {
                return;
            }
            if (interstitialAd.isLoaded()) {
                notifyInterstitialLoaded(callback);
                return;
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                createInterstitial(ctx, callback);
            }
        });
    }

    private void createInterstitial(Activity ctx, InterstitialAdCallback callback) {
        Logger.debug(TAG, "createInterstitialAds %s %s", ctx, callback);
        configureAds();
        // Only one callback is held. A newer creation replaces it, and the older caller gets no
        // further events.
        interstitialCallback = callback;
        interstitialAd = new InterstitialAd(ctx);
        interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.info(TAG, "onAdLoaded");
                if (interstitialCallback != null) {
                    interstitialCallback.onAdLoaded();
                }
                // A loaded ad is shown at once. The callback is kept here so onAdClosed can still
                // reach it.
                interstitialAd.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.info(TAG, "onAdFailedToLoad %d", errorCode);
                if (interstitialCallback != null) {
                    interstitialCallback.onAdFailed();
                    // The callback is cleared after failure so it receives no more events.
                    interstitialCallback = null;
                }
            }

            @Override
            public void onAdOpened() {
                Logger.info(TAG, "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Logger.info(TAG, "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Logger.info(TAG, "onAdClosed");
                if (interstitialCallback != null) {
                    interstitialCallback.onAdClosed();
                    interstitialCallback = null;
                }
                // Dropping the closed ad lets the next show or request create a fresh one instead
                // of reporting the old one as loaded.
                interstitialAd = null;
            }
        });

        // Begin loading ad
        interstitialAd.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
    }

    private void notifyInterstitialFailed(final InterstitialAdCallback callback) {
        Runnable task =
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "notifyInterstitialAdLoadFailed %b", canShowInterstitialAds());
                        callback.onAdFailed();
                    }
                };
        // Running inline on the main thread and posting otherwise means the callback always runs
        // on the main thread. The same pattern is used in the two notifiers below.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private void notifyInterstitialLoaded(final InterstitialAdCallback callback) {
        Runnable task =
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "notifyInterstitialAdLoaded %s", callback);
                        callback.onAdLoaded();
                    }
                };
        if (Looper.getMainLooper() == Looper.myLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    private void notifyInterstitialListenerFailed(final InterstitialAd.InterstitialAdListener listener) {
        Runnable task =
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.debug(TAG, "notifyInterstitialAdLoadFailed %b", canShowInterstitialAds());
                        listener.onAdFailedToLoad();
                    }
                };
        if (Looper.getMainLooper() == Looper.myLooper()) {
            task.run();
        } else {
            mainHandler.post(task);
        }
    }

    /**
     * This is a second interstitial path built on the request builder with AdMob as the only
     * network. When ads are not allowed, the listener fails through the main-thread notifier.
     * Results from the loader are forwarded on whatever thread the loader uses.
     */
    public void loadInterstitial(String placementId, @NonNull final InterstitialAd.InterstitialAdListener listener) {
        if (!canShowInterstitialAds()) {
            notifyInterstitialListenerFailed(listener);
            return;
        }
        new InterstitialAdRequest.InterstitialAdRequestBuilder().addNetwork(AdNetworkTypes.AdNetwork.AdMob, placementId).build().load(new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onAdLoaded(InterstitialAd ad) {
                Logger.debug(TAG, "loadInterstitialAd onAdLoaded");
                listener.onAdLoaded(ad);
            }

            @Override
            public void onAdFailedToLoad() {
                Logger.debug(TAG, "loadInterstitialAd onAdFailedToLoad");
                listener.onAdFailedToLoad();
            }
        });
    }

    private void notifyNativeFailed(@NonNull final NativeAdCallback callback) {
        Logger.debug(TAG, "notifyInterstitialAdLoadFailed %s", callback);
        // Unlike the interstitial notifiers, this always posts, even when already on the main
        // thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onNativeAdFailed();
            }
        });
    }

    /**
     * All three native events go to the request's callback, which takes no part in the
     * interstitial callback field.
     */
    private void fireAdRequest(PendingAdRequest pendingRequest) {
        Logger.debug(TAG, "fireAdRequest pendingRequest %s", pendingRequest);
        final NativeAdCallback callback = pendingRequest.callback;
        pendingRequest.loader.load(
                new AdNetworkTypes.NativeAdListener() {
                    @Override
                    public void onAdFailedToLoad() {
                        Logger.debug(TAG, "NativeAdListener onAdFailedToLoad");
                        callback.onNativeAdFailed();
                    }

                    @Override
                    public void onAdLoaded(NativeAd nativeAd) {
                        Logger.debug(TAG, "NativeAdListener onAdLoaded %s", nativeAd);
                        callback.onNativeAdLoaded(nativeAd);
                    }

                    @Override
                    public void onAdClosed() {
                        callback.onNativeAdClosed();
                    }
                }
        );
    }

    public void setPremium(boolean premium) {
        // Under the queue lock, premium becomes known and adsReady becomes true. Each pending
        // request then either fails, for premium users, or is fired. The queue is cleared either
        // way. For example, two queued requests with premium false are both loaded and the list
        // ends empty.
        synchronized (pendingRequests) {
            premiumUser = premium;
            adsReady = true;
            if (premiumUser) {
                for (PendingAdRequest pendingRequest : pendingRequests) {
                    notifyNativeFailed(pendingRequest.callback);
                }
            } else {
                for (PendingAdRequest pendingRequest : pendingRequests) {
                    fireAdRequest(pendingRequest);
                }
            }
            pendingRequests.clear();
        }

        if (!premium) {
            // A non-premium user gets a billing receiver so a later purchase can switch ads off. A
            // receiver is registered on each call with false.
            IntentFilter broadcastFilter = new IntentFilter("com.clonemaster.iab.BILLING_UPDATED");
            appContext.registerReceiver(iabReceiver, broadcastFilter);
        } else {
            notifyAdsRemoved();
        }

    }

    /**
     * The checks run in order. Premium wins over first launch, which wins over the build flag, and
     * the log names the first reason that applies.
     */
    private boolean canShowNativeAds() {
        boolean result = false;
        if (premiumUser) {
            Logger.warn(TAG, "ignore native ads for premium user");
        } else if (firstTimeLaunch) {
            Logger.warn(TAG, "ignore native ads at firstTimeLaunch");
        } else {
            result = AppBuildConfig.ADS_ENABLED;
        }
        return result;
    }

    private boolean canShowInterstitialAds() {
        boolean result = false;
        if (premiumUser) {
            Logger.warn(TAG, "ignore interstitial ads for premium user");
        } else if (firstTimeLaunch) {
            Logger.warn(TAG, "ignore interstitial ads at firstTimeLaunch");
        } else {
            result = AppBuildConfig.ADS_ENABLED;
        }
        return result;
    }

    IabBroadcastReceiver.BillingListener iabListener = new IabBroadcastReceiver.BillingListener() {
        @Override
        public void receivedBroadcast() {
            Logger.debug(TAG, "mIabBroadcastListener receivedBroadcast");
            // Each billing broadcast re-reads premium from the helper. Only a change to premium
            // notifies listeners; a change back only updates the flag.
            premiumUser = IabHelper.getInstance(appContext).isPremium();
            if (premiumUser) {
                notifyAdsRemoved();
            }
        }
    };
    IabBroadcastReceiver iabReceiver = new IabBroadcastReceiver(iabListener);

    private void notifyAdsRemoved() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                synchronized (adsRemovedListeners) {
                    for (AdsRemovedListener listener : adsRemovedListeners) {
                        Logger.debug(TAG, "notify ads removed to %s", listener);
                        listener.onAdsRemoved();
                    }
                    // Listeners are cleared after being notified, so each is told at most once.
                    adsRemovedListeners.clear();
                }
            }
        });
    }

    public void addAdsRemovedListener(final AdsRemovedListener listener) {
        // For a premium user the listener is called on the main thread and not stored. Otherwise
        // it waits in the list for notifyAdsRemoved.
        if (premiumUser) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onAdsRemoved();
                }
            });
        } else {
            synchronized (adsRemovedListeners) {
                adsRemovedListeners.add(listener);
            }
        }
    }

    public interface AdsRemovedListener {

        void onAdsRemoved();

    }

    public interface NativeAdCallback {

        void onNativeAdLoaded(NativeAd nativeAd);

        void onNativeAdFailed();

        void onNativeAdClosed();

    }

    public interface InterstitialAdCallback {

        void onAdLoaded();

        void onAdFailed();

        void onAdClosed();

    }

    /**
     * A native request held until setPremium decides whether its loader runs or its callback
     * fails.
     */
    private static class PendingAdRequest {
        NativeAdLoader loader;
        NativeAdCallback callback;
    }

}
