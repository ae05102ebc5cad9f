package tap.unclege.autoclick.autotap.core.helper;

import android.content.Intent;
import android.os.Bundle;

import tap.unclege.autoclick.autotap.core.env.ExtraKeys;

/**
 * Carries a target intent inside another intent, e.g. the game's launch intent inside the intent
 * that opens the loading screen.
 */
public class IntentUtils {

    /**
     * Puts target into carrier under key, or under ExtraKeys.EXTRA_TARGET_INTENT when key is null.
     */
    public static void forwardIntent(String key, Intent carrier, Intent target) {
        carrier.putExtra(key != null ? key : ExtraKeys.EXTRA_TARGET_INTENT, target);
    }

    /**
     * The intent forwardIntent put under key (or the default key), or null.
     */
    public static Intent extractTargetIntent(String key, Intent carrier) {
        return carrier.getParcelableExtra(key != null ? key : ExtraKeys.EXTRA_TARGET_INTENT);
    }

    /**
     * The extras as "{key=value, ...}" for logging; "{}" for none.
     */
    public static String dumpExtras(Bundle extras) {
        StringBuilder sb = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(key).append('=').append(extras.get(key));
            }
        }
        return sb.append('}').toString();
    }
}
