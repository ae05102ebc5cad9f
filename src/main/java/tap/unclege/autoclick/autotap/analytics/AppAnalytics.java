/*
 * Turns app and plugin activity into analytics hits and crash reports. A single enum instance is
 * set up by init, which builds a tracker and a sink, subscribes to activity resume and pause
 * callbacks, and schedules a periodic poke every 8 hours. Resumes and pauses feed a per-package
 * session map: the first resume reports a launch, and the last pause starts a 5 second timer that
 * reports the stay time and drops the session unless another resume cancels it. Crash reports send
 * hits first and then write keys, process dumps and log lines to the sink. init must run before
 * hits are sent, because the tracker and sink it creates are otherwise null.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.annotation.NonNull;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import tap.unclege.autoclick.autotap.core.am.ActivityLifecycleCallback;
import tap.unclege.autoclick.autotap.core.am.ProcessRecord;
import tap.unclege.autoclick.autotap.core.am.PackageStateStore;
import tap.unclege.autoclick.autotap.core.runtime.CrashInfo;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.util.UpgradeDialogs;

/**
 * Enum with one constant, so exactly one instance exists and all state below is shared by every
 * caller of INSTANCE.
 */
public enum AppAnalytics {
    INSTANCE;
    private static final String TAG = AppAnalytics.class.getSimpleName();

    /**
     * Holds the application context, so the singleton never keeps a shorter-lived context; set by
     * init and replaceable by setContext.
     */
    private Context appContext;

    /**
     * Analytics tracker created in init; every hit in this class goes through it.
     */
    private Tracker tracker;

    /**
     * Receives crash keys and log lines; set to a DefaultAnalyticsSink in init.
     */
    private AnalyticsSink analyticsSink;

