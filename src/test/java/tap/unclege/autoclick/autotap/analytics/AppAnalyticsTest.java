/*
 * Checks the analytics hits the app sends, as captured by ShadowTracker. A game session reports
 * one launch and later a stay time. A crash report logs its context and sends an exception hit and
 * an event. init schedules a periodic poke job. The captured hits are static and outlive each
 * test, so each check reads only the hits after an index taken at its start. Through hits, it also
 * keeps only those whose &el or &utl field names the game.
 */
package tap.unclege.autoclick.autotap.analytics;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import tap.unclege.autoclick.autotap.MainApplication;
import tap.unclege.autoclick.autotap.core.runtime.CrashInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsTest {

    private static final String GAME = "test.analytics.game";

    /** An activity of a game running in the host: its package is not the app's. */
    public static class GameActivity extends Activity {
        @Override
        public String getPackageName() {
            return GAME;
        }
    }

    private static List<Map<String, String>> hits(String field, String value, int from) {
        List<Map<String, String>> found = new ArrayList<>();
        List<Map<String, String>> sent = ShadowTracker.sentHits();
        for (Map<String, String> hit : sent.subList(from, sent.size())) {
            if (value.equals(hit.get(field)) && (GAME.equals(hit.get("&el")) || GAME.equals(hit.get("&utl")))) {
                found.add(hit);
            }
        }
        return found;
    }

    @Test
    public void pluginSessionReportsLaunchThenStayTimeAfterCloseWindow() throws Exception {
        int from = ShadowTracker.sentHits().size();
        ActivityController<GameActivity> game = Robolectric.buildActivity(GameActivity.class).setup();
        game.pause();
        assertEquals(1, hits("&ea", "app_launched", from).size());

        // The session timing follows real time, so the test sleeps instead of advancing the
        // looper.
        Thread.sleep(1000);
        game.resume(); // inside the 5 s window: the session goes on
        game.pause();
        assertEquals("a session reused inside the window is no new launch",
                1, hits("&ea", "app_launched", from).size());
        assertTrue(hits("&utv", "stay_time", from).isEmpty());

        // The stay time arrives later, so this polls every 100 ms for up to 10 s.
        for (int waited = 0; waited < 10000 && hits("&utv", "stay_time", from).isEmpty(); waited += 100) {
            Thread.sleep(100);
        }
        // A further 300 ms lets a duplicate stay-time hit show up before the count is checked.
        Thread.sleep(300);
        List<Map<String, String>> stays = hits("&utv", "stay_time", from);
        assertEquals(1, stays.size());
        // The 1 s sleep lies between the first resume and the last pause, so the time in &utt is
        // at least 1000.
        assertTrue("measured from the first resume", Long.parseLong(stays.get(0).get("&utt")) >= 1000);
    }

    @Test
    public void crashReportCarriesProcessMethodAndLogLinesBetweenMarkers() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        RuntimeException error = new RuntimeException("boom");
        // Cleared so that indexOf finds this report's markers rather than older ones.
        ShadowLog.clear();

        app.reportException(GAME, new CrashInfo(GAME + ":game", "onResume", "[]"), error,
                new String[]{"plugin line"}, new String[]{"host line"});

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("CrashReport");
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : logs) {
            lines.add(item.msg);
        }
        // From the start marker up to, but not including, the finish marker.
        List<String> crashLog = lines.subList(lines.indexOf("=========== crash log start ==========="),
                lines.indexOf("=========== crash log finish ==========="));
        assertTrue(crashLog.contains("plugin line"));
        assertFalse(crashLog.contains("host line"));
        assertTrue(lines.contains("method: onResume"));
        // The last CrashReport line carries the throwable itself.
        ShadowLog.LogItem report = logs.get(logs.size() - 1);
        assertSame(error, report.throwable);
        assertTrue(report.msg, report.msg.contains("process=" + GAME + ":game"));
        assertTrue(report.msg, report.msg.contains("method=onResume"));
        List<Map<String, String>> sent = ShadowTracker.sentHits();
        // The second to last hit is the exception, flagged fatal by &exf; the last is the
        // app_crash event.
        assertEquals("1", sent.get(sent.size() - 2).get("&exf"));
        assertEquals("app_crash", sent.get(sent.size() - 1).get("&ea"));
    }

    @Test
    public void initKeepsOnePokeJobEveryEightHours() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        AppAnalytics.INSTANCE.init(app);

        List<JobInfo> jobs = app.getSystemService(JobScheduler.class).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(PokeJobService.class.getName(), jobs.get(0).getService().getClassName());
        // Eight hours is 28,800,000 ms.
        assertEquals(8 * 60 * 60 * 1000L, jobs.get(0).getIntervalMillis());
    }
}
