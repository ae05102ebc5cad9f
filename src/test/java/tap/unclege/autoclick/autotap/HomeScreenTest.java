/*
 * Drives MainActivity through Robolectric and reads its RecyclerView rows as joined visible texts.
 * Settings are seeded or checked directly on the PluginEventController singleton. Dialogs are
 * found through ShadowDialog's latest dialog or the fragment tagged gp. Analytics hits are read
 * from ShadowTracker. Every click asserts that a listener handled it, then advances the main
 * looper 600 ms so delayed posts run before the next check.
 */
package tap.unclege.autoclick.autotap;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.event.EventRecordUtil.EventSetting;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.fragment.eventlist.EventListHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen as SplashActivity opens it: the list, creating and using settings, the upgrade dialog. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    /**
     * Package name of the game; it is installed at runtime and forms the store URLs.
     */
    private static final String GAME = "com.rockbite.deeptown";
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void freshStatics() throws Exception {
        Statics.reset();
    }

    @Test
    public void homeShowsPromptOnceListAndPlayDialogUntilGameInstalled() {
        // The controller is kept so the same activity can be paused and resumed after the game is
        // installed.
        ActivityController<MainActivity> first = launch();
        MainActivity activity = first.get();
        assertEquals("Auto Tapper for Deep Town: Mining Factory", activity.getTitle().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.promptStart).getVisibility());
        // With no settings stored, the list holds only the game description row and the
        // Recommended row.
        assertEquals(Arrays.asList(app.getString(R.string.game_description, "Deep Town: Mining Factory"),
                "Recommended"), rows(activity));

        Dialog gp = playDialog(activity);
        assertTrue(gp.isShowing());
        assertEquals("Deep Town: Mining Factory is not installed.", text(gp.findViewById(R.id.gp_description)));
        click(gp.findViewById(R.id.toGooglePlay));
        // No store app here: the store's web page opens.
        assertEquals("https://play.google.com/store/apps/details?id=" + GAME, nextStarted().getDataString());
        // &ea and &el are the event action and event label fields of the last analytics hit.
        assertEquals("GooglePlayDialog|market", lastHit().get("&ea") + "|" + lastHit().get("&el"));

        // Row 0 is the description row here, and its guide button opens the guide screen.
        click(list(activity).getChildAt(0).findViewById(R.id.guide));
        assertEquals(GuideActivity.class.getName(), nextStarted().getComponent().getClassName());

        installGame();
        // Seeds the setting that the second launch must list.
        controller().updateSettings(setting("Mine", 2, 5));
        // Pausing and resuming the first activity is enough for its Play dialog fragment to be
        // gone once the game is installed.
        first.pause().resume();
        idle();
        assertNull(playDialog(activity));

        MainActivity second = launch().get();
        assertEquals(View.GONE, second.findViewById(R.id.promptStart).getVisibility());
        assertNull(playDialog(second));
        // Rows of the second launch: the header, Mine with speed 2 shown as 2x, a row with no
        // visible text that holds the add button, and Recommended.
        assertEquals(Arrays.asList("Setting|Speed|Repeat", "Mine|2x|5|More", "", "Recommended"), rows(second));
        assertNotNull(list(second).getChildAt(2).findViewById(R.id.addNewEvent));
    }

    @Test
    public void storeAppOpensTheGamePageWhenPresent() {
        ComponentName store = new ComponentName("com.android.vending", "Store");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A store activity that takes market-scheme VIEW intents makes openPlayStore use the
        // market URI instead of the web page.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);

        EventListHelper.openPlayStore(app, GAME);
        Intent opened = nextStarted();
        assertEquals("market://details?id=" + GAME, opened.getDataString());
        // The NEW_TASK flag is required because the store is opened from the application context,
        // not from an activity.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void freeUserCreatesOneSettingWithinTheLimits() throws Exception {
        MainActivity activity = launch().get();
        click(activity.findViewById(R.id.action_create_event));
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.eventName);
        Spinner speed = edit.findViewById(R.id.speed);
        EditText repeat = edit.findViewById(R.id.repeat);
        // A new setting starts with a repeat count of 1.
        assertEquals("1", text(repeat));

        name.setText("Mine");
        repeat.setText("150");
        idle();
        // A free user typing 150 gets 100 back, plus the repeat-count upgrade message.
        assertEquals("100", text(repeat));
        closeUpgrade(R.string.message_upgrade_repeat_times);

        speed.setSelection(3);
        idle();
        // Position 3 is beyond the free limit and falls back to position 2.
        assertEquals(2, speed.getSelectedItemPosition());
        closeUpgrade(R.string.message_upgrade_speed);
        // Position 1 is what gets stored as speed 2 below, so each position maps to a speed one
        // higher.
        speed.setSelection(1);
        idle();

        // An 11-digit count is larger than Integer.MAX_VALUE and is refused with the same error as
        // an empty field.
        repeat.setText("12345678901");
        click(edit.findViewById(R.id.buttonOk));
        assertEquals("Enter a repeat count", repeat.getError().toString());
        assertTrue(edit.isShowing());
        // A refused OK keeps the dialog open and stores nothing.
        assertTrue(controller().getAllEventSettings().isEmpty());

        repeat.setText("");
        click(edit.findViewById(R.id.buttonOk));
        assertEquals("Enter a repeat count", repeat.getError().toString());
        assertTrue(edit.isShowing());
        assertTrue(controller().getAllEventSettings().isEmpty());

        repeat.setText("5");
        click(edit.findViewById(R.id.buttonOk));
        assertFalse(edit.isShowing());
        List<EventSetting> stored = controller().getAllEventSettings();
        assertEquals(1, stored.size());
        assertEquals("Mine", stored.get(0).mProfileName);
        assertEquals(2, stored.get(0).mForwardSpeed);
        assertEquals(5, stored.get(0).mRepeatTimes);
        // Row 0 is the header, so the new setting is row 1.
        assertEquals("Mine|2x|5|More", rows(activity).get(1));

        click(activity.findViewById(R.id.action_create_event));
        // A second setting is refused for a free user, so the count stays at one.
        closeUpgrade(R.string.message_upgrade_event_amount);
        assertEquals(1, controller().getAllEventSettings().size());
    }

    @Test
    public void rowTapActivatesAndItsSheetEditsAndDeletes() {
        EventSetting mine = setting("Mine", 2, 5);
        controller().updateSettings(mine);
        MainActivity activity = launch().get();

        // Tapping a row marks its setting default and makes it the active one.
        click(list(activity).getChildAt(1));
        assertTrue(controller().getAllEventSettings().get(0).mIsDefault);
        assertEquals(mine.mProfileId, controller().getActivateEventSetting().mProfileId);

        click(list(activity).getChildAt(1).findViewById(R.id.action));
        // The row's action button reveals its sheet with edit and delete.
        assertEquals(View.VISIBLE, list(activity).getChildAt(1).findViewById(R.id.actionSheet).getVisibility());
        click(list(activity).getChildAt(1).findViewById(R.id.edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText name = edit.findViewById(R.id.eventName);
        assertEquals("Mine", text(name));
        assertEquals("5", text(edit.findViewById(R.id.repeat)));
        name.setText("Gold");
        click(edit.findViewById(R.id.buttonOk));
        List<EventSetting> stored = controller().getAllEventSettings();
        assertEquals(1, stored.size());
        // Renaming keeps the profile id, so the edit replaces the setting instead of adding one.
        assertEquals(mine.mProfileId, stored.get(0).mProfileId);
        assertEquals("Gold|2x|5|More", rows(activity).get(1));

        click(list(activity).getChildAt(1).findViewById(R.id.action));
        click(list(activity).getChildAt(1).findViewById(R.id.delete));
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.message_confirm_delete), text(confirm.findViewById(R.id.message)));
        // Delete waits for confirmation: the setting is still stored while the dialog is open.
        assertEquals(1, controller().getAllEventSettings().size());
        click(confirm.findViewById(R.id.buttonOk));
        assertTrue(controller().getAllEventSettings().isEmpty());
        assertEquals(Arrays.asList(app.getString(R.string.game_description, "Deep Town: Mining Factory"),
                "Recommended"), rows(activity));

        // Selecting another setting leaves the deleted active one deleted.
        click(activity.findViewById(R.id.action_create_event));
        edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.eventName)).setText("Tin");
        click(edit.findViewById(R.id.buttonOk));
        click(list(activity).getChildAt(1));
        // Only Tin is stored, and it is default; the deleted Mine, which was active, does not come
        // back.
        assertEquals(Arrays.asList("Tin|1|true"), stored());

        // Edits made since the selection stay when another setting is selected.
        edit(activity, "Copper", "3");
        edit(activity, "Zinc", "7");
        controller().updateSettings(setting("Iron", 1, 1));
        ActivityController<MainActivity> home = launch();
        activity = home.get();
        click(list(activity).getChildAt(2));
        // Copper and then Zinc renamed Tin in place, with repeat 7; selecting Iron from a fresh
        // launch keeps those edits and moves the default flag to Iron.
        assertEquals(Arrays.asList("Zinc|7|false", "Iron|1|true"), stored());

        // A cancelled edit changes nothing, even after its empty-repeat error.
        edit = edit(activity, "Lead", "");
        // An empty repeat count shows the error and keeps the dialog open.
        assertTrue(edit.isShowing());
        click(edit.findViewById(R.id.buttonCancel));
        click(list(activity).getChildAt(1));
        // Cancel discards Lead, so selecting row 1 only moves the default back to Zinc.
        assertEquals(Arrays.asList("Zinc|7|true", "Iron|1|false"), stored());
        // Zinc still has speed 1 from when Tin was created, shown as 1x.
        assertEquals("Zinc|1x|7|More", rows(activity).get(1));

        // A sheet left open on the last row, and a setting deleted while away: another row's
        // sheet still opens.
        click(list(activity).getChildAt(2).findViewById(R.id.action));
        // Zinc is deleted outside the activity while row 2's sheet is open.
        controller().deleteEventSetting(controller().getAllEventSettings().get(0));
        home.pause().resume();
        idle();
        // After the resume the list is rebuilt and Iron moves up to row 1.
        assertEquals("Iron|1x|1|More", rows(activity).get(1));
        click(list(activity).getChildAt(1).findViewById(R.id.action));
        assertEquals(View.VISIBLE, list(activity).getChildAt(1).findViewById(R.id.actionSheet).getVisibility());
    }

    /** Edits the first listed setting through its action sheet and taps OK. */
    private static Dialog edit(MainActivity activity, String name, String repeat) {
        // Row 1 is the first setting, since row 0 is the header.
        click(list(activity).getChildAt(1).findViewById(R.id.action));
        click(list(activity).getChildAt(1).findViewById(R.id.edit));
        Dialog edit = ShadowDialog.getLatestDialog();
        ((EditText) edit.findViewById(R.id.eventName)).setText(name);
        ((EditText) edit.findViewById(R.id.repeat)).setText(repeat);
        click(edit.findViewById(R.id.buttonOk));
        return edit;
    }

    /** Each stored setting as "name|repeat|default". */
    private List<String> stored() {
        List<String> stored = new ArrayList<>();
        for (EventSetting setting : controller().getAllEventSettings()) {
            stored.add(setting.mProfileName + "|" + setting.mRepeatTimes + "|" + setting.mIsDefault);
        }
        return stored;
    }

    @Test
    public void upgradeDialogLaterClosesAndNowOpensAccount() {
        controller().updateSettings(setting("Mine", 2, 5));
        MainActivity activity = launch().get();
        // Discards whatever the launch itself started, so the null check below concerns only the
        // Later button.
        nextStarted();

        click(activity.findViewById(R.id.action_create_event));
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // With one setting already stored, create shows the upgrade dialog instead of the edit
        // dialog.
        assertEquals("Later", text(upgrade.findViewById(R.id.buttonCancel)));
        click(upgrade.findViewById(R.id.buttonCancel));
        assertFalse(upgrade.isShowing());
        assertNull(nextStarted());
        assertEquals("later", lastHit().get("&el"));

        click(activity.findViewById(R.id.action_create_event));
        upgrade = ShadowDialog.getLatestDialog();
        assertEquals("Upgrade now", text(upgrade.findViewById(R.id.buttonOk)));
        click(upgrade.findViewById(R.id.buttonOk));
        assertFalse(upgrade.isShowing());
        // Upgrade now leads to the account screen and logs the now label, while Later starts
        // nothing.
        assertEquals(AccountActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("now", lastHit().get("&el"));
    }

    private ActivityController<MainActivity> launch() {
        // setup runs create, start and resume; idling then lets posted list updates land.
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        idle();
        return controller;
    }

    private PluginEventController controller() {
        return PluginEventController.getInstance(app);
    }

    private static EventSetting setting(String name, int speed, int repeat) {
        // createEmpty(false) gives a fresh setting; the test then fills in name, speed and repeat
        // count.
        EventSetting setting = EventSetting.createEmpty(false);
        setting.mProfileName = name;
        setting.mForwardSpeed = speed;
        setting.mRepeatTimes = repeat;
        return setting;
    }

    private void installGame() {
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        // Registering the package on the shadow PackageManager is what makes the app see the game
        // as installed.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static Dialog playDialog(MainActivity activity) {
        android.support.v4.app.DialogFragment gp = (android.support.v4.app.DialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("gp");
        // Returns null when no fragment is tagged gp, which the tests read as the Play dialog
        // being absent.
        return gp == null ? null : gp.getDialog();
    }

    private void closeUpgrade(int message) {
        Dialog upgrade = ShadowDialog.getLatestDialog();
        // Requires the newest dialog to show the given message, then dismisses it so the next step
        // starts clean.
        assertEquals(app.getString(message), text(upgrade.findViewById(R.id.message)));
        upgrade.dismiss();
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private java.util.Map<String, String> lastHit() {
        List<java.util.Map<String, String>> hits =
                tap.unclege.autoclick.autotap.analytics.ShadowTracker.sentHits();
        // Fails with an index error if no hit has been sent.
        return hits.get(hits.size() - 1);
    }

    private static RecyclerView list(MainActivity activity) {
        return activity.findViewById(R.id.recyclerView);
    }

    /** Each list row as its shown texts joined by "|". */
    private static List<String> rows(MainActivity activity) {
        RecyclerView list = list(activity);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = new ArrayList<>();
            collectTexts(list.getChildAt(i), texts);
            rows.add(String.join("|", texts));
        }
        return rows;
    }

    private static void collectTexts(View view, List<String> texts) {
        // Hidden or gone views are skipped together with all their children, so a row whose texts
        // are all hidden reads as an empty string.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are left out, so they add no empty fields between separators.
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            texts.add(text(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static void click(View view) {
        // performClick returns false when the view has no click listener, so this also proves the
        // view is wired.
        assertTrue(view.performClick());
        idle();
    }

    private static void idle() {
        // idleFor advances the paused looper's clock by 600 ms and runs everything due by then,
        // including delayed posts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }
}
