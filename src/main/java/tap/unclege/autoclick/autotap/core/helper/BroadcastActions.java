package tap.unclege.autoclick.autotap.core.helper;

/**
 * Broadcasts the plugin host sends about plugin apps.
 */
public class BroadcastActions {
    /** A plugin app crashed; ExtraKeys.EXTRA_PACKAGE names it. */
    public static final String ACTION_APP_CRASHED = "tap.unclege.autoclick.action.APP_CRASHED";
    /** A plugin process died; ExtraKeys EXTRA_EVENTS, EXTRA_PROCESS_NAME and EXTRA_PACKAGE (a list) tell which. */
    public static final String ACTION_PROCESS_DIED = "tap.unclege.autoclick.action.PROCESS_DIED";
}
