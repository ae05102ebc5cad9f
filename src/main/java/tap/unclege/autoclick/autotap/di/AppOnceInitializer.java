package tap.unclege.autoclick.autotap.di;

import android.content.Context;

import javax.inject.Inject;

import tap.unclege.autoclick.autotap.event.EventRecordUtil;

/**
 * Runs the event initializer once per process.
 */
public class AppOnceInitializer {

    private static boolean sInitialized = false;

    public static synchronized void initialize(EventInitializer initializer) {
        if (!sInitialized) {
            sInitialized = true;
            initializer.initialize();
        }
    }

    /**
     * Prepares the event store (creates its tables) before the first settings are read.
     */
    public static class EventInitializer {

        private final Context mContext;

        @Inject
        public EventInitializer(Context context) {
            mContext = context;
        }

        void initialize() {
            new EventRecordUtil(mContext).prepare();
        }
    }
}
