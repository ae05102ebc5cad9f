/*
 * A splash screen that decides once, in onCreate, whether to start a GMS install, and then opens
 * MainActivity after a delay. The delay is scheduled in onResume and cancelled in onPause, so
 * leaving the screen stops the launch and coming back restarts the full delay. launchMainActivity
 * finishes the splash, so Back does not return to it.
 */
package tap.unclege.autoclick.autotap;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.util.GmsInstaller;
import tap.unclege.autoclick.autotap.util.Preferences;

public class SplashActivity extends BaseActivity {

    private static final String TAG = SplashActivity.class.getSimpleName();

    /**
     * The handler uses the main looper, so the launch runnable runs on the UI thread.
     */
    private Handler handler;
    private boolean firstLaunch;
    private Runnable launchRunnable = new Runnable() {
        @Override
        public void run() {
            launchMainActivity();
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        handler = new Handler(Looper.getMainLooper());

        // install gms
        boolean install_gms = false;

        // On a 32-bit device GMS is always installed. On a 64-bit device it is installed only when
        // the game is installed and either the plugin host is installed or a 64-bit plugin is
        // bundled.
        if (GmsInstaller.is64BitDevice()) {
            if (PackageHelper.getInstance().isPackageInstalled("com.rockbite.deeptown")) {
                if (GmsInstaller.isPluginHostInstalled(this) || GmsInstaller.isBit64PluginBundled(this)) {
                    Logger.debug(TAG, "start install GMS (64 bits)");
                    install_gms = true;
                } else {
                    Logger.debug(TAG, "not install GMS (no 64 bits plugin)");
                }
            } else {
                Logger.debug(TAG, "not install GMS (game is not installed)");
            }
        } else {
            Logger.debug(TAG, "start install GMS (32 bits)");
            install_gms = true;
        }

        if (install_gms) {
            GmsInstaller.installGms(this, null, null);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // A missing preference counts as a first launch. This file only reads the key, so the 3000
        // ms delay applies until other code stores false; after that the delay is 800 ms.
        firstLaunch = Preferences.getBoolean(this, "pref_b_first_launch", true);

        if (firstLaunch) {
            handler.postDelayed(launchRunnable, 3000);
        } else {
            handler.postDelayed(launchRunnable, 800);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Without this, the posted runnable could open MainActivity while the splash is in the
        // background.
        handler.removeCallbacks(launchRunnable);
    }

    private void launchMainActivity() {
        Intent toOpen = new Intent(this, MainActivity.class);
        startActivity(toOpen);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Finishing removes the splash from the back stack; the fade pair replaces the default
        // transition.
        finish();
    }

}
