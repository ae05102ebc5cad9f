/*
 * Shows a loading screen while a target app, named by the incoming intent, is prepared and started
 * inside the plugin environment. onCreate checks that the target's APK is available and forwards
 * to MainActivity if it is not. It installs the GMS packages when they are absent, then asks
 * AdsManager for an interstitial. The ad callbacks decide which of two runnables is posted to a
 * private worker thread. If an ad loads, only the target's process is started, and its activity is
 * launched after the ad closes; if no ad loads, the activity is launched at once. A broadcast
 * receiver and onPause close the screen when the target crashes, when its process dies, or when
 * the user leaves while no ad is showing.
 */
package tap.unclege.autoclick.autotap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import com.wang.avi.AVLoadingIndicatorView;

import net.frakbot.jumpingbeans.JumpingBeans;

import java.util.List;

import tap.unclege.autoclick.autotap.ads.AdsManager;
import tap.unclege.autoclick.autotap.core.am.PackageStateStore;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.core.env.DefaultValues;
import tap.unclege.autoclick.autotap.core.env.ExtraKeys;
import tap.unclege.autoclick.autotap.core.helper.BroadcastActions;
import tap.unclege.autoclick.autotap.core.helper.IntentUtils;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.GmsInstaller;
import tap.unclege.autoclick.autotap.util.ViewUtils;

public class LoadingActivity extends BaseActivity {
    /**
     * Serves both as the log tag and as the name of the worker HandlerThread.
     */
    private static final String TAG = LoadingActivity.class.getSimpleName();

    private AVLoadingIndicatorView loadingIndicator;
    private View statusView;
    private JumpingBeans loadingTextAnimator;
    private JumpingBeans gmsTextAnimator;
    /**
     * The worker handler runs the start runnables off the main thread; mainHandler is used to
     * reach views from the GMS install callback.
     */
    private Handler workerHandler;
    private Handler mainHandler;

    /**
     * Set in onCreate and used only to log how long the GMS install took.
     */
    private long startTime;
    /**
     * True between onAdLoaded and onAdClosed, so that onPause does not finish this screen while
     * the ad activity covers it.
     */
    private boolean adShowing;
    /**
     * Read from EXTRA_PACKAGE in onCreate and compared against the package names carried by crash
     * and process-death broadcasts.
     */
    private String targetPackage;
    /**
     * Filled on the worker thread by startTargetRunnable; until then it is null and process-death
     * broadcasts are ignored.
     */
    private ActivityInfo targetInfo;

    // Background thread on which the target app gets started
    {
        HandlerThread ht = new HandlerThread(TAG);
        ht.start();
        // Created in an instance initializer, so the handler exists before onCreate; the thread
        // lives until onDestroy quits its looper.
        workerHandler = new Handler(ht.getLooper());
    }

    /**
     * Run while an ad is showing: it resolves the target activity and starts only the process
     * named in its ActivityInfo, so the process is already running when startTargetRunnable
     * launches the activity later.
     */
    private Runnable startProcessRunnable = new Runnable() {
        @Override
        public void run() {
            Intent receivedIntent = getIntent();

            Intent targetIntent = IntentUtils.extractTargetIntent(null, receivedIntent);

            // A missing target intent throws on the worker thread rather than finishing the
            // screen.
            if (targetIntent == null) {
                throw new RuntimeException("no target intent to launch");
            }

            // The start flag comes from the launching intent, falling back to DefaultValues when
            // the extra is absent.
            int startFlag = receivedIntent.getIntExtra(ExtraKeys.EXTRA_START_FLAG, DefaultValues.getDefaultStartFlag());

            ActivityInfo ai = PackageHelper.getInstance().resolveActivityInfo(targetIntent, 0);
            // If no activity resolves, there is no process name to start, so the screen simply
            // closes.
            if (ai == null) {
                Logger.warn(TAG, "startTargetProcesse activityinfo is null");
                finish();
                return;
            }

            Logger.info(TAG, "startTargetProcess: %s, %s, %d, %s, %s",
                    ai.packageName,
                    targetIntent,
                    startFlag,
                    IntentUtils.dumpExtras(targetIntent.getExtras()),
                    ai);

            PackageStateStore.INSTANCE.startProcess(ai.packageName, ai.processName, startFlag);
        }
    };

    /**
     * Launches the target activity with flags 0. Unlike startProcessRunnable, a null ActivityInfo
     * does not stop the launch; it only leaves targetInfo null for the crash receiver.
     */
    private Runnable startTargetRunnable = new Runnable() {
        @Override
        public void run() {
            Intent receivedIntent = getIntent();

            Intent targetIntent = IntentUtils.extractTargetIntent(null, receivedIntent);

            if (targetIntent == null) {
                throw new RuntimeException("no target intent to launch");
            }

            int startFlag = receivedIntent.getIntExtra(ExtraKeys.EXTRA_START_FLAG, DefaultValues.getDefaultStartFlag());

            targetInfo = PackageHelper.getInstance().resolveActivityInfo(targetIntent, 0);

            Logger.info(TAG, "startTarget: %s, %d, %s, %s",
                    targetIntent,
                    startFlag,
                    IntentUtils.dumpExtras(targetIntent.getExtras()),
                    targetInfo);

            PackageStateStore.INSTANCE.startActivity(targetIntent, 0);
        }
    };

    private BroadcastReceiver crashReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Drops broadcasts that arrive once the activity has been destroyed.
            if (isDestroyed()) {
                return;
            }

