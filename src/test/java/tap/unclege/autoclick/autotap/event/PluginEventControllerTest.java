/*
 * Runs the app as the game's own process and drives the floating tab by clicks and long clicks. It
 * checks the tab's icon and its countdown or repeat text, the touches stored through
 * EventRecordUtil, and the clicks the game's button receives. Setup reruns the application's
 * onCreate under the game's process name and saves a default profile set to repeat twice at 2x.
 * Work moves between the main looper and a looper thread named PluginEventController, so idle and
 * advance run both. Overlay views are found by type among the root views of WindowManagerGlobal.
 */
package tap.unclege.autoclick.autotap.event;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;

import java.time.Duration;

import tap.unclege.autoclick.autotap.MainApplication;
import tap.unclege.autoclick.autotap.Statics;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.widget.FloatingTabView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The game's process as the host runs it: the game activity resumes and the floating tab drives
 * recording, replay and the settings menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PluginEventControllerTest {

    /**
     * The game's activity: one button filling the screen, counting its clicks.
     */
    public static class GameActivity extends Activity {
        /**
         * Counts the clicks that reach the game, whether from a touch through the recording
         * overlay or from replay.
         */
        int clicks;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Button button = new Button(this);
            button.setOnClickListener(v -> clicks++);
            setContentView(button);
        }

        @Override
        public String getPackageName() {
            return "com.rockbite.deeptown";
        }
    }

    private MainApplication app;
    private EventRecordUtil store;
    private EventRecordUtil.EventSetting setting;

    @Before
    public void startPluginProcess() throws Exception {
        // Clears process-wide state before the first test too, not only after each one.
        resetController();
        app = (MainApplication) RuntimeEnvironment.getApplication();
        // Set before onCreate so the app's start-up sees the game's process name.
        ShadowProcess.setProcessName("com.rockbite.deeptown");
        // Removes the app's existing lifecycle registration before onCreate runs again.
        app.unregisterActivityLifecycleCallbacks(app);
        app.onCreate();
        store = new EventRecordUtil(app);
        setting = EventRecordUtil.EventSetting.createEmpty(true);
        // Two passes at 2x, the numbers the replay and menu checks below expect.
        setting.mRepeatTimes = 2;
        setting.mForwardSpeed = 2;
        store.saveEventSetting(setting);
    }

    @After
    public void resetController() throws Exception {
        Statics.reset();
    }

    @Test
    public void tabRecordsTapsThenReplaysThemIntoTheGame() {
        GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
        idle();
        // The tab is shown once the resumed game activity's work has run.
        FloatingTabView tab = windowView(FloatingTabView.class);
        assertIcon(R.drawable.icon_rec_rest, tab);

        tab.performClick();
        idle();
        assertIcon(R.drawable.icon_over_rest, tab);
        // A free user's countdown starts at 20 s (the first tick lands just under it).
        String left = text(tab, R.id.text_remain);
        assertTrue(left, left.equals("20s") || left.equals("19s"));
        advance(1000);
        assertEquals(left.equals("20s") ? "19s" : "18s", text(tab, R.id.text_remain));

        // A tap on the recording overlay is stored and reaches the game's button.
        int[] at = new int[2];
        View button = game.findViewById(android.R.id.content);
        button.getLocationOnScreen(at);
        // The center of the game's content view on screen, which the button fills.
        float x = at[0] + button.getWidth() / 2f;
        float y = at[1] + button.getHeight() / 2f;
        EventPlayerView collector = windowView(EventPlayerView.class);
        // If the overlay ran on another looper, advance would not drive its touches.
        assertSame("the overlay's window runs on the main looper", Looper.getMainLooper(), collector.getHandler().getLooper());
        long down = SystemClock.uptimeMillis();
        collector.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        advance(100);
        collector.dispatchTouchEvent(MotionEvent.obtain(down, down + 100, MotionEvent.ACTION_UP, x, y, 0));
        idle();
        // The overlay records the tap and passes it through to the game.
        assertEquals(1, game.clicks);

        tab.performClick();
        idle();
        assertEquals(2, store.readEvent(setting.mProfileId).size());
        assertIcon(R.drawable.icon_start_rest, tab);
        // With recording done, the tab shows the repeat count, 2, in place of the countdown.
        assertEquals("2", text(tab, R.id.text_remain));

        // Replay at 2x: each pass takes (1000 + 100) / 2 ms from its start.
        tab.performClick();
        idle();
        assertIcon(R.drawable.icon_pause_rest, tab);
        // The tap went down about 1000 ms into the recording and lifted 100 ms later, so at 2x a
        // pass's up lands at 550 ms. Advancing 600 ms covers one pass, and 1200 ms covers both.
        advance(600);
        assertEquals(2, game.clicks);
        assertEquals("1", text(tab, R.id.text_remain));
        advance(600);
        assertEquals(3, game.clicks);
        assertIcon(R.drawable.icon_start_rest, tab);
        // After the last pass the tab returns to the start icon and shows the full repeat count
        // again.
        assertEquals("2", text(tab, R.id.text_remain));
    }

    @Test
    public void menuEditsSettingsWithPremiumChecks() {
        EventRecordUtil.EventSetting second = EventRecordUtil.EventSetting.createEmpty(false);
        // Created 1 ms after the default profile, which gives the pager two pages.
        second.mCreateTime = setting.mCreateTime + 1;
        store.saveEventSetting(second);
        store.clearCache();
        long now = SystemClock.uptimeMillis();
        store.addEventToCache(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        store.saveEvent(setting.mProfileId);
        // AsyncTasks then run inline on the calling thread, so their work finishes within the
        // calling step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildActivity(GameActivity.class).setup();
        idle();

        FloatingTabView tab = windowView(FloatingTabView.class);
        tab.performLongClick();
        idle();
        assertIcon(R.drawable.icon_settings_exit, tab);
        EventSettingsView menu = windowView(EventSettingsView.class);
        ViewPager pager = menu.findViewById(R.id.viewPager);
        // One page per saved profile.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        View page = pager.getChildAt(0);

        ((EditText) page.findViewById(R.id.eventName)).setText("Mine");
        // A free user: 8x and "repeat forever" open the upgrade dialog and change nothing.
        page.findViewById(R.id.speed_8x).performClick();
        idle();
        Dialog upgrade = ShadowDialog.getLatestDialog();
        assertTrue(upgrade.isShowing());
        upgrade.dismiss();
        ((EditText) page.findViewById(R.id.repeat)).setText("0");
        idle();
        // Asking to repeat forever opened a second upgrade dialog, a new one.
        assertNotSame(upgrade, ShadowDialog.getLatestDialog());
        ShadowDialog.getLatestDialog().dismiss();

        // A tap on the tab closes the menu and saves the edits.
        tab.performClick();
        idle();
        assertNull(windowViewOrNull(EventSettingsView.class));
        EventRecordUtil.EventSetting saved = store.readEventSetting(setting.mProfileId);
        assertEquals("Mine", saved.mProfileName);
        // Speed and repeat keep 2 and 2, because the refused premium choices changed nothing,
        // while the name was saved.
        assertEquals(2, saved.mForwardSpeed);
        assertEquals(2, saved.mRepeatTimes);

        // Reset asks first; OK restores the defaults and clears the record.
        tab.performLongClick();
        idle();
        windowView(EventSettingsView.class).findViewById(R.id.reset).performClick();
        idle();
        // The stored touch survives until the confirm dialog's OK.
        assertEquals(1, store.readEvent(setting.mProfileId).size());
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        idle();
        assertEquals(0, store.readEvent(setting.mProfileId).size());
        saved = store.readEventSetting(setting.mProfileId);
        assertEquals("", saved.mProfileName);
        // Defaults after reset: an empty name and a single repeat.
        assertEquals(1, saved.mRepeatTimes);
    }

    /**
     * Runs the state machine's thread and the main looper until both are idle.
     */
    private void idle() {
        // Five rounds, because work one looper runs can post more work to the other.
        for (int i = 0; i < 5; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // The controller's looper is picked out by its thread name.
                if (looper.getThread().getName().equals("PluginEventController")) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void advance(long millis) {
        // Steps of 50 ms with both loopers idled in between, so replies from the controller's
        // thread are handled before later timers fire; 600 ms is 12 steps.
        for (long i = 0; i < millis; i += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            idle();
        }
    }

    private <T extends View> T windowView(Class<T> type) {
        T view = windowViewOrNull(type);
        assertTrue(type.getSimpleName() + " shown", view != null);
        return view;
    }

    private <T extends View> T windowViewOrNull(Class<T> type) {
        // Scans the root views added through the window manager and returns the first one of the
        // given type.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (type.isInstance(view)) {
                return type.cast(view);
            }
        }
        return null;
    }

    private static void assertIcon(int resId, FloatingTabView tab) {
        ImageView icon = tab.findViewById(R.id.tab_icon);
        // Compares the resource the icon's drawable was created from, which the shadow records.
        assertEquals(resId, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
