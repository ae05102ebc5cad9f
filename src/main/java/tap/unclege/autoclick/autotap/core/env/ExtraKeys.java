package tap.unclege.autoclick.autotap.core.env;

/**
 * Intent extra names used between the app and the plugin host, and the title prefixes of plugin
 * tasks and windows.
 */
public class ExtraKeys {
    public static final String EXTRA_PACKAGE = "tap.unclege.autoclick.extra.PACKAGE";
    public static final String EXTRA_LABEL = "tap.unclege.autoclick.extra.LABEL";
    /** The app name is the label that GmsInstaller.startApplication puts. */
    public static final String EXTRA_APP_NAME = EXTRA_LABEL;
    public static final String EXTRA_CONFIG = "tap.unclege.autoclick.extra.CONFIG";
    public static final String EXTRA_START_FLAG = "tap.unclege.autoclick.extra.START_FLAG";
    public static final String EXTRA_EVENTS = "tap.unclege.autoclick.extra.EVENTS";
    public static final String EXTRA_PROCESS_NAME = "tap.unclege.autoclick.extra.PROCESS_NAME";
    public static final String EXTRA_TARGET_INTENT = "tap.unclege.autoclick.extra.TARGET_INTENT";

    private static String taskTitlePrefix;
    private static String titlePrefix;

    public static void setTaskTitlePrefix(String prefix) {
        taskTitlePrefix = prefix;
    }

    public static void setTitlePrefix(String prefix) {
        titlePrefix = prefix;
    }
}
