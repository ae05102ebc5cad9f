package tap.unclege.autoclick.autotap.analytics;

import android.content.Context;

/**
 * Where crash reports go: keys and log lines set before an exception accompany its report.
 */
public interface AnalyticsSink {

    void init(Context context);

    void setKey(String key, String value);

    void log(String message);

    void logException(Throwable error);
}
