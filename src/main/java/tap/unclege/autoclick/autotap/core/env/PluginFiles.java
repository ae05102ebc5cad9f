package tap.unclege.autoclick.autotap.core.env;

import java.io.File;

import tap.unclege.autoclick.autotap.core.ActivityProvider;

/**
 * Where installed plugins live in the app's files.
 */
public class PluginFiles {

    /**
     * The apk file of an installed plugin: files/plugins/&lt;package&gt;.apk.
     */
    public static File getPluginFile(String packageName) {
        return new File(new File(ActivityProvider.getInstance().getFilesDir(), "plugins"), packageName + ".apk");
    }
}
