// Stand-in for the plugin host engine that runs other apps inside this one; it is not rebuilt here,
// and this small replacement is written from the app's calls, not from the real engine.
package tap.unclege.autoclick.autotap.core.client;

import android.os.RemoteException;

/**
 * The host's installer client: only the listener that callers implement.
 */
public class PluginInstaller {

    /**
     * Told about one install: progress in percent, then installed or failed.
     */
    public interface InstallListener {
        void onProgress(String pkg, int progress) throws RemoteException;

        void onInstalled(String pkg) throws RemoteException;

        void onFailed(String pkg, int resultCode) throws RemoteException;
    }
}
