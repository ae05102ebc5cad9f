// Stand-in for the analytics hit builders (com.google.android.gms.a.f and its nested builders,
// under the names the app calls); not the real library.
package com.google.android.gms.a;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hits a tracker sends: events ({@link a_2}), exceptions ({@link b_2}), screen
 * views ({@link d}) and timings ({@link e}). Each makes the hit's fields from its arguments;
 * {@code a()} returns them.
 */
public class f {

    public abstract static class Hit {
        final Map<String, String> fields = new HashMap<String, String>();

        Hit(String hitType) {
            fields.put("hitType", hitType);
        }

        public Map<String, String> a() {
            return new HashMap<String, String>(fields);
        }
    }

    /** Event hit: category, action, label. */
    public static class a_2 extends Hit {
        public a_2() {
            super("event");
        }

        public a_2 a(String category) {
            fields.put("category", category);
            return this;
        }

        public a_2 b(String action) {
            fields.put("action", action);
            return this;
        }

        public a_2 c(String label) {
            fields.put("label", label);
            return this;
        }
    }

    /** Exception hit: description and whether it was fatal. */
    public static class b_2 extends Hit {
        public b_2() {
            super("exception");
        }

        public b_2 a(String description) {
            fields.put("description", description);
            return this;
        }

        public b_2 a(boolean fatal) {
            fields.put("fatal", String.valueOf(fatal));
            return this;
        }
    }

    /** Screen view hit; the screen is the tracker's current one. */
    public static class d extends Hit {
        public d() {
            super("screenview");
        }
    }

    /** Timing hit: category, variable, value in ms, label. */
    public static class e extends Hit {
        public e() {
            super("timing");
        }

        public e b(String category) {
            fields.put("category", category);
            return this;
        }

        public e a(String variable) {
            fields.put("variable", variable);
            return this;
        }

        public e a(long value) {
            fields.put("value", String.valueOf(value));
            return this;
        }

        public e c(String label) {
            fields.put("label", label);
            return this;
        }
    }
}