    /**
     * Single worker thread that runs the delayed session-close tasks scheduled by
     * decrementPackageActivity.
     */
    private ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);

    /**
     * Install start times in milliseconds keyed by package name; trackAppInstalled reads and
     * removes an entry to report install duration.
     */
    private Map<String, Long> installTimes = new HashMap<String, Long>();
    /**
     * Open sessions keyed by package name; the map itself is the lock for every read and write of
     * it and of the sessions it holds.
     */
    private final Map<String, PackageSession> packageSessions = new HashMap<>();

    /**
     * One package's visible stretch: when it began, how many of its activities are resumed, and
     * the close task waiting to end it, if any.
     */
    private static class PackageSession {
        /**
         * Set once when the session is created and kept when a pending close is cancelled, so the
         * reported stay spans the whole reused session.
         */
        long startTime = System.currentTimeMillis();
        AtomicInteger activityCount = new AtomicInteger(0);
        /**
         * Non-null only between the last pause and either the close firing or a resume cancelling
         * it.
         */
        ScheduledFuture pendingClose;

        int incrementActivities() {
            return activityCount.incrementAndGet();
        }

        int decrementActivities() {
            return activityCount.decrementAndGet();
        }
    }

    /**
     * Must be called before the track methods; calling it again builds a new tracker and sink and
     * replaces the poke schedule rather than adding a second one.
     */
    public void init(Context appContext) {
        this.appContext = appContext.getApplicationContext();
        tracker = GoogleAnalytics.getInstance(this.appContext).newTracker("UA-00000000-0");

        // Screens come only from trackScreen and trackPluginScreen, advertising IDs are not
        // collected, and uncaught exceptions are reported by the library.
        tracker.enableAutoActivityTracking(false);
        tracker.enableAdvertisingIdCollection(false);
        tracker.enableExceptionReporting(true);

        analyticsSink = new DefaultAnalyticsSink();

        analyticsSink.init(this.appContext);

        // Resume and pause drive the per-package session counting; create and destroy are only
        // logged.
        PackageStateStore.INSTANCE.registerActivityCallback(new ActivityLifecycleCallback.ActivityLifecycleCallbackAdapter() {
            @Override
            public void onActivityCreated(ComponentName componentName, int processId) throws RemoteException {
                Logger.verbose(TAG, "onActivityCreated %s", componentName);
            }

            @Override
            public void onActivityResumed(ComponentName componentName, int processId) throws RemoteException {
                Logger.verbose(TAG, "onActivityResumed %s", componentName);
                incrementPackageActivity(componentName.getPackageName());
                // Every resume also sends a screen view, so returning to an activity counts as
                // another view.
                trackPluginScreen(componentName);
            }

            @Override
            public void onActivityPaused(ComponentName componentName, int processId) throws RemoteException {
                Logger.verbose(TAG, "onActivityPaused %s", componentName);
                decrementPackageActivity(componentName.getPackageName());
            }

            @Override
            public void onActivityDestroyed(ComponentName componentName, int processId) throws RemoteException {
                Logger.verbose(TAG, "onActivityDestroyed %s", componentName);
            }
        });

        // schedule a periodic poke every 8 hours
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // 8 h × 60 min × 60 s × 1000 ms = 28,800,000 ms.
            long pokeIntervalInMillis = 8 * 60 * 60 * 1000L;
            JobInfo jobInfo = new JobInfo.Builder(1, new ComponentName(this.appContext.getPackageName(), PokeJobService.class.getName()))
                    .setPeriodic(pokeIntervalInMillis)
                    .setPersisted(true)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .build();
            JobScheduler jobScheduler = (JobScheduler) this.appContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Clears every job this app has scheduled, so re-running init leaves just the one
            // periodic job with ID 1.
            jobScheduler.cancelAll();
            jobScheduler.schedule(jobInfo);
        } else {
            Intent intent = new Intent(this.appContext, PokeService.class);
            // Request code 1 and the same intent produce an equal PendingIntent each time, which
            // lets the cancel below remove an alarm set by an earlier init.
            PendingIntent pokeIntent = PendingIntent.getService(this.appContext, 1, intent, 0);
            AlarmManager alarmManager = (AlarmManager) this.appContext.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(pokeIntent);
            // ELAPSED_REALTIME counts from boot and does not wake the device; the first trigger is
            // now, then roughly every 8 hours, with the system free to batch it.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
                    SystemClock.elapsedRealtime(),
                    8 * 60 * 60 * 1000L,
                    pokeIntent);
        }
    }

    /**
     * Only swaps the stored context; the tracker, sink and poke schedule made by init stay as they
     * are.
     */
    public void setContext(Context context) {
        this.appContext = context.getApplicationContext();
    }

    public void trackAppInstalled(@NonNull String packageName) {
        Logger.debug(TAG, "onAppInstalled %s", packageName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.INSTALL.toString())
                .setAction(EventNames.APP_INSTALLED)
                .setLabel(packageName)
                .build());

        // A timing hit is sent only when a start time was recorded; the entry is then removed so
        // each recorded start yields one timing. Example: a start at 10,000 ms and this call at
        // 13,500 ms gives 3,500 ms.
        if (installTimes.containsKey(packageName)) {
            long installDuration = System.currentTimeMillis() - installTimes.get(packageName);
            tracker.send(new HitBuilders.TimingBuilder()
                    .setCategory(Category.INSTALL.toString())
                    .setVariable(TimingName.INSTALL_TIME.toString())
                    .setValue(installDuration)
                    .setLabel(packageName)
                    .build());
            installTimes.remove(packageName);
        }
    }

    public void trackAppInstallFailed(String packageName) {
        Logger.debug(TAG, "onAppInstallFailed %s", packageName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.INSTALL.toString())
                .setAction(EventNames.APP_INSTALL_FAILED)
                .setLabel(packageName)
                .build());
    }

    /**
     * The screen name is set on the tracker before the hit, so the hit carries it, and it stays
     * set for later hits as well.
     */
    public void trackScreen(String screenName) {
        Logger.debug(TAG, "onScreen %s", screenName);
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        analyticsSink.log("SubScreen: " + screenName);
    }

    public void trackPluginScreen(ComponentName componentName) {
        Logger.debug(TAG, "onPluginScreen %s", componentName);
        // Example: a component whose class is a.b.Main becomes the screen name screen_a.b.Main.
        String screenName = "screen_" + componentName.getClassName();
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
        // Records the plugin package and the screen as sink keys, plus a log line, on every
        // resume.
        analyticsSink.setKey("Plugin", componentName.getPackageName());
        analyticsSink.setKey("Screen", screenName);
        analyticsSink.log("Screen: " + screenName);
    }

    public void trackAppSelected(String packageName) {
        Logger.debug(TAG, "onAppSelected %s", packageName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.APP.toString())
                .setAction(EventNames.APP_SELECTED)
                .setLabel(packageName)
                .build());
    }

    public void trackAppLaunched(String packageName) {
        Logger.debug(TAG, "onAppLaunched %s", packageName);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.APP.toString())
                .setAction(EventNames.APP_LAUNCHED)
                .setLabel(packageName)
                .build());
    }

    /**
     * error, crashInfo and packageName must be non-null, since the stack trace, the crash fields
     * and an equals call dereference them; pluginLog and hostLog may be null.
     */
    public void trackException(String packageName, CrashInfo crashInfo, Throwable error, String[] pluginLog, String[] hostLog) {
        Logger.debug(TAG, "onException %s", Arrays.toString(error.getStackTrace()));
        // The description is the stack frames joined by Arrays.toString, without the exception
        // message; every report is marked fatal.
        tracker.send(new HitBuilders.ExceptionBuilder()
                .setDescription(Arrays.toString(error.getStackTrace()))
                .setFatal(true)
                .build());
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.APP.toString())
                .setAction(EventNames.APP_CRASH)
                .setLabel(packageName)
                .build());
        // Hits go out first, then the sink gets the detailed report.
        reportCrash(packageName, crashInfo, error, pluginLog, hostLog);
    }

    /**
     * Reports how long a package stayed visible, in milliseconds, from session start to the pause
     * that closed it.
     */
    private void trackPluginEnded(String packageName, long pluginDuration) {
        Logger.debug(TAG, "onPluginEnded %s for %d ms", packageName, pluginDuration);
        tracker.send(new HitBuilders.TimingBuilder()
                .setCategory(Category.APP.toString())
                .setVariable(TimingName.STAY_TIME.toString())
                .setValue(pluginDuration)
                .setLabel(packageName)
                .build());
    }

    /**
     * Writes only a debug log line; no hit is sent.
     */
    public void trackPoke() {
        Logger.debug(TAG, "onPoke");
    }

    public void trackEventRecord() {
        Logger.debug(TAG, "onEventRecord");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.EVENT.toString())
                .setAction(EventNames.EVENT_CREATE).build());
    }

    public void trackEventReset() {
        Logger.debug(TAG, "onEventReset");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.EVENT.toString())
                .setAction(EventNames.EVENT_RESET).build());
    }

    public void trackEventPlay(String profileName) {
        Logger.debug(TAG, "onEventPlay");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.EVENT.toString())
                .setAction(EventNames.EVENT_PLAY)
                .setLabel(profileName)
                .build());
    }

    public void trackEventPause() {
        Logger.debug(TAG, "onEventPause");
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.EVENT.toString())
                .setAction(EventNames.EVENT_PAUSE).build());
    }

    public void trackEventEnd() {
        Logger.debug(TAG, "onEventEnd");
    }

    /**
     * Maps the upgrade type to an action; any other type is sent as Unknown. The label records
     * whether the user chose now or later.
     */
    public void trackPremiumFor(UpgradeDialogs.UpgradeType upgradeType, boolean upgradeNow) {
        Logger.debug(TAG, "onGetPremiumFor %s %b", upgradeType, upgradeNow);
        String action;
        switch (upgradeType) {
            case Speed:
                action = EventNames.PREMIUM_SPEED;
                break;
            case Repeat:
                action = EventNames.PREMIUM_REPEAT;
                break;
            case Event:
                action = EventNames.PREMIUM_EVENT;
                break;
            default:
                action = "Unknown";
        }
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.AD.toString())
                .setAction(action)
                .setLabel(upgradeNow ? "now" : "later")
                .build());
    }

    /**
     * The label is install when install is true, otherwise play.
     */
    public void trackHostPluginDialog(boolean install) {
        Logger.debug(TAG, "onDialogInstallHostPlugin %b", install);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.FEATURE.toString())
                .setAction(EventNames.HOST_PLUGIN)
                .setLabel(install ? "install" : "play")
                .build());
    }

    /**
     * The dialog name becomes the action and the caller's action string the label, both passed
     * through unchanged.
     */
    public void trackCustomDialog(String dialogName, String action) {
        Logger.debug(TAG, "onCustomDialog %s %s", dialogName, action);
        tracker.send(new HitBuilders.EventBuilder()
                .setCategory(Category.FEATURE.toString())
                .setAction(dialogName)
                .setLabel(action)
                .build());
    }

    /**
     * Called on every resume. Example: the first resume of package p creates a session with count
     * 0, reports a launch and raises the count to 1. If p pauses and resumes within 5 seconds, the
     * pending close is cancelled, no launch is sent and the count goes back to 1.
     */
    private void incrementPackageActivity(String packageName) {
        Logger.verbose(TAG, "packageActivityIncrement %s", packageName);
        // Null or empty names throw IllegalArgumentException before the lock is taken.
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");
        synchronized (packageSessions) {
            PackageSession session = packageSessions.get(packageName);
            if (session == null) {
                session = new PackageSession();
                packageSessions.put(packageName, session);
            }
            // reused must be read before the cancel below clears pendingClose.
            boolean reused = session.pendingClose != null;
            if (reused) {
                // cancel session close and reuse the session
                session.pendingClose.cancel(true);
                session.pendingClose = null;
            }
            // Fires for a new session only; a session reused after its pending close was
            // cancelled keeps the launch it already reported.
            if (!reused && session.activityCount.intValue() == 0) {
                // register original launch
                trackAppLaunched(packageName);
            }
            // Incremented after the launch check, which relies on seeing the count from before
            // this resume.
            session.incrementActivities();
        }
    }

    /**
     * Called on every pause. Reaching zero does not end the session at once; the close waits 5
     * seconds, so a quick move between activities of one package, or a brief pause, keeps a single
     * session.
     */
    private void decrementPackageActivity(final String packageName) {
        Logger.verbose(TAG, "packageActivityDecrement %s", packageName);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(packageName), "invalid package name");
        synchronized (packageSessions) {
            PackageSession session = packageSessions.get(packageName);
            if (session == null) {
                // no session is tracked for this package
                Logger.warn(TAG, "packageActivityDecrement with invalid package %s", packageName);
            } else {
                // Duration is taken now, at the pause, so the close task reports time up to this
                // pause and not up to the end of the delay. Example: a session started at 0 and
                // paused at 60,000 ms reports 60,000 even though the close runs at 65,000.
                final long sessionDuration = System.currentTimeMillis() - session.startTime;
                // Only the pause that brings the count to zero schedules a close; other pauses
                // only decrement.
                if (session.decrementActivities() == 0) {
                    // The returned future is stored so a resume within 5 seconds can cancel it.
                    session.pendingClose = scheduler.schedule(new Runnable() {
                        @Override
                        public void run() {
                            // Holds the same lock as increment and decrement, so a resume can't
                            // interleave with reporting and removing the session. A resume that
                            // cancelled this close while it waited for the lock interrupted it.
                            synchronized (packageSessions) {
                                if (Thread.interrupted()) {
                                    return;
                                }
                                trackPluginEnded(packageName, sessionDuration);
                                // Removing the session means the next resume builds a new one and
                                // reports a fresh launch.
                                packageSessions.remove(packageName);
                            }
                        }
                        // close the session after 5 seconds
                    }, 5, TimeUnit.SECONDS);
                }
            }
        }
    }

    /**
     * Null info writes nothing. The split directory fields exist only from Lollipop on, hence the
     * version check.
     */
    private void logApplicationInfo(String tag, ApplicationInfo applicationInfo) {
        if (applicationInfo == null) return;
        analyticsSink.log(String.format("%s sourceDir: %s", tag, applicationInfo.sourceDir));
        analyticsSink.log(String.format("%s publicSourceDir: %s", tag, applicationInfo.publicSourceDir));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            analyticsSink.log(String.format("%s splitSourceDirs: %s", tag, Arrays.toString(applicationInfo.splitSourceDirs)));
            analyticsSink.log(String.format("%s splitPublicSourceDirs: %s", tag, Arrays.toString(applicationInfo.splitPublicSourceDirs)));
        }
    }

    /**
     * Writes the crash details to the sink in a fixed order: plugin version and paths, crash keys,
     * process dumps, the plugin log between crash markers, the host log between SVR markers, and
     * the exception last.
     */
    private void reportCrash(String packageName, CrashInfo crashInfo, Throwable error, String[] pluginLog, String[] hostLog) {
        // Only the first installed package whose name matches is used; if none matches, no plugin
        // version key is set.
        for (PackageInfo packageInfo : PackageHelper.getInstance().getInstalledPackages(0)) {
            if (packageName.equals(packageInfo.packageName)) {
                // Drops everything from the first space on, so 2.1 beta becomes 2.1; a null
                // versionName gives an empty string.
                String cleanVersion = Strings.nullToEmpty(packageInfo.versionName).replaceAll(" .*", "");
                analyticsSink.setKey("plugin_version", cleanVersion);
                // Logs paths first from the listed package info, then from a direct package
                // manager lookup.
                try {
                    PackageManager packageManager;
                    if (packageInfo.applicationInfo != null) {
                        logApplicationInfo("PluginManager", packageInfo.applicationInfo);
                    }
                    packageManager = PackageHelper.getInstance().getPackageManager();
                    logApplicationInfo("PackageManager", packageManager.getApplicationInfo(packageName, 0));
                } catch (Exception e) {}
                break;
            }
        }

        analyticsSink.setKey("package", packageName);
        analyticsSink.setKey("process", crashInfo.process);
        analyticsSink.setKey("method", crashInfo.method);
        analyticsSink.setKey("args", crashInfo.args);
        analyticsSink.log(String.format("method: %s", crashInfo.method));
        analyticsSink.log(String.format("args: %s", crashInfo.args));
        analyticsSink.log("=========== crash log start ===========");

        // Dumps every process record held by the state store, ahead of the plugin log lines.
        for(ProcessRecord record : PackageStateStore.INSTANCE.getProcessRecords()){
            analyticsSink.log(record.dump());
        }
        if (pluginLog != null) {
            for (String logLine : pluginLog) {
                analyticsSink.log(logLine);
            }
        }
        analyticsSink.log("=========== crash log finish ===========");
        analyticsSink.log("=========== SVR log start ===========");
        if (hostLog != null) {
            for (String logLine : hostLog) {
                analyticsSink.log(logLine);
            }
        }
        analyticsSink.log("=========== SVR log finish ===========");
        // The exception is handed to the sink after all keys and log lines are set.
        analyticsSink.logException(error);
    }

    /**
     * toString returns the label, which is the string sent as the timing variable.
     */
    private enum TimingName {
        INSTALL_TIME("install_time"),
        STAY_TIME("stay_time");

        private final String label;

        TimingName(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * toString returns the label, which is the string sent as the hit category.
     */
    public enum Category {
        INSTALL("Install"),
        AD("Ad"),
        APP("App"),
        FEATURE("Feature"),
        EVENT("Event"),
        LOCKSCREEN("Lockscreen");

        private final String label;

        Category(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    private static class ParamKeys {
        static String PACKAGE_NAME = "package_name";
    }

    /**
     * Action strings sent with event hits.
     */
    private static class EventNames {
        static String APP_INSTALLED = "app_installed";
        static String APP_INSTALL_FAILED = "app_install_failed";
        static String APP_SELECTED = "app_selected";
        static String APP_LAUNCHED = "app_launched";
        static String APP_CRASH = "app_crash";
        static String POKE = "poke";
        static String EVENT_CREATE = "event_create";
        static String EVENT_RESET = "event_reset";
        static String EVENT_PLAY = "event_play";
        static String EVENT_PAUSE = "event_pause";
        static String EVENT_END = "event_end";
        static String PREMIUM_SPEED = "get_premium_speed";
        static String PREMIUM_REPEAT = "get_premium_repeat";
        static String PREMIUM_EVENT = "get_premium_event";
        static String HOST_PLUGIN = "get_host_plugin";
        static String LOCKSCREEN_SHOW = "lockscreen_show";
        static String LOCKSCREEN_HIDE = "lockscreen_hide";
        static String LOCKSCREEN_PRESENT = "lockscreen_present";
        static String LOCKSCREEN_CANCELLED = "lockscreen_cancelled";
        static String LOCKSCREEN_ENTER_USER_ENABLE = "lockscreen_enter_user_enable";
        static String LOCKSCREEN_LEAVE_USER_ENABLE = "lockscreen_leave_user_enable";
    }
}
