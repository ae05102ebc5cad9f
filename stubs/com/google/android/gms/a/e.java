// Stand-in for the analytics tracker service's entry point (com.google.android.gms.a.e, under the
// name the app calls); not the real library.
package com.google.android.gms.a;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * The process-wide analytics service: {@code e.a(context)} gives it, {@code a(trackingId)} gives
 * the tracker of one property. Each property has one tracker, so every caller shares its hits.
 */
public class e {

    private static e instance;

    private final Map<String, i> trackers = new HashMap<String, i>();

    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    public synchronized i a(String trackingId) {
        i tracker = trackers.get(trackingId);
        if (tracker == null) {
            tracker = new i(trackingId);
            trackers.put(trackingId, tracker);
        }
        return tracker;
    }
}
