/*
 * Application base that remembers the activity resumed last in this process, through the lifecycle
 * callbacks it registers on itself. In a process ProcessInfo judges to be a plugin one, it
 * installs an uncaught-exception handler that builds a CrashInfo from the process name, the top
 * stack frame's class and method, and the thread name. The handler passes it to the subclass's
 * reportException, then hands the exception to the handler installed before it. The static
 * instance is set in the constructor so PluginFiles and ProcessInfo can reach the application.
 */
package tap.unclege.autoclick.autotap.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.runtime.CrashInfo;
import tap.unclege.autoclick.autotap.core.runtime.ProcessInfo;

/**
 * Application base class. Keeps the last resumed activity of this process and, in a plugin
 * process, reports uncaught exceptions through reportException before the default handler runs.
 */
public abstract class ActivityProvider extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Set when the system constructs the application, before onCreate runs; null until then.
     */
    private static ActivityProvider instance;

    private Activity activity;

    protected ActivityProvider() {
        instance = this;
    }

    public static ActivityProvider getInstance() {
        return instance;
    }

    /**
     * The activity resumed last, kept until it is destroyed.
     */
    public Activity getActivity() {
        return activity;
    }

    public abstract void reportException(String packageName, CrashInfo crashInfo, Throwable throwable, String[] pluginLog, String[] hostLog);

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);

        // isPluginProcess reads getInstance, which the constructor has already set by this point.
        if (ProcessInfo.isPluginProcess()) {
            // The earlier handler is captured so the usual crash handling still runs after the
            // report.
            final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    StackTraceElement[] trace = throwable.getStackTrace();
                    // An empty stack trace yields an empty method name instead of an index error.
                    String method = trace.length > 0 ? trace[0].getClassName() + "." + trace[0].getMethodName() : "";
                    Activity current = activity;
                    // The crash is filed under the resumed activity's package when there is one,
                    // otherwise under the process name; the plugin and host logs are passed as
                    // null.
                    reportException(current != null ? current.getPackageName() : ProcessInfo.getProcessName(),
                            new CrashInfo(ProcessInfo.getProcessName(), method, "thread=" + thread.getName()),
                            throwable, null, null);
                    if (defaultHandler != null) {
                        defaultHandler.uncaughtException(thread, throwable);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Overwritten on each resume, so it follows whichever activity came to the front last.
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // An identity check, so an older activity destroyed after a newer one resumed does not
        // clear the newer one.
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
