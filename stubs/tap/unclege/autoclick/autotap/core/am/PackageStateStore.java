// Stand-in for the plugin host engine that runs other apps inside this one; it is not rebuilt here,
// and this small replacement is written from the app's calls, not from the real engine.
package tap.unclege.autoclick.autotap.core.am;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Process;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import tap.unclege.autoclick.autotap.core.ActivityProvider;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;

/**
 * The host's activity manager. Keeps a record of each started plugin process, starts target
 * activities through the system, and tells registered callbacks about the lifecycle of activities
 * of other packages running in this process.
 */
public enum PackageStateStore {
    INSTANCE;

    private final Map<String, ProcessRecord> processRecords = new LinkedHashMap<>();
    private final List<ActivityLifecycleCallback> callbacks = new CopyOnWriteArrayList<>();
    private Application watchedApplication;

    public void setInstalled(String packageName, boolean installed) {
        PackageHelper.getInstance().setInstalled(packageName, installed);
    }

    public void startProcess(String packageName, String processName, int startFlag) {
        synchronized (processRecords) {
            if (!processRecords.containsKey(processName)) {
                processRecords.put(processName, new ProcessRecord(packageName, processName, startFlag));
            }
        }
    }

    public void startActivity(Intent intent, int flags) {
        ActivityInfo info = PackageHelper.getInstance().resolveActivityInfo(intent, flags);
        if (info != null) {
            startProcess(info.packageName, info.processName, 0);
        }
        PackageHelper.getInstance().getContext().startActivity(new Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public List<ProcessRecord> getProcessRecords() {
        synchronized (processRecords) {
            return new ArrayList<>(processRecords.values());
        }
    }

    public synchronized void registerActivityCallback(ActivityLifecycleCallback callback) {
        callbacks.add(callback);
        if (watchedApplication != ActivityProvider.getInstance()) {
            watchedApplication = ActivityProvider.getInstance();
            watchedApplication.registerActivityLifecycleCallbacks(new PluginActivityWatcher());
        }
    }

    /**
     * Forwards the lifecycle of activities whose package is not the app's own.
     */
    private class PluginActivityWatcher implements Application.ActivityLifecycleCallbacks {
        private static final int CREATED = 0, RESUMED = 1, PAUSED = 2, DESTROYED = 3;

        private void dispatch(Activity activity, int event) {
            if (activity.getPackageName().equals(ActivityProvider.getInstance().getPackageName())) {
                return;
            }
            ComponentName component = new ComponentName(activity.getPackageName(), activity.getClass().getName());
            for (ActivityLifecycleCallback callback : callbacks) {
                try {
                    if (event == CREATED) {
                        callback.onActivityCreated(component, Process.myPid());
                    } else if (event == RESUMED) {
                        callback.onActivityResumed(component, Process.myPid());
                    } else if (event == PAUSED) {
                        callback.onActivityPaused(component, Process.myPid());
                    } else {
                        callback.onActivityDestroyed(component, Process.myPid());
                    }
                } catch (RemoteException ignored) {
                }
            }
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            dispatch(activity, CREATED);
        }

        @Override
        public void onActivityResumed(Activity activity) {
            dispatch(activity, RESUMED);
        }

        @Override
        public void onActivityPaused(Activity activity) {
            dispatch(activity, PAUSED);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            dispatch(activity, DESTROYED);
        }

        @Override
        public void onActivityStarted(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }
    }
}
