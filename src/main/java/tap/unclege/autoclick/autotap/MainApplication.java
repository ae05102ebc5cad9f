/*
 * Sets up the app per process. In the main process it starts analytics, ads, billing and the app
 * initializer. In the plugin process it starts analytics context and the initializer, then shows
 * or hides a control panel as the game's activities resume and pause. Plugin runtime settings go
 * to PluginConfig in attachBaseContext, before the superclass attaches. Crash reports from the
 * runtime are passed to analytics.
 */
package tap.unclege.autoclick.autotap;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import tap.unclege.autoclick.autotap.ads.AdsManager;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.ActivityProvider;
import tap.unclege.autoclick.autotap.core.PluginConfig;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.core.runtime.CrashInfo;
import tap.unclege.autoclick.autotap.core.env.ExtraKeys;
import tap.unclege.autoclick.autotap.core.runtime.ProcessInfo;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.di.AppInitializer;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;
import tap.unclege.autoclick.autotap.util.iab.IabResult;

public class MainApplication extends ActivityProvider {

    private static final String TAG = MainApplication.class.getSimpleName();

    private PluginEventController eventController = null;
    private boolean isPluginProcess;

    @Override
    protected void attachBaseContext(Context base) {
        // MultiDex must be installed before classes from secondary dex files are used. The runtime
        // listener is set before super.attachBaseContext, so it is already in place when the
        // superclass attach runs.
        MultiDex.install(base);
        PluginConfig.setRuntimeListener(pluginListener);
        super.attachBaseContext(base);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The title prefixes are set in every process, before the branch on process type.
        ExtraKeys.setTaskTitlePrefix(getString(R.string.plugin_task_title_prefix));
        ExtraKeys.setTitlePrefix(getString(R.string.plugin_title_prefix));

        if (ProcessInfo.isMainProcess()) {
            Logger.debug(TAG, "onCreate (main)");

            // the result of this check is not used
            ProcessInfo.getProcessName().endsWith("lockscreen");
            AppAnalytics.INSTANCE.init(this);
            AdsManager.INSTANCE.init(this);
            // Billing setup is asynchronous. premium stays false unless setup succeeds and the
            // helper reports premium. setPremium is called on both outcomes, which marks ads as
            // ready and flushes any queued native requests in AdsManager.
            IabHelper mHelper = IabHelper.getInstance(this);
            mHelper.enableDebugLogging(false);

            mHelper.startSetup(new IabHelper.OnSetupListener() {
                @Override
                public void onSetupFinished(IabResult result) {
                    boolean premium = false;
                    if (result.isSuccess()) {
                        premium = IabHelper.getInstance(MainApplication.this).isPremium();
                    }
                    AdsManager.INSTANCE.setPremium(premium);
                }
            });
            // The initializer runs in both the main and the plugin process. Any other process only
            // logs.
            AppInitializer.INSTANCE.init(this);
        } else if (ProcessInfo.isPluginProcess()) {
            Logger.debug(TAG, "onCreate (plugin)");
            AppAnalytics.INSTANCE.setContext(this);
            AppInitializer.INSTANCE.init(this);

            // This flag gates both activity callbacks below; outside the plugin process they do
            // nothing beyond the superclass call.
            isPluginProcess = true;
        } else {
            Logger.debug(TAG, "onCreate");
        }

    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void reportException(String packageName, CrashInfo crashInfo, Throwable throwable, String[] pluginLog, String[] hostLog) {
        Logger.debug(TAG, "sending exception: %s", throwable.toString());
        AppAnalytics.INSTANCE.trackException(packageName, crashInfo, throwable, pluginLog, hostLog);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        super.onActivityResumed(activity);
        // Only activities whose package is the game's package affect the control panel.
        if (isPluginProcess && activity.getPackageName().equals("com.rockbite.deeptown")) {
            // The controller is created on whichever of resume or pause comes first. Analytics is
            // initialized there only when the process name equals the game package exactly.
            if (eventController == null) {
                eventController = PluginEventController.getInstance(this);
                String pkg = ProcessInfo.getProcessName();
                if (TextUtils.equals("com.rockbite.deeptown", pkg)) {
                    AppAnalytics.INSTANCE.init(this);
                    Logger.debug(TAG, "init analytics in main plugin process %s", pkg);
                }
            }
            eventController.showControlPanel();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        super.onActivityPaused(activity);
        if (isPluginProcess && activity.getPackageName().equals("com.rockbite.deeptown")) {
            // This is the same lazy creation as in onActivityResumed, so pause works even if no
            // resume was seen first.
            if (eventController == null) {
                eventController = PluginEventController.getInstance(this);
                String pkg = ProcessInfo.getProcessName();
                if (TextUtils.equals("com.rockbite.deeptown", pkg)) {
                    AppAnalytics.INSTANCE.init(this);
                    Logger.debug(TAG, "init analytics in main plugin process %s", pkg);
                }
            }
            // Pausing a game activity hides the panel that resuming it showed.
            eventController.hideControlPanel();
        }
    }

    /**
     * As a field initializer, this runs during construction, so it is non-null when
     * attachBaseContext passes it to PluginConfig.
     */
    private PluginConfig.PluginRuntimeListener pluginListener = new PluginConfig.PluginRuntimeListener() {

        @Override
        public String getAppPackageName() {
            // The app package and the host package are the same name; the 64-bit package adds a
            // suffix.
            return "tap.unclege.autoclick.autotap.deeptown";
        }

        @Override
        public String getHostPackageName() {
            return "tap.unclege.autoclick.autotap.deeptown";
        }

        @Override
        public String getBit64PackageName() {
            return "tap.unclege.autoclick.autotap.deeptown.bit64";
        }

        @Override
        public ComponentName getMainActivityComponent() {
            return new ComponentName("tap.unclege.autoclick.autotap.deeptown", MainActivity.class.getName());
        }

        @Override
        public ComponentName getLoadingActivityComponent() {
            return new ComponentName("tap.unclege.autoclick.autotap.deeptown", LoadingActivity.class.getName());
        }

        @Override
        public boolean isDebugEnabled() {
            return false;
        }

        @Override
        public boolean isStrictModeEnabled() {
            return false;
        }

        @Override
        public int getPluginPackVersion() {
            // This gives 1 when plugin packs are enabled in the build config and -1 otherwise.
            return AppBuildConfig.PLUGIN_PACK_ENABLED ? 1 : -1;
        }

        @Override
        public boolean onPluginException(String packageName, boolean no64Plugin, Throwable e) {
            Logger.warn(TAG, "onPluginException %s %b %s", packageName, no64Plugin, e);
            // Plugin exceptions are only logged, and false is always returned.
            return false;
        }

    };

}
