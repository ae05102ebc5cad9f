package tap.unclege.autoclick.autotap.ads;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tap.unclege.autoclick.autotap.MainActivity;
import tap.unclege.autoclick.autotap.Statics;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdsManagerTest {

    @Before
    public void freshStatics() throws Exception {
        Statics.reset();
    }

    /** Interstitial requests the ad network has seen in this test. */
    private static int networkRequests() {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdNetwork")) {
            if (item.msg.startsWith("interstitial request")) {
                count++;
            }
        }
        return count;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static class Callback implements AdsManager.InterstitialAdCallback {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onAdLoaded2() {
            calls.add("loaded");
        }

        @Override
        public void onAdFailed() {
            calls.add("failed");
        }

        @Override
        public void onAdClosed2() {
            calls.add("closed");
        }
    }

    @Test
    public void backOnHomeWithNoAdFilledFinishesAtOnce() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals("the home screen asks for one interstitial", 1, networkRequests());

        home.onBackPressed();

        assertTrue(home.isFinishing());
    }

    @Test
    public void purchaseRemovesAdsAndPremiumUserGetsNoInterstitialRequest() {
        Application app = RuntimeEnvironment.getApplication();
        idle(); // billing set up: not premium, listening for purchases
        final List<String> told = new ArrayList<>();
        AdsManager.INSTANCE.addAdsRemovedListener(() -> told.add("home"));

        IabHelper.getInstance(app).setPremiumForTest(true);
        app.sendBroadcast(new Intent("com.clonemaster.iab.BILLING_UPDATED"));
        idle();
        assertEquals(Arrays.asList("home"), told);

        Callback callback = new Callback();
        AdsManager.INSTANCE.showInterstitial(Robolectric.buildActivity(Activity.class).setup().get(), callback);
        assertEquals("refused at once", Arrays.asList("failed"), callback.calls);
        AdsManager.INSTANCE.addAdsRemovedListener(() -> told.add("later"));
        idle();
        assertEquals(Arrays.asList("home", "later"), told);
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
        assertEquals("asked after the call returns", 1, callback.calls.size());
        idle();
        assertEquals(1, networkRequests());
        assertEquals("no fill", Arrays.asList("failed", "failed"), callback.calls);
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("launch_time", 0));
    }
}
