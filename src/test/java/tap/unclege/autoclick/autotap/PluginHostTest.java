/*
 * Exercises the splash delay, the Play button on the home screen, the loading screen and
 * GmsInstaller against a fake game registered in the shadow PackageManager. The fake apk is a zip
 * with a manifest entry and optional native library entries, so only its file list differs between
 * tests. Host installs and launches run off the main thread and post back. For that reason, await
 * and awaitStartedActivity poll by idling the main looper and sleeping until a condition holds or
 * ten seconds pass. Statics are reset before each test, and posted tasks are drained after it.
 */
package tap.unclege.autoclick.autotap;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowVMRuntime;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;


import tap.unclege.autoclick.autotap.core.am.PackageStateStore;
import tap.unclege.autoclick.autotap.core.am.ProcessRecord;
import tap.unclege.autoclick.autotap.core.env.ExtraKeys;
import tap.unclege.autoclick.autotap.core.env.PluginFiles;
import tap.unclege.autoclick.autotap.core.helper.BroadcastActions;
import tap.unclege.autoclick.autotap.core.helper.IntentUtils;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.GmsInstaller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, play and the loading screen, and the GMS install task they rest on. */
@RunWith(RobolectricTestRunner.class)
public class PluginHostTest {
    private static final String GAME = "com.rockbite.deeptown";
    /**
     * The game's launcher activity, which the host is expected to start in the end.
     */
    private static final ComponentName LAUNCHER = new ComponentName(GAME, GAME + ".AndroidLauncher");

    /**
     * Holds the fake apk files; the rule deletes them after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowPackageManager pm = shadowOf(app.getPackageManager());

    @Before
    public void freshStatics() throws Exception {
        Statics.reset();
    }

    @After
    public void runPosted() {
        // Runs tasks still queued on the main looper before the test ends.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void launcherOpensHomeAfter3000msFirstThen800ms() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // The launcher entry of this app is the splash, and the first launch waits 3000 ms.
        assertEquals(3000, splashDelay(launch));

        // The home screen clears the first-launch flag, so the next start waits 800 ms.
        Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        assertEquals(800, splashDelay(launch));
    }

    /** Starts the splash and returns the time from its resume to the start of MainActivity. */
    private long splashDelay(Intent launch) {
        // Created and started but not resumed, so the clock reading below is taken right before
        // resume.
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).create().start();
        long resumed = SystemClock.uptimeMillis();
        splash.resume();
        // Stepping the looper 1 ms at a time, for at most 5000 steps, measures the delay to the
        // millisecond; peek leaves the intent in the queue for the checks below.
        for (int i = 0; i < 5000 && shadowOf(app).peekNextStartedActivity() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        }
        assertEquals(MainActivity.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        // uptimeMillis moves only as the test idles the looper, so the difference is the simulated
        // delay.
        return SystemClock.uptimeMillis() - resumed;
    }

    @Test
    public void playWithoutGameOpensGooglePlayDialog() throws Exception {
        installGameOnDevice(apk());
        FragmentActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("gp"));

