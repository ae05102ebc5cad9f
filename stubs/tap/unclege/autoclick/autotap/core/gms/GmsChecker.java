// Stand-in for the plugin host engine that runs other apps inside this one; it is not rebuilt here,
// and this small replacement is written from the app's calls, not from the real engine.
package tap.unclege.autoclick.autotap.core.gms;

import tap.unclege.autoclick.autotap.core.packages.PackageChecker;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;

/**
 * Asks the system for Google Play services.
 */
public class GmsChecker {

    public static boolean hasGms() {
        return PackageChecker.isPackageInstalled(PackageHelper.getInstance().getContext(), "com.google.android.gms");
    }
}
