package tap.unclege.autoclick.autotap;

/**
 * Build flags of this build.
 */
public final class AppBuildConfig {
    public static final boolean ADS_ENABLED = true;
    /**
     * On: this build has the 64-bit host plugin. GmsInstaller names it by PluginConfig's package,
     * the one the splash and Play check for, and takes GMS from the system.
     */
    public static final boolean hostPluginEnabled = true;
    public static final boolean PLUGIN_PACK_ENABLED = false;
    /** Off: the loading screen tells the user that installing GMS takes a while. */
    public static final boolean isFastLoading = false;

    private AppBuildConfig() {
    }
}
