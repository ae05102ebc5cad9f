/*
 * Replaces Tracker.send so each hit lands in one static, lock-guarded list in send order. Each hit
 * is copied on arrival, and readers get a snapshot copy, so they can iterate while other threads
 * keep sending.
 */
package tap.unclege.autoclick.autotap.analytics;

import com.google.android.gms.analytics.Tracker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the hits the app sends, in order, instead of queueing them for the network. */
@Implements(Tracker.class)
public class ShadowTracker {

    private static final List<Map<String, String>> sentHits = new ArrayList<>();

    @Implementation
    protected void send(Map<String, String> hit) {
        synchronized (sentHits) {
            sentHits.add(new HashMap<>(hit));
        }
    }

    public static List<Map<String, String>> sentHits() {
        synchronized (sentHits) {
            return new ArrayList<>(sentHits);
        }
    }
}
