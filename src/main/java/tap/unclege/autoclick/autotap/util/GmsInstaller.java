/*
 * Launches installed apps through LoadingActivity and installs the packages listed in
 * R.array.gms_packages through PackageHelper. The apks come either from a plugin app's content
 * provider or from apks already on the device. installGms keeps one GmsInstallTask in
 * currentInstallTask under installLock, and starts a new one only when none is running; later
 * callers just attach their callbacks to the running task. The task drops packages already
 * installed and picks its source from hostPluginEnabled and isGmsAvailable. Each package goes
 * through installApkFile, then finishInstall runs the callbacks on the main thread, frees the task
 * slot and records successes in PackageStateStore.
 */
package tap.unclege.autoclick.autotap.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import tap.unclege.autoclick.autotap.AppBuildConfig;
import tap.unclege.autoclick.autotap.LoadingActivity;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.PluginConfig;
import tap.unclege.autoclick.autotap.core.am.PackageStateStore;
import tap.unclege.autoclick.autotap.core.env.DefaultValues;
import tap.unclege.autoclick.autotap.core.env.ExtraKeys;
import tap.unclege.autoclick.autotap.core.env.PluginFiles;
import tap.unclege.autoclick.autotap.core.helper.ArchChecker;
import tap.unclege.autoclick.autotap.core.helper.IntentUtils;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.core.packages.PackageChecker;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.core.gms.GmsChecker;
import tap.unclege.autoclick.autotap.deeptown.R;

/**
 * Starts applications and installs GMS packages, either from the system or from the host plugin.
 */
public class GmsInstaller {

    private static final String logTag = GmsInstaller.class.getSimpleName();

    /**
     * Equals PluginConfig.getPluginPackage() when hostPluginEnabled is true, otherwise the fixed
     * plugin name. isPluginPackageInstalled and the install dialog in UpgradeDialogs both use this
     * value.
     */
    public static final String pluginPackage = AppBuildConfig.hostPluginEnabled ? PluginConfig.getPluginPackage()
            : "tap.unclege.autoclick.plugin";

    /**
     * installPackagesFromHostPlugin calls "query_packages" on this URI to learn what the provider
     * can serve, then appends a package name to it to open each apk.
     */
    private static final Uri packageProviderUri = Uri.parse("content://tap.unclege.autoclick.plugin.PackageProvider");

    /**
     * Guards currentInstallTask plus each task's callback lists and finished flag, so a caller
     * joining a task cannot interleave with that task finishing.
     */
    private static final Object installLock = new Object();

    /**
     * Null when idle; both cancelInstallGms and finishInstall reset it so the next installGms
     * creates a fresh task.
     */
    private static GmsInstallTask currentInstallTask;


