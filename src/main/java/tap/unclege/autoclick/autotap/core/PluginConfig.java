package tap.unclege.autoclick.autotap.core;

import android.content.ComponentName;

/**
 * Holds what the application tells the plugin host about itself.
 */
public class PluginConfig {

    public interface PluginRuntimeListener {
        String getAppPackageName();

        String getHostPackageName();

        String getBit64PackageName();

        ComponentName getMainActivityComponent();

        ComponentName getLoadingActivityComponent();

        boolean isDebugEnabled();

        boolean isStrictModeEnabled();

        int getPluginPackVersion();

        boolean onPluginException(String packageName, boolean no64Plugin, Throwable e);
    }

    private static PluginRuntimeListener runtimeListener;

    public static void setRuntimeListener(PluginRuntimeListener listener) {
        runtimeListener = listener;
    }

    /**
     * The host plugin: the companion package that runs plugins in 64 bits.
     */
    public static String getPluginPackage() {
        return runtimeListener.getBit64PackageName();
    }
}
