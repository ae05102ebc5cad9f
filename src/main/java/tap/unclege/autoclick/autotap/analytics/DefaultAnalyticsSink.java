package tap.unclege.autoclick.autotap.analytics;

import android.content.Context;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes crash reports to the app's log: each log line as it comes, and with each exception the
 * keys set so far.
 */
public class DefaultAnalyticsSink implements AnalyticsSink {
    private static final String TAG = "CrashReport";

    private final Map<String, String> keys = new LinkedHashMap<String, String>();

    @Override
    public void init(Context context) {
        setKey("app", context.getPackageName());
    }

    @Override
    public synchronized void setKey(String key, String value) {
        keys.put(key, value);
    }

    @Override
    public void log(String message) {
        Log.i(TAG, message);
    }

    @Override
    public synchronized void logException(Throwable error) {
        Log.e(TAG, "keys " + keys, error);
    }
}