    /**
     * Does nothing while the package is mid-install or not installed. Otherwise it does not start
     * the target directly: its launch intent is wrapped inside an intent for LoadingActivity,
     * together with the default config, the package name and the label.
     */
    public static void startApplication(Context context, String packageName) {
        if (PackageHelper.getInstance().isInstalling(packageName)) {
            Logger.error(logTag, "startApplication but is installing (%s)", packageName);
            return;
        } else if (!PackageHelper.getInstance().isInstalled(packageName, true)) {
            Logger.warn(logTag, "package %s was uninstalled from system", packageName);
            return;
        }
        Logger.debug(logTag, "startApplication: %s", packageName);

        String appName = null;
        // The label is best effort: any failure leaves appName null and the launch still goes
        // ahead with a null label extra.
        try {
            PackageManager pm = PackageHelper.getInstance().getPackageManager();
            CharSequence label = pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0));
            appName = label.toString();
        } catch (Exception ignore) {
        }

        Intent startIntent = PackageHelper.getInstance().getLaunchIntent(packageName);
        if (startIntent == null) {
            Logger.warn(logTag, "cannot get launch intent for package %s", packageName);
            return;
        }
        startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Intent intent = new Intent(context, LoadingActivity.class);
        IntentUtils.forwardIntent(null, intent, startIntent);
        intent.putExtra(ExtraKeys.EXTRA_CONFIG, DefaultValues.getDefaults());
        intent.putExtra(ExtraKeys.EXTRA_PACKAGE, packageName);
        intent.putExtra(ExtraKeys.EXTRA_LABEL, appName);
        context.startActivity(intent);
        AppAnalytics.INSTANCE.trackAppLaunched(packageName);
    }

    /**
     * Returns false at the first listed package that the package manager knows but PackageHelper
     * does not report as installed. A package whose getApplicationInfo throws is skipped by the
     * catch, so it never yields false; an empty array yields true.
     */
    public static boolean areGmsPackagesInstalled(Context context) {
        if ("".equals("v64")) {
            return true;
        }

        synchronized (installLock) {
            String[] gmsPkgs = context.getResources().getStringArray(R.array.gms_packages);
            PackageManager pm = PackageHelper.getInstance().getPackageManager();
            // all gms packages are installed
            for (String pkgName : gmsPkgs) {
                try {
                    if (pm.getApplicationInfo(pkgName, 0) != null && !PackageHelper.getInstance().isInstalled(pkgName)) {
                        Logger.debug(logTag, "GMS package [%s] is not installed", pkgName);
                        return false;
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
            return true;
        }
    }

    /**
     * Callers must be on the main thread, since AsyncTask.execute requires it. Null callbacks are
     * dropped by addCallbacks, so either may be null.
     */
    public static void installGms(Context context, Runnable successCallback, Runnable failureCallback) {
        if ("".equals("v64")) {
            Logger.debug(logTag, "not install GMS for v64");
            return;
        }

        synchronized (installLock) {
            // install task working
            if (currentInstallTask != null && !currentInstallTask.finished && !currentInstallTask.isCancelled()) {
                Logger.debug(logTag, "start install GMS (already working): %s", currentInstallTask);
                currentInstallTask.addCallbacks(successCallback, failureCallback);
                return;
            }

            Logger.debug(logTag, "start install GMS");
            // start install
            currentInstallTask = new GmsInstallTask(context);
            currentInstallTask.addCallbacks(successCallback, failureCallback);
            // The package array is read from resources on each call and passed as the single
            // varargs element, which doInBackground reads as params[0].
            currentInstallTask.execute(context.getResources().getStringArray(R.array.gms_packages));
        }
    }

    /**
     * cancel(true) may interrupt the background thread, but the install loops only check
     * isCancelled between packages. The task then ends through onCancelled, which reports failure.
     * The slot is cleared at once, so installGms can start a new task while the old one winds
     * down; finishInstall's identity check keeps the old task from clearing the new one.
     */
    public static void cancelInstallGms() {
        synchronized (installLock) {
            if (currentInstallTask != null && !currentInstallTask.isCancelled()) {
                Logger.debug(logTag, "cancelInstallGms");
                currentInstallTask.cancel(true);
                currentInstallTask = null;
            }
        }
    }


    /**
     * Checks PluginConfig.getPluginPackage() directly. It differs from isPluginPackageInstalled
     * only when hostPluginEnabled is false, because pluginPackage is then the fixed name.
     */
    public static boolean isPluginHostInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(PluginConfig.getPluginPackage(), 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return installed;
    }

    public static boolean isPluginPackageInstalled(Context context) {
        PackageManager pm = context.getPackageManager();
        boolean installed = false;
        try {
            pm.getApplicationInfo(pluginPackage, 0);
            installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            // ignore
        }
        return installed;
    }


    /**
     * Below API 21 this is always false, because the check short-circuits before reading
     * SUPPORTED_64_BIT_ABIS.
     */
    public static boolean is64BitDevice() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.SUPPORTED_64_BIT_ABIS.length > 0;
    }

    /**
     * True when this process runs 64-bit code.
     */
    public static boolean isHost64Bit(Context context) {
        // Before API 23 it falls back to the os.arch property: "aarch64" contains "64" and gives
        // true, "armv7l" gives false.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Process.is64Bit() : System.getProperty("os.arch").contains("64");
    }

    /**
     * True when the system's GMS apk has 64-bit native libraries only.
     */
    public static boolean gmsNeeds64BitHost() {
        try {
            ApplicationInfo info = PackageHelper.getInstance().getPackageManager().getApplicationInfo("com.google.android.gms", 0);
            return ArchChecker.requires64Bit(info.sourceDir);
        } catch (PackageManager.NameNotFoundException e) {
            // GMS missing from the package manager counts as not needing a 64-bit host.
            return false;
        }
    }

    /**
     * True when the host plugin's apk ships in the app's assets as "&lt;package&gt;.apk".
     */
    public static boolean isBit64PluginBundled(Context context) {
        try {
            // The asset is opened and closed at once only to test that it exists; a missing asset
            // throws IOException and gives false.
            context.getAssets().open(PluginConfig.getPluginPackage() + ".apk").close();
            return true;
        } catch (IOException e) {
            return false;
        }
    }


    /**
     * Only x86 devices can return true. On x86, an own apk that ArchChecker rejects gives true
     * without asking GmsChecker. A failed lookup of the own apk leaves compatibleApk true, so the
     * answer falls to GmsChecker.hasGms.
     */
    public static boolean isGmsAvailable() {
        if (ArchChecker.isX86Device()) {
            String packageName = PackageHelper.getInstance().getContext().getPackageName();
            boolean compatibleApk = true;
            try {
                ApplicationInfo appInfo = PackageHelper.getInstance().getPackageManager().getApplicationInfo(packageName, 0);
                compatibleApk = ArchChecker.isCompatibleApk(appInfo.sourceDir);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (!compatibleApk) {
                return true;
            }
            return GmsChecker.hasGms();
        }
        return false;
    }


    /**
     * Installs the given GMS packages in the background.
     */
    private static class GmsInstallTask extends AsyncTask<String[], Integer, List<String>> {

        /**
         * Kept for the task's lifetime and passed to both install helpers for content-resolver and
         * PackageChecker calls.
         */
        private Context hostContext;
        /**
         * Set only inside finishInstall under installLock; installGms reads it to decide whether
         * to join this task or replace it.
         */
        private boolean finished;
        /**
         * Filled by addCallbacks and drained once by finishInstall, which runs only one of the two
         * lists.
         */
        private final List<Runnable> successCallbacks = new LinkedList<>();
        private final List<Runnable> failureCallbacks = new LinkedList<>();

        private GmsInstallTask(Context context) {
            hostContext = context;
        }

        /**
         * Runs on the background thread. Example: with hostPluginEnabled false on an x86 device
         * where isGmsAvailable is true, the missing packages come from the plugin; in any other
         * case they come from the system. The result may be partial or empty, and is handed to
         * onPostExecute or onCancelled.
         */
        @SafeVarargs
        @Override
        protected final List<String> doInBackground(String[]... params) {
            // collect package to install
            List<String> packages = new ArrayList<>();
            for (String pkgName : params[0]) {
                boolean installed = PackageHelper.getInstance().isInstalled(pkgName);
                if (installed) {
                    Logger.debug(logTag, "already installed: %s", pkgName);
                    continue;
                }
                Logger.debug(logTag, "package to install: %s", pkgName);
                packages.add(pkgName);
            }

            List<String> installedPackages;

            // install package
            if (!AppBuildConfig.hostPluginEnabled && isGmsAvailable()) {
                Logger.debug(logTag, "need GMS from host plugin");
                // install from plugins
                installedPackages = installPackagesFromHostPlugin(hostContext, packages, this);
            } else {
                Logger.debug(logTag, "need GMS from system");
                // install from system
                installedPackages = installPackagesFromSystem(hostContext, packages, this);
            }

            return installedPackages;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
        }

        /**
         * AsyncTask calls this only for a task that was not cancelled, so true is passed.
         */
        @Override
        protected void onPostExecute(List<String> installedPackages) {
            // installation finish
            finishInstall(true, installedPackages);
        }

        /**
         * AsyncTask calls this instead of onPostExecute once cancel was called. It receives
         * whatever doInBackground returned, possibly a partial list of packages already installed.
         */
        @Override
        protected void onCancelled(List<String> installedPackages) {
            Logger.debug(logTag, "onCancelled: %s", installedPackages);
            finishInstall(false, installedPackages);
        }

        /**
         * Runs on the main thread from onPostExecute or onCancelled, and a cancelled task always
         * reports failure. Callbacks run while installLock is held and before PackageStateStore is
         * updated. Clearing currentInstallTask, while it is still this task, lets the next
         * installGms start fresh.
         */
        private void finishInstall(boolean success, List<String> installedPackages) {
            synchronized (installLock) {
                if (isCancelled()) {
                    Logger.debug(logTag, "installation is finish (canceled): %b, %s", success, installedPackages);
                    success = false;
                } else {
                    Logger.debug(logTag, "installation is finish: %b, %s", success, installedPackages);
                }

                // Only the list matching the outcome runs; the other list is discarded by the
                // clears below.
                List<Runnable> runnables = success ? successCallbacks : failureCallbacks;
                for (Runnable runnable : runnables) {
                    runnable.run();
                }

                // Clearing both lists ensures each callback runs at most once, even if
                // finishInstall were reached again.
                successCallbacks.clear();
                failureCallbacks.clear();
                finished = true;

                if (currentInstallTask == this) {
                    currentInstallTask = null;
                }

                // On success a fixed extra package name is also marked installed, even when
                // installedPackages is empty or null.
                if (success) {
                    if (installedPackages != null) {
                        for (String pkgName : installedPackages) {
                            PackageStateStore.INSTANCE.setInstalled(pkgName, true);
                        }
                    }
                    PackageStateStore.INSTANCE.setInstalled("com.rockbite.deeptown", true);
                }
            }
        }

        /**
         * Joining a task that has already finished runs the success callback at once on the
         * caller's thread and drops the failure callback. Otherwise both are queued; null
         * callbacks are never stored.
         */
        private void addCallbacks(Runnable successCallback, Runnable failureCallback) {
            synchronized (installLock) {
                if (finished) {
                    if (successCallback != null) {
                        successCallback.run();
                    }
                } else {
                    if (successCallback != null) {
                        successCallbacks.add(successCallback);
                    }
                    if (failureCallback != null) {
                        failureCallbacks.add(failureCallback);
                    }
                }
            }
        }
    }


    /**
     * Returns the packages that installed with INSTALL_SUCCEEDED, possibly none. Nothing is installed when
     * the plugin is absent, the provider returns no bundle, or the bundle has no "packages" list.
     * Cancellation is checked only between packages, never mid-copy.
     */
    private static List<String> installPackagesFromHostPlugin(Context context, List<String> packages, AsyncTask task) {
        final List<String> installedPackages = new LinkedList<>();
        // Checks pluginPackage, the name the provider URI is paired with, not PluginConfig's
        // package.
        if (!isPluginPackageInstalled(context)) {
            Logger.debug(logTag, "installPackagesFromHostPlugin but host plugin is not installed");
            return installedPackages;
        }

        // install package from plugins
        Bundle bundle = context.getContentResolver().call(packageProviderUri, "query_packages", null, null);
        if (bundle == null) {
            return installedPackages;
        }

        // Packages the provider does not list are skipped, so only the intersection with the
        // requested list is attempted.
        List<String> pluginPackages = bundle.getStringArrayList("packages");
        if (pluginPackages == null) {
            return installedPackages;
        }

        for (String pkgName : packages) {
            // task is cancelled
            if (task.isCancelled()) {
                Logger.debug(logTag, "task is canceled");
                break;
            }

            // not support in plugin
            if (!pluginPackages.contains(pkgName)) {
                Logger.debug(logTag, "not support in plugin: %s", pkgName);
                continue;
            }

            Uri uri = Uri.withAppendedPath(packageProviderUri, pkgName);
            AssetFileDescriptor fd;
            try {
                fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            } catch (FileNotFoundException e) {
                Logger.error(logTag, "no found asset: %s", pkgName);
                continue;
            }
            // copy asset to local file
            File targetFile = PluginFiles.getPluginFile(pkgName);
            // copyApk closes fd whatever the outcome, so fd must not be used after this call.
            if (!copyApk(targetFile, fd)) {
                Logger.warn(logTag, "copy asset failed: %s -> %s", pkgName, targetFile);
                continue;
            }


            // Installs from the copied local file, not from the provider stream.
            int status = installApkFile(context, pkgName, targetFile.getPath());
            // install result
            if (status == PackageHelper.INSTALL_SUCCEEDED) {
                Logger.debug(logTag, "installed: %s", pkgName);
                installedPackages.add(pkgName);
            } else {
                Logger.debug(logTag, "install failed: %s", pkgName);
            }
        }

        return installedPackages;
    }

    /**
     * Installs each requested package straight from the apk path the package manager reports, with
     * no copy. Packages the package manager does not know are skipped, and cancellation is checked
     * only between packages.
     */
    private static List<String> installPackagesFromSystem(Context context, List<String> packages, AsyncTask task) {
        final List<String> installedPackages = new LinkedList<>();
        for (String pkgName : packages) {
            // task is canceled
            if (task.isCancelled()) {
                Logger.debug(logTag, "task is canceled");
                break;
            }

            PackageManager pm = PackageHelper.getInstance().getPackageManager();
            String sourceDir;
            try {
                ApplicationInfo info = pm.getApplicationInfo(pkgName, 0);
                sourceDir = info.sourceDir;
            } catch (PackageManager.NameNotFoundException e) {
                Logger.debug(logTag, "no package: %s", pkgName);
                continue;
            }

            int status = installApkFile(context, pkgName, sourceDir);
            // install result
            if (status == PackageHelper.INSTALL_SUCCEEDED) {
                Logger.debug(logTag, "installed: %s", pkgName);
                installedPackages.add(pkgName);
            } else {
                Logger.debug(logTag, "install failed: %s", pkgName);
            }
        }
        return installedPackages;
    }

    /**
     * Returns true only after the whole stream is written; any exception gives false and may leave
     * a partial file behind. All three of fis, fos and fd are closed in finally, and a failed
     * close is logged without changing the result.
     */
    private static boolean copyApk(File targetFile, AssetFileDescriptor fd) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            Logger.debug(logTag, "start copy apk: %s", targetFile);
            if (!targetFile.exists()) {
                targetFile.getParentFile().mkdirs();
                targetFile.createNewFile();
                if (!targetFile.exists()) {
                    Logger.error(logTag, "create target file failed: %s", targetFile);
                    return false;
                }
            }
            // 4 << 10 is 4096, so the copy moves 4 KiB per read.
            byte[] buf = new byte[4 << 10];
            int len;
            // Opening without append truncates an existing file, so a shorter new apk leaves no
            // stale bytes from an older one.
            fos = new FileOutputStream(targetFile);
            fis = fd.createInputStream();
            while ((len = fis.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            Logger.debug(logTag, "finish copy apk: %s", targetFile);
            result = true;
        } catch (Exception e) {
            Logger.error(logTag, "copyApk exception: " + targetFile, e);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException e) {
                    Logger.error(logTag, "close input stream exception", e);
                }
            }
            if (null != fos) {
                try {
                    fos.close();
                } catch (IOException e) {
                    Logger.error(logTag, "close output stream exception", e);
                }
            }
            // close source stream
            if (fd != null) {
                try {
                    fd.close();
                } catch (IOException e) {
                    Logger.error(logTag, "close source stream exception", e);
                }
            }
        }

        return result;
    }

    /**
     * Passes flag 2 only when PackageChecker reports the package as already installed, otherwise
     * 0. The status from installPackage is returned unchanged, and callers treat only
     * INSTALL_SUCCEEDED as success.
     */
    private static int installApkFile(Context context, String packageName, String apkFile) {
        int flags = 0;
        if (PackageChecker.isPackageInstalled(context, packageName)) {
            flags = 2;
        }

        return PackageHelper.getInstance().installPackage(apkFile, flags);
    }
}
