/*
 * Builds the default launch Bundle for a plugin, holding a start flag of zero under
 * ExtraKeys.EXTRA_START_FLAG.
 */
package tap.unclege.autoclick.autotap.core.env;

import android.os.Bundle;

/**
 * Default launch settings of a plugin.
 */
public class DefaultValues {

    public static int getDefaultStartFlag() {
        return 0;
    }

    public static Bundle getDefaults() {
        Bundle defaults = new Bundle();
        defaults.putInt(ExtraKeys.EXTRA_START_FLAG, getDefaultStartFlag());
        return defaults;
    }
}
