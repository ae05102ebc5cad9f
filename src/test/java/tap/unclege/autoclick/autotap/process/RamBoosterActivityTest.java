/*
 * Robolectric tests of the RAM booster screen. Setup gives the shadow activity manager three
 * running processes and a fixed memory reading. The first test runs background AsyncTask work
 * inline, goes from the home screen's speed-up button to the booster, and checks which package was
 * released, the shown result, and the close button. The second test holds that work in a paused
 * executor, so it can check that the content stays hidden after the animations until the release
 * runs.
 */
package tap.unclege.autoclick.autotap.process;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.Arrays;

import tap.unclege.autoclick.autotap.MainActivity;
import tap.unclege.autoclick.autotap.Statics;
import tap.unclege.autoclick.autotap.deeptown.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RamBoosterActivityTest {
    /**
     * The shadow, not the platform service, so the test can feed in processes and memory and read
     * back what the activity killed.
     */
    private ShadowActivityManager activityManager;
    /**
     * Queues AsyncTask work until runAll(), so the second test decides when the release runs.
     */
    private final PausedExecutorService release = new PausedExecutorService();

    @Before
    public void setUp() throws Exception {
        Statics.reset();
        Context app = RuntimeEnvironment.getApplication();
        activityManager = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        // Another app's background process, this app's own one, another app's foreground one.
        activityManager.setProcesses(Arrays.asList(
                process(10099, "com.other.background", RunningAppProcessInfo.IMPORTANCE_CACHED),
                process(Process.myUid(), app.getPackageName(), RunningAppProcessInfo.IMPORTANCE_CACHED),
                process(10100, "com.other.foreground", RunningAppProcessInfo.IMPORTANCE_FOREGROUND)));
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        // 3 << 29 is 1,610,612,736 bytes, 1.5 × 2^30, and 3 << 30 is 3 × 2^30, so exactly half is
        // free; the first test's expected "50" and "1.5 GB" match these numbers.
        memoryInfo.availMem = 3L << 29;
        memoryInfo.totalMem = 3L << 30;
        activityManager.setMemoryInfo(memoryInfo);
    }

    @Test
    public void boosterFromHomeReleasesAndShowsResult() {
        // Each AsyncTask body runs at once on the calling thread, so the release is done by the
        // time the looper has idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.speedup_button).performClick();
        // The booster is built from the intent the click started, so the test also covers the
        // hand-off from home.
        Intent intent = shadowOf(main).getNextStartedActivity();
        RamBoosterActivity booster = Robolectric.buildActivity(RamBoosterActivity.class, intent).setup().get();
        // The main looper is paused, so delayed posts such as the animation steps run only as this
        // fake clock is moved forward.
        idleFor(3000);
        // getBackgroundPackage holds only the last package passed to killBackgroundProcesses; the
        // other two processes come after this one in the list, so this value shows neither of them
        // was killed after it.
        assertEquals("com.other.background", activityManager.getBackgroundPackage());
        assertEquals(View.VISIBLE, booster.findViewById(R.id.content).getVisibility());
        assertEquals("50", text(booster, R.id.optimize_result));
        assertEquals("Available RAM: 1.5 GB", text(booster, R.id.available_ram));
        booster.findViewById(R.id.close).performClick();
        assertTrue(booster.isFinishing());
    }

    @Test
    public void resultWaitsForReleaseAfterAnimations() {
        ShadowPausedAsyncTask.overrideExecutor(release);
        RamBoosterActivity booster = Robolectric.buildActivity(RamBoosterActivity.class,
                RamBoosterActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        idleFor(3000);
        // The animations are over by 3 s, but nothing has been released and the content is still
        // hidden, because the task is still queued.
        assertEquals(View.GONE, booster.findViewById(R.id.rocket).getVisibility());
        assertNull(activityManager.getBackgroundPackage());
        assertEquals(View.INVISIBLE, booster.findViewById(R.id.content).getVisibility());
        release.runAll();
        // runAll only runs the background part; the result is posted to the main looper, which
        // needs another idle to deliver it.
        idleFor(100);
        assertEquals(View.VISIBLE, booster.findViewById(R.id.content).getVisibility());
    }

    private static RunningAppProcessInfo process(int uid, String pkg, int importance) {
        // This constructor's second argument is the pid, so the same number serves as the pid and
        // the uid is set separately on the next line.
        RunningAppProcessInfo info = new RunningAppProcessInfo(pkg, uid, new String[]{pkg});
        info.uid = uid;
        info.importance = importance;
        return info;
    }

    private static String text(RamBoosterActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
