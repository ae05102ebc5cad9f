// Stand-in for the plugin host engine that runs other apps inside this one; it is not rebuilt here,
// and this small replacement is written from the app's calls, not from the real engine.
package tap.unclege.autoclick.autotap.core.packages;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tap.unclege.autoclick.autotap.core.ActivityProvider;
import tap.unclege.autoclick.autotap.core.client.PluginInstaller;
import tap.unclege.autoclick.autotap.core.env.PluginFiles;

/**
 * The host's package manager. Installing copies the apk into PluginFiles and records the
 * package in memory; the queries answer from that record, and from the system package manager
 * where the call asks for the system.
 */
public class PackageHelper {

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_FAILED_INVALID_APK = -2;
    public static final int INSTALL_FAILED_COPY = -4;

    private static final PackageHelper INSTANCE = new PackageHelper();

    private final Map<String, PackageInfo> packages = new HashMap<>();
    private final Set<String> installing = new HashSet<>();

    public static PackageHelper getInstance() {
        return INSTANCE;
    }

    public Context getContext() {
        return ActivityProvider.getInstance();
    }

    public PackageManager getPackageManager() {
        return getContext().getPackageManager();
    }

    public synchronized boolean isInstalled(String packageName) {
        return packages.containsKey(packageName);
    }

    public boolean isPackageInstalled(String packageName) {
        return isInstalled(packageName);
    }

    /**
     * With checkSystem, the package must also still be installed on the system.
     */
    public boolean isInstalled(String packageName, boolean checkSystem) {
        return isInstalled(packageName) && (!checkSystem || PackageChecker.isPackageInstalled(getContext(), packageName));
    }

    public synchronized boolean isInstalling(String packageName) {
        return installing.contains(packageName);
    }

    /**
     * True when the recorded package's apk file exists (and, with checkSystem, the system still has
     * the package).
     */
    public boolean isApkAvailable(String packageName, boolean checkSystem) {
        ApplicationInfo info = getApplicationInfo(packageName, 0);
        return info != null && info.sourceDir != null && new File(info.sourceDir).isFile()
                && isInstalled(packageName, checkSystem);
    }

    public synchronized ApplicationInfo getApplicationInfo(String packageName, int flags) {
        PackageInfo info = packages.get(packageName);
        return info != null ? info.applicationInfo : null;
    }

    public synchronized List<PackageInfo> getInstalledPackages(int flags) {
        return new ArrayList<>(packages.values());
    }

    public ActivityInfo resolveActivityInfo(Intent intent, int flags) {
        ResolveInfo info = getPackageManager().resolveActivity(intent, flags);
        return info != null ? info.activityInfo : null;
    }

    public Intent getLaunchIntent(String packageName) {
        return getPackageManager().getLaunchIntentForPackage(packageName);
    }

    /**
     * Marks a package installed or not. A package marked without an install keeps the system's
     * apk; one that the system does not have is not recorded.
     */
    public synchronized void setInstalled(String packageName, boolean installed) {
        if (!installed) {
            packages.remove(packageName);
        } else if (!packages.containsKey(packageName)) {
            try {
                packages.put(packageName, getPackageManager().getPackageInfo(packageName, 0));
            } catch (PackageManager.NameNotFoundException e) {
                // Nothing to run: the package stays not installed.
            }
        }
    }

    /**
     * Installs at once and returns INSTALL_SUCCEEDED or a negative failure code. The flags are not
     * used by this stand-in.
     */
    public int installPackage(String apkPath, int flags) {
        return install(apkPath, null);
    }

    /**
     * Installs on a background thread; the listener is called on the main thread.
     */
    public void installPackage(final String apkPath, int flags, final PluginInstaller.InstallListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                install(apkPath, listener);
            }
        }, "plugin-install").start();
    }

    private int install(String apkPath, PluginInstaller.InstallListener listener) {
        PackageInfo info = getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            notify(listener, null, INSTALL_FAILED_INVALID_APK, -1);
            return INSTALL_FAILED_INVALID_APK;
        }
        String packageName = info.packageName;
        synchronized (this) {
            installing.add(packageName);
        }
        try {
            File target = PluginFiles.getPluginFile(packageName);
            if (!target.getPath().equals(apkPath)) {
                copy(new File(apkPath), target, listener, packageName);
            }
            if (info.applicationInfo == null) {
                info.applicationInfo = new ApplicationInfo();
                info.applicationInfo.packageName = packageName;
            }
            info.applicationInfo.sourceDir = target.getPath();
            info.applicationInfo.publicSourceDir = target.getPath();
            synchronized (this) {
                packages.put(packageName, info);
                installing.remove(packageName);
            }
            notify(listener, packageName, INSTALL_SUCCEEDED, 100);
            return INSTALL_SUCCEEDED;
        } catch (IOException e) {
            synchronized (this) {
                installing.remove(packageName);
            }
            notify(listener, packageName, INSTALL_FAILED_COPY, -1);
            return INSTALL_FAILED_COPY;
        }
    }

    private void copy(File source, File target, PluginInstaller.InstallListener listener, String packageName) throws IOException {
        target.getParentFile().mkdirs();
        long total = Math.max(1, source.length());
        long done = 0;
        int reported = -1;
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[64 << 10];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                done += len;
                int progress = (int) (done * 100 / total);
                if (progress != reported) {
                    reported = progress;
                    notify(listener, packageName, 0, progress);
                }
            }
        }
    }

    /**
     * Posts one listener call to the main thread: progress when status is 0, else installed or
     * failed.
     */
    private void notify(final PluginInstaller.InstallListener listener, final String packageName,
                        final int status, final int progress) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (status == 0) {
                        listener.onProgress(packageName, progress);
                    } else if (status == INSTALL_SUCCEEDED) {
                        listener.onInstalled(packageName);
                    } else {
                        listener.onFailed(packageName, status);
                    }
                } catch (RemoteException ignored) {
                }
            }
        });
    }
}
