/*
 * Checks when AdsManager asks the ad network for an interstitial: not on the first launch, once on
 * a later launch, and not at all for a premium user. It also checks how the removal of ads reaches
 * listeners. Requests are counted from the log lines under the AdNetwork tag that ShadowLog
 * captures. Each test starts from Statics.reset because singletons carry state across Robolectric
 * tests in one process. launchFromLauncher walks from the splash to the home screen, so two calls
 * in one test count as two launches. No ad fills in these runs, so a request only ever ends as a
 * failed callback.
 */
package tap.unclege.autoclick.autotap.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tap.unclege.autoclick.autotap.LoadingActivity;
import tap.unclege.autoclick.autotap.MainActivity;
import tap.unclege.autoclick.autotap.PluginHostTest;
import tap.unclege.autoclick.autotap.SplashActivity;
import tap.unclege.autoclick.autotap.Statics;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    /**
     * Gives each test a fresh file path to install the game from; the folder is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void freshStatics() throws Exception {
        Statics.reset();
    }

    /** Interstitial requests the ad network has seen in this test. */
    private static int networkRequests() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdNetwork")) {
            // Only the request lines count; other AdNetwork messages are ignored.
            if (item.msg.startsWith("interstitial request")) {
                count++;
            }
        }
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Records callbacks in order, so a test can tell an immediate refusal from one delivered after
     * the looper runs.
     */
    private static class Callback implements AdsManager.InterstitialAdCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onAdLoaded() {
            calls.add("loaded");
        }

        @Override
        public void onAdFailed() {
            calls.add("failed");
        }

        @Override
        public void onAdClosed() {
            calls.add("closed");
        }
    }

    /** Starts the app from the launcher and returns the home screen that the splash opens. */
    private static MainActivity launchFromLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        // Three simulated seconds let the splash's delayed start of the home screen fire; the
        // intent it started is then built as MainActivity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Runs the work the home screen posted during setup before any requests are counted.
        idle();
        return home;
    }

    @Test
    public void firstLaunchHomeAsksForNoInterstitialNextAsksAndBackFinishesAtOnce() {
        launchFromLauncher();
        assertEquals("none at the first launch", 0, networkRequests());
        MainActivity home = launchFromLauncher();
        assertEquals("the next launch asks for one", 1, networkRequests());

        // With no interstitial loaded, back has nothing to show and finishes the screen straight
        // away.
        home.onBackPressed();

        assertTrue("no ad filled", home.isFinishing());
    }

    @Test
    public void premiumUserGetsNoInterstitialOnHomeOrLoadingScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        IabHelper.getInstance(app).setPremiumForTest(true);
        // Installs the game and marks its package installed, so the home button opens the loading
        // screen.
        PluginHostTest.installGameOnDevice(tmp.newFile().getPath());
        PackageHelper.getInstance().setInstalled("com.rockbite.deeptown", true);
        launchFromLauncher();
        MainActivity home = launchFromLauncher();

        home.findViewById(R.id.main_button).performClick();
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        Robolectric.buildActivity(LoadingActivity.class, loading).setup();
        idle();
        assertEquals(0, networkRequests());
    }

    @Test
    public void purchaseRemovesAdsAndPremiumUserGetsNoInterstitialRequest() {
        Application app = RuntimeEnvironment.getApplication();
        idle(); // billing set up: not premium, listening for purchases
        final List<String> told = new ArrayList<>();
        AdsManager.INSTANCE.addAdsRemovedListener(() -> told.add("home"));

        IabHelper.getInstance(app).setPremiumForTest(true);
        // The billing update makes the manager see the premium flag set above and tell its
        // listeners.
        app.sendBroadcast(new Intent("com.clonemaster.iab.BILLING_UPDATED"));
        idle();
        assertEquals(Arrays.asList("home"), told);

        Callback callback = new Callback();
        AdsManager.INSTANCE.showInterstitial(Robolectric.buildActivity(Activity.class).setup().get(), callback);
        assertEquals("refused at once", Arrays.asList("failed"), callback.calls);
        // A listener added after the ads are gone is still told, once the looper has run.
        AdsManager.INSTANCE.addAdsRemovedListener(() -> told.add("later"));
        idle();
        assertEquals(Arrays.asList("home", "later"), told);
        launchFromLauncher();
        launchFromLauncher();
        assertEquals(0, networkRequests());
    }

    @Test
    public void firstLaunchGetsNoInterstitialLaterLaunchesAsk() {
        Application app = RuntimeEnvironment.getApplication();
        idle();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Callback callback = new Callback();

        AdsManager.INSTANCE.recordLaunch();
        AdsManager.INSTANCE.showInterstitial(activity, callback);
        idle();
        assertEquals(0, networkRequests());
        assertEquals(Arrays.asList("failed"), callback.calls);

        AdsManager.INSTANCE.recordLaunch();
        AdsManager.INSTANCE.showInterstitial(activity, callback);
        // Still one entry, the earlier failure: the second answer comes only after idle.
        assertEquals("asked after the call returns", 1, callback.calls.size());
        idle();
        assertEquals(1, networkRequests());
        assertEquals("no fill", Arrays.asList("failed", "failed"), callback.calls);
        // The launch counter is kept in the default shared preferences under launch_time.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("launch_time", 0));
    }
}
