/*
 * Two package-manager lookups: whether a fixed package is present, and this app's own version
 * name.
 */
package tap.unclege.autoclick.autotap.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;

import tap.unclege.autoclick.autotap.core.log.Logger;

public class PackageUtils {

    private final static String logTag = PackageUtils.class.getSimpleName();


    /**
     * Queries a fixed package name; NameNotFoundException leaves info null, which logs a warning
     * and returns false.
     */
    public static boolean isDeepTownInstalled(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo("com.rockbite.deeptown", 0);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (info == null) {
            Logger.warn(logTag, "%s not installed!", "com.rockbite.deeptown");
            return false;
        }
        return true;
    }

    /**
     * Gives "unknown" when the lookup fails; a null versionName still formats through %s to the
     * text "null".
     */
    public static String getAppVersionName(Context context) {
        String versionName = "unknown";
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    context.getPackageName(), 0);
            versionName = String.format(Locale.getDefault(), "%s", info.versionName);
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return versionName;
    }
}
