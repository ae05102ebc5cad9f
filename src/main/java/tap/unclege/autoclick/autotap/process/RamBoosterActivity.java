/*
 * Full-screen activity that plays a rocket animation while memory is released, then shows the
 * resulting free memory. onCreate makes the window transparent and edge-to-edge, then pads the
 * content to keep it clear of the system bars. onResume starts the RocketAnimator after a 50 ms
 * delay. When the animator reports freed memory, memoryUpdater reads current memory, fills in the
 * percentage and available RAM, and fades in the result views. The screen closes from the close or
 * complete button, after an interstitial request from the see-ad button, or whenever it is paused.
 */
package tap.unclege.autoclick.autotap.process;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import java.util.Locale;

import tap.unclege.autoclick.autotap.ads.AdsManager;
import tap.unclege.autoclick.autotap.deeptown.R;

public class RamBoosterActivity extends Activity {
    private static final String TAG = RamBoosterActivity.class.getSimpleName();
    private Handler handler;
    private RocketAnimator rocketAnimator;

    public static void launch(Context context) {
        context.startActivity(createIntent(context));
    }

    /**
     * NEW_TASK allows starting from a non-activity context; EXCLUDE_FROM_RECENTS keeps the screen
     * out of the recent apps list.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, RamBoosterActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        return intent;
    }

    /**
     * The extra flags are ORed into the window flags; this activity passes 0.
     */
    private void applyWindowFlags(Activity activity, int extraFlags) {
        // From KitKat the window is translucent and laid out behind the system bars; from Lollipop
        // the translucent flags are swapped for transparent bar colours, with the window drawing
        // the bar backgrounds itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            Window window = activity.getWindow();
            int flags = extraFlags | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
            window.setFlags(flags, flags);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                        | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(Color.TRANSPARENT);
                window.setNavigationBarColor(Color.TRANSPARENT);
            }
        }
    }

    private int getStatusBarHeight(Context context) {
        int statusBarHeight = 0;
        // Looks up the platform's status bar height dimension; returns 0 when the resource is not
        // found.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    private int getNavigationBarHeight(Context context) {
        // A device with a hardware menu key is treated as having no on-screen navigation bar, so
        // the bottom padding is 0.
        boolean hasMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int navigationBarHeight = 0;
        if (resourceId > 0 && !hasMenuKey) {
            navigationBarHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return navigationBarHeight;
    }

    private View contentView;
    private View completeView;
    private View seeAdView;

    /**
     * Posted through handler after the memory release, so onDestroy can remove a pending run.
     */
    private Runnable memoryUpdater = new Runnable() {
        @Override
        public void run() {
            MemoryProbe mp = new MemoryProbe(RamBoosterActivity.this);
            ActivityManager.MemoryInfo memoryInfo = mp.getMemoryInfo();
            TextView percentText = findViewById(R.id.optimize_result);
            // Shows a whole percentage; e.g. 1.5 GB free out of 4 GB total shows "37".
            percentText.setText(String.format(Locale.US, "%d",
                    availablePercent(memoryInfo.availMem, memoryInfo.totalMem)));

            TextView availableText = findViewById(R.id.available_ram);
            availableText.setText(
                    getString(R.string.available_ram) + ": " + formatBytes(memoryInfo.availMem));

            // A single fade-in animation is shared by all three views, so they appear together.
            Animation fadeIn = AnimationUtils.loadAnimation(RamBoosterActivity.this, android.R.anim.fade_in);
            contentView.setVisibility(View.VISIBLE);
            contentView.startAnimation(fadeIn);

            completeView.setVisibility(View.VISIBLE);
            completeView.startAnimation(fadeIn);

            seeAdView.setVisibility(View.VISIBLE);
            seeAdView.startAnimation(fadeIn);
        }
    };

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // Window flags are applied before the content view is attached.
        applyWindowFlags(this, 0);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_ram_booster);

        contentView = findViewById(R.id.content);
        completeView = findViewById(R.id.completeSP);
        seeAdView = findViewById(R.id.seeADto);

        completeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        seeAdView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAd();
            }
        });

        handler = new Handler();
        rocketAnimator = new RocketAnimator(this, findViewById(R.id.window_root));
        // The container is padded only when the window is laid out under the system bars, keeping
        // the content clear of the status and navigation bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            findViewById(R.id.content_container).setPadding(
                    0,
                    getStatusBarHeight(this),
                    0,
                    getNavigationBarHeight(this));
        }

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        if (getIntent() == null) {
        }
    }

    private void showAd() {
        // Every outcome finishes the activity: ad loaded, failed or closed.
        AdsManager.INSTANCE.requestInterstitial(this, new AdsManager.InterstitialAdCallback() {
            @Override
            public void onAdLoaded() {
                finish();
            }

            @Override
            public void onAdFailed() {
                finish();
            }

            @Override
            public void onAdClosed() {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Starts the rocket 50 ms after resume; onMemoryFreed schedules memoryUpdater 50 ms later,
        // and onFinished does nothing, so results appear only through onMemoryFreed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                rocketAnimator.start(new RocketAnimator.AnimationCallback() {
                    @Override
                    public void onMemoryFreed(long freedMemory) {
                        handler.postDelayed(memoryUpdater, 50);
                    }

                    @Override
                    public void onFinished() {
                    }
                });
            }
        }, 50);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the screen finishes it, so the animation and results play again only on a new
        // launch.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes any pending result update, then stops the animator, which clears its tracker and
        // the root view's animation.
        handler.removeCallbacks(memoryUpdater);
        rocketAnimator.stop();
    }

    @Override
    public void finish() {
        // From Lollipop the activity's task is removed as well, not just the activity.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAndRemoveTask();
        } else {
            super.finish();
        }
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private int availablePercent(long available, long total) {
        // Truncates toward zero; e.g. 3 GB available of 8 GB gives 37.5, returned as 37.
        float percent = 100F * (((float) available) / total);
        return (int) percent;
    }

    /**
     * Uses 1024-based units: below 1024 in bytes, below 1 MiB as whole KB, then MB or GB with one
     * decimal; e.g. 1,610,612,736 bytes gives "1.5 GB".
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " bytes";
        } else if (bytes < 1024 * 1024) {
            return (bytes / 1024) + " KB";
        } else if (bytes < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1f", (bytes / 1024.f / 1024f)) + " MB";
        } else {
            return String.format(Locale.US, "%.1f", (bytes / 1024.f / 1024f / 1024f)) + " GB";
        }
    }
}