            String action = intent.getAction();
            if (BroadcastActions.ACTION_APP_CRASHED.equals(action)) {
                String pkgName = intent.getStringExtra(ExtraKeys.EXTRA_PACKAGE);

                // A crash broadcast carries one package name, and the screen closes only when it
                // matches the target package.
                if (targetPackage.equals(pkgName)) {
                    Logger.info(TAG, "onReceive and application is crashed: %s", pkgName);

                    finish();
                } else {
                    Logger.warn(TAG, "onReceive and application is crashed but no component");
                }
            } else if (BroadcastActions.ACTION_PROCESS_DIED.equals(action)) {

                // An events value of -1 marks a missing extra; together with a null package list,
                // it makes the broadcast be ignored.
                int events = intent.getIntExtra(ExtraKeys.EXTRA_EVENTS, -1);
                String processName = intent.getStringExtra(ExtraKeys.EXTRA_PROCESS_NAME);
                List<String> packages = intent.getStringArrayListExtra(ExtraKeys.EXTRA_PACKAGE);

                Logger.info(TAG, "onReceive and process is dead: %d, %s, %s (%s)",
                        events, processName, packages, targetInfo);

                if (events < 0 || packages == null) {
                    return;
                }

                // The screen closes only if the dead process hosts the target package and its name
                // equals the resolved target process. A second process of the same package with a
                // different name leaves the screen open.
                if (packages.contains(targetPackage) && targetInfo != null && targetInfo.processName.equals(processName)) {
                    Logger.info(TAG, "target package process is dead: %s", targetInfo);

                    if (!isDestroyed()) {
                        finish();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.info(TAG, "onCreate");

        setContentView(R.layout.activity_loading);

        loadingIndicator = findViewById(R.id.loading);
        TextView loadingText = findViewById(R.id.loading_text);
        statusView = findViewById(R.id.loading_status);

        loadingIndicator.show();

        Intent intent = getIntent();

        // Constructed on the main thread, so the handler is bound to the main looper.
        mainHandler = new Handler();

        startTime = System.currentTimeMillis();

        targetPackage = intent.getStringExtra(ExtraKeys.EXTRA_PACKAGE);
        String appName = getIntent().getStringExtra(ExtraKeys.EXTRA_APP_NAME);

        loadingText.setText(String.format(getString(R.string.plugin_is_loading), appName));

        loadingTextAnimator = JumpingBeans.with(loadingText).appendJumpingDots().build();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_APP_CRASHED);
        filter.addAction(BroadcastActions.ACTION_PROCESS_DIED);

        // Registered before any launch work starts so no crash is missed; it is unregistered in
        // onDestroy.
        registerReceiver(crashReceiver, filter);

        if (!AppBuildConfig.isFastLoading) {
            ((TextView)findViewById(R.id.gms_loading)).setText(R.string.loading_please_wait_long);
        }

        // There are three paths: a missing APK sends the user to MainActivity; GMS already present
        // goes straight to the ad; otherwise GMS is installed first, with one callback for success
        // and one for cancellation.
        if (!PackageHelper.getInstance().isApkAvailable(targetPackage, true)) {
            Logger.info(TAG, "apk file missing, forward to main activity");
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else if (GmsInstaller.areGmsPackagesInstalled(this)) {
            Logger.info(TAG, "GMS packages are installed");
            loadAd();
        } else {
            gmsTextAnimator = JumpingBeans.with(findViewById(R.id.gms_loading)).appendJumpingDots().build();

            ViewUtils.showView(statusView);

            Logger.info(TAG, "start install GMS");

            GmsInstaller.installGms(
                this,
                new Runnable() {
                    @Override
                    public void run() {
                        // View changes are posted to mainHandler, while loadAd is called on
                        // whichever thread runs this callback.
                        long costTime = System.currentTimeMillis() - startTime;
                        Logger.info(TAG, "finish install GMS, cost %d ms", costTime);
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                gmsTextAnimator.stopJumping();
                                ViewUtils.hideView(statusView);
                            }
                        });
                        loadAd();
                    }
                },
                new Runnable() {
                    @Override
                    public void run() {
                        Logger.info(TAG, "GMS installation is canceled");
                        finish();
                    }
                }
            );
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG, "onResume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen while no ad is shown closes it. When the ad activity pauses this
        // screen, adShowing keeps it alive so that onAdClosed can still launch the target.
        if (!isDestroyed() && !adShowing) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logger.info(TAG, "onDestroy");

        // Stops an install that is still running, so its callbacks cannot reach a destroyed
        // screen.
        GmsInstaller.cancelInstallGms();

        if (loadingTextAnimator != null) {
            loadingTextAnimator.stopJumping();
        }

        if (gmsTextAnimator != null) {
            gmsTextAnimator.stopJumping();
        }

        // Drops a launch that is still queued, so the target is not started after the loading
        // screen is gone.
        workerHandler.removeCallbacks(startTargetRunnable);
        // Ends the worker thread once what it is running is done.
        workerHandler.getLooper().quitSafely();

        unregisterReceiver(crashReceiver);
    }

    @Override
    public void onBackPressed() {
        // Removes a queued target launch before the default back handling finishes the screen.
        workerHandler.removeCallbacks(startTargetRunnable);
        super.onBackPressed();
    }

    private void loadAd() {
        AdsManager.INSTANCE.showInterstitial(this, new AdsManager.InterstitialAdCallback() {
            @Override
            public void onAdLoaded() {
                Logger.info(TAG, "onAdLoaded");

                adShowing = true;

                // Only the process is started here; the activity waits for onAdClosed.
                workerHandler.post(startProcessRunnable);
            }

            @Override
            public void onAdFailed() {
                Logger.info(TAG, "onAdFailedToLoad");
                // With no ad, the target activity is launched directly, without the separate
                // process start.
                workerHandler.post(startTargetRunnable);
            }

            @Override
            public void onAdClosed() {
                Logger.info(TAG, "onAdClose");
                adShowing = false;
                workerHandler.post(startTargetRunnable);
            }
        });
    }
}
