// Stand-in for the analytics tracker (com.google.android.gms.a.i, under the name the app calls);
// not the real library.
package com.google.android.gms.a;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One property's tracker. It adds its own fields (tracking id, current screen) to each hit it
 * sends, keeps the sent hits and logs them; nothing leaves the device.
 */
public class i {

    private static final String TAG = "AnalyticsTracker";

    private final String trackingId;
    private final boolean[] options = new boolean[3];
    private String screenName;
    private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

    i(String trackingId) {
        this.trackingId = trackingId;
    }

    public void a(boolean enabled) {
        options[0] = enabled;
    }

    public void b(boolean enabled) {
        options[1] = enabled;
    }

    public void c(boolean enabled) {
        options[2] = enabled;
    }

    /** Sets the screen the following hits belong to. */
    public void a(String screenName) {
        this.screenName = screenName;
    }

    /** Sends one hit built by a builder of {@link f}. */
    public void a(Map<String, String> hit) {
        Map<String, String> sent = new LinkedHashMap<String, String>();
        sent.put("trackingId", trackingId);
        if (screenName != null) {
            sent.put("screenName", screenName);
        }
        sent.putAll(hit);
        synchronized (sentHits) {
            sentHits.add(sent);
        }
        Log.i(TAG, "send " + sent);
    }

    public List<Map<String, String>> sentHits() {
        synchronized (sentHits) {
            return new ArrayList<Map<String, String>>(sentHits);
        }
    }
}