        // The game was on the device when home was built, so no dialog showed; removing it just
        // before Play makes Play find it missing.
        pm.removePackage(GAME);
        home.findViewById(R.id.main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag("gp"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void gameInstalledAfterFirstLaunchOn32BitDeviceIsCopiedIntoHostAndStarted() throws Exception {
        // No 64-bit ABIs and a 32-bit VM make this a 32-bit device.
        ShadowBuild.setSupported64BitAbis(new String[0]);
        ShadowVMRuntime.setIs64Bit(false);
        // A first-launch splash, whose 3000 ms delay later queues the home intent used below.
        Robolectric.buildActivity(SplashActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        boolean[] gmsInstalled = new boolean[1];
        GmsInstaller.installGms(app, () -> gmsInstalled[0] = true, null);
        // The GMS install finishes before the game exists on the device.
        await(() -> gmsInstalled[0]);
        assertFalse("the game is not on the device yet", PackageHelper.getInstance().isInstalled(GAME));
        // Three seconds covers the first-launch splash delay, so the home intent has been started
        // by now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        installGameOnDevice(apk());
        Activity home = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        home.findViewById(R.id.main_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        // A progress dialog shows while the game is copied into the host.
        assertTrue(progress instanceof ProgressDialog && progress.isShowing());

        Intent loading = awaitStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        // The loading intent wraps the launcher intent as its target.
        assertEquals(LAUNCHER, IntentUtils.extractTargetIntent(null, loading).getComponent());
        // The progress dialog is closed by the time the loading screen starts.
        assertFalse(progress.isShowing());
        assertTrue(PackageHelper.getInstance().isInstalled(GAME));
        // Copying leaves a plugin file for the game on disk.
        assertTrue(PluginFiles.getPluginFile(GAME).isFile());
        Robolectric.buildActivity(LoadingActivity.class, loading).setup();
        // The loading screen then starts the game's launcher activity.
        assertEquals(LAUNCHER, awaitStartedActivity().getComponent());
    }

    @Test
    public void playWithGameInHostLaunchesAtOnce() throws Exception {
        installGameIntoHost();
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.main_button).performClick();
        // No await is needed: with the game already in the host, the loading screen starts during
        // the click.
        Intent loading = shadowOf(app).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), loading.getComponent().getClassName());
        assertEquals(GAME, loading.getStringExtra(ExtraKeys.EXTRA_PACKAGE));
    }

    @Test
    public void play64BitOnlyGameIn32BitHostShowsHostPrompt() throws Exception {
        ShadowVMRuntime.setIs64Bit(false);
        // The only native library is arm64-v8a, which a 32-bit host cannot run.
        installGameOnDevice(apk("lib/arm64-v8a/libgame.so"));
        Activity home = Robolectric.buildActivity(MainActivity.class).setup().get();

        home.findViewById(R.id.main_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals(home.getString(R.string.game_need_64_bits, "Deep Town: Mining Factory"),
                ((TextView) prompt.findViewById(R.id.message)).getText().toString());
        assertNull(shadowOf(app).getNextStartedActivity());

        // "Install now" offers the host plugin; once it is on the device, Play goes on.
        prompt.findViewById(R.id.buttonOk).performClick();
        PackageInfo plugin = new PackageInfo();
        // The plugin package name is read from the id query parameter of the store intent just
        // started.
        plugin.packageName = shadowOf(app).getNextStartedActivity().getData().getQueryParameter("id");
        pm.installPackage(plugin);
        shadowOf(Looper.getMainLooper()).idle();
        home.findViewById(R.id.main_button).performClick();
        assertEquals(LoadingActivity.class.getName(), awaitStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loadingStartsTargetThroughHostAndFinishesOnItsCrash() throws Exception {
        installGameIntoHost();
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.main_button).performClick();
        Intent loading = shadowOf(app).getNextStartedActivity();
        Activity activity = Robolectric.buildActivity(LoadingActivity.class, loading).setup().get();
        // The loading text begins with the label Deep Town, which is set on the fake game's
        // application info.
        assertTrue(((TextView) activity.findViewById(R.id.loading_text)).getText().toString().startsWith("Deep Town is loading"));

        // No ad fills, so the target starts at once through the host.
        assertEquals(LAUNCHER, awaitStartedActivity().getComponent());
        boolean recorded = false;
        for (ProcessRecord record : PackageStateStore.INSTANCE.getProcessRecords()) {
            // The trailing comma makes the match require the process name to be exactly the game
            // package.
            recorded |= record.dump().contains("process=" + GAME + ",");
        }
        assertTrue(recorded);

        app.sendBroadcast(new Intent(BroadcastActions.ACTION_APP_CRASHED).putExtra(ExtraKeys.EXTRA_PACKAGE, "com.other"));
        shadowOf(Looper.getMainLooper()).idle();
        // A crash report for another package leaves the loading screen running.
        assertFalse(activity.isFinishing());
        app.sendBroadcast(new Intent(BroadcastActions.ACTION_APP_CRASHED).putExtra(ExtraKeys.EXTRA_PACKAGE, GAME));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingWithoutApkGoesBackHome() throws Exception {
        // Counts live threads named LoadingActivity before the screen exists, so workers left by
        // other tests are not counted against it.
        int workers = loadingWorkers();
        Intent loading = new Intent(app, LoadingActivity.class).putExtra(ExtraKeys.EXTRA_PACKAGE, GAME);
        ActivityController<LoadingActivity> controller = Robolectric.buildActivity(LoadingActivity.class, loading).setup();
        Activity activity = controller.get();

        // Nothing was installed into the host, so the screen sends the user home and finishes.
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The screen has started exactly one worker thread of its own.
        assertEquals(workers + 1, loadingWorkers());
        // Destroyed, it leaves no worker thread behind.
        controller.pause().stop().destroy();
        await(() -> loadingWorkers() == workers);
    }

    private static int loadingWorkers() {
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.getName().equals("LoadingActivity") && thread.isAlive() ? 1 : 0;
        }
        return count;
    }

    @Test
    public void gmsInstallJoinsRunningTaskAndCancelReportsFailure() throws Exception {
        installGameOnDevice(apk());
        // Slots 0 and 1 count success and failure of the first two calls; slots 2 and 3 count
        // those of the cancelled call.
        final int[] runs = new int[4];
        GmsInstaller.installGms(app, count(runs, 0), count(runs, 1));
        // A second call while the first runs; both success callbacks fire and neither failure
        // does, so the calls share one task.
        GmsInstaller.installGms(app, count(runs, 0), count(runs, 1));
        await(() -> runs[0] == 2);
        assertEquals(0, runs[1]);
        // A finished install marks the game installed in the host.
        assertTrue(PackageHelper.getInstance().isInstalled(GAME));

        // Clearing the installed flag gives the next install work to do.
        PackageHelper.getInstance().setInstalled(GAME, false);
        GmsInstaller.installGms(app, count(runs, 2), count(runs, 3));
        // Cancelling straight after starting must report failure exactly once.
        GmsInstaller.cancelInstallGms();
        await(() -> runs[3] == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A further second of looper time shows that success is never reported after the cancel.
        assertEquals(0, runs[2]);
        assertFalse(PackageHelper.getInstance().isInstalled(GAME));
    }

    private static Runnable count(int[] runs, int index) {
        return () -> runs[index]++;
    }

    /**
     * Writes a zip with empty entries, an AndroidManifest.xml entry and one entry per given
     * library path, and returns its path.
     */
    private String apk(String... libs) throws IOException {
        File file = tmp.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            for (String lib : libs) {
                zip.putNextEntry(new ZipEntry(lib));
            }
        }
        return file.getPath();
    }

    /** The game on the device: its apk, its label and its launcher activity. */
    public static void installGameOnDevice(String apkPath) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(gameInfo(apkPath));
        // Both the installed-package lookup and the archive parse of this path return the same
        // game info.
        pm.setPackageArchiveInfo(apkPath, gameInfo(apkPath));
        ActivityInfo launcher = new ActivityInfo();
        launcher.packageName = GAME;
        launcher.name = LAUNCHER.getClassName();
        launcher.processName = GAME;
        launcher.applicationInfo = gameInfo(apkPath).applicationInfo;
        // A launcher activity with a MAIN and LAUNCHER filter lets the game's launch intent
        // resolve to LAUNCHER.
        pm.addOrUpdateActivity(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(LAUNCHER, filter);
    }

    private void installGameIntoHost() throws IOException {
        String apkPath = apk();
        installGameOnDevice(apkPath);
        // The host's installPackage must return 1 for this apk with flags 0.
        assertEquals(1, PackageHelper.getInstance().installPackage(apkPath, 0));
    }

    private static PackageInfo gameInfo(String apkPath) {
        // A new object is built on each call, so callers never share one info.
        PackageInfo info = new PackageInfo();
        info.packageName = GAME;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = GAME;
        info.applicationInfo.nonLocalizedLabel = "Deep Town";
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        return info;
    }

    private Intent awaitStartedActivity() throws Exception {
        Intent[] started = new Intent[1];
        // Pops the first started intent once one exists, polling through await.
        await(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    /** Runs the main looper until done holds (background work posts back to it). */
    private static void await(Callable<Boolean> done) throws Exception {
        // The limit is ten seconds of wall-clock time, since background threads run in real time.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the callbacks the background work posted, and the short sleep lets those
            // threads progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
