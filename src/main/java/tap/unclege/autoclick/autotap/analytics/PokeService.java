package tap.unclege.autoclick.autotap.analytics;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The poke alarm's target before job scheduling exists; each start reports one poke.
 */
public class PokeService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AppAnalytics.INSTANCE.trackPoke();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
