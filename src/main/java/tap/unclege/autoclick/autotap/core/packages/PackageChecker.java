package tap.unclege.autoclick.autotap.core.packages;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Asks the system whether a package is installed on the device.
 */
public class PackageChecker {

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getApplicationInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
