package tap.unclege.autoclick.autotap.fragment.eventlist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import tap.unclege.autoclick.autotap.core.packages.PackageChecker;

/**
 * Opens store pages and recommended apps.
 */
public class EventListHelper {

    /**
     * The store app's page of packageName, else its web page.
     */
    public static void openPlayStore(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
        }
        start(context, intent);
    }

    /**
     * The store page of the host plugin.
     */
    public static void installPlugin(Context context, String pluginPackage) {
        openPlayStore(context, pluginPackage);
    }

    /**
     * True when packageName is installed on the device.
     */
    public static boolean isAdded(Context context, String packageName) {
        return PackageChecker.isPackageInstalled(context, packageName);
    }

    /**
     * Opens packageName when it is installed, else (or with storeOnly) its store page.
     */
    public static void add(Context context, String packageName, boolean storeOnly) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (!storeOnly && launch != null) {
            start(context, launch);
        } else {
            openPlayStore(context, packageName);
        }
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
