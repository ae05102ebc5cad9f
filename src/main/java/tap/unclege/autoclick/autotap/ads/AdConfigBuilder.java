package tap.unclege.autoclick.autotap.ads;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.log.Logger;

/**
 * The ad setup shared by every request: the context ads are built with, the networks that may be
 * asked and the app id they were initialised with.
 */
public enum AdConfigBuilder {
    INSTANCE;

    private static final String TAG = AdConfigBuilder.class.getSimpleName();

    private boolean debug;
    private Context context;
    private Set<String> enabledNetworks = new HashSet<String>();
    private String appId;

    public AdConfigBuilder setDebug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public AdConfigBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public AdConfigBuilder setEnabledNetworks(Set<String> networks) {
        this.enabledNetworks = networks;
        return this;
    }

    public void initialize(String appId) {
        this.appId = appId;
        Logger.debug(TAG, "initialize %s networks %s debug %b", appId, enabledNetworks, debug);
    }

    Context getContext() {
        return context;
    }

    boolean isEnabled(AdNetworkTypes.AdNetwork network) {
        return appId != null && enabledNetworks.contains(network.name());
    }
}
