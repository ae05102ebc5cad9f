package tap.unclege.autoclick.autotap.analytics;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * The periodic poke job AppAnalytics schedules; each run reports one poke.
 */
public class PokeJobService extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        AppAnalytics.INSTANCE.trackPoke();
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
