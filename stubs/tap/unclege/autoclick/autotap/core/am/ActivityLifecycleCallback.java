// Stand-in for the plugin host engine that runs other apps inside this one; it is not rebuilt here,
// and this small replacement is written from the app's calls, not from the real engine.
package tap.unclege.autoclick.autotap.core.am;

import android.content.ComponentName;
import android.os.RemoteException;

/**
 * Told about the activities of plugin apps.
 */
public interface ActivityLifecycleCallback {

    void onActivityCreated(ComponentName componentName, int processId) throws RemoteException;

    void onActivityResumed(ComponentName componentName, int processId) throws RemoteException;

    void onActivityPaused(ComponentName componentName, int processId) throws RemoteException;

    void onActivityDestroyed(ComponentName componentName, int processId) throws RemoteException;

    /**
     * Does nothing for each event; override the ones wanted.
     */
    class ActivityLifecycleCallbackAdapter implements ActivityLifecycleCallback {
        @Override
        public void onActivityCreated(ComponentName componentName, int processId) throws RemoteException {
        }

        @Override
        public void onActivityResumed(ComponentName componentName, int processId) throws RemoteException {
        }

        @Override
        public void onActivityPaused(ComponentName componentName, int processId) throws RemoteException {
        }

        @Override
        public void onActivityDestroyed(ComponentName componentName, int processId) throws RemoteException {
        }
    }
}
