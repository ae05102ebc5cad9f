package tap.unclege.autoclick.autotap;

/**
 * Build flags of this build.
 */
public final class AppBuildConfig {
    public static final boolean ADS_ENABLED = true;
    /** Off: GmsInstaller names the host plugin by its fixed package and takes GMS from it when available. */
    public static final boolean hostPluginEnabled = false;
    public static final boolean PLUGIN_PACK_ENABLED = false;
    /** Off: the loading screen tells the user that installing GMS takes a while. */
    public static final boolean isFastLoading = false;

    private AppBuildConfig() {
    }
}
