/*
 * Home screen for one game package. It launches the game through the plugin environment, manages
 * saved event settings, opens the account and RAM booster screens, and shows interstitial ads. A
 * game launch first checks that the game is installed on the device (otherwise a store dialog
 * appears) and whether a 64-bit host is needed. It then either starts the plugin copy or installs
 * that copy from the device APK behind a progress dialog. Event settings are edited in a dialog
 * that caps repeat count and speed for non-premium users. The dialog saves through
 * PluginEventController and refreshes EventListFragment. An interstitial loaded in onResume is
 * shown on back press before the activity finishes.
 */
package tap.unclege.autoclick.autotap;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;

import tap.unclege.autoclick.autotap.account.AccountManager;
import tap.unclege.autoclick.autotap.ads.AdsManager;
import tap.unclege.autoclick.autotap.ads.InterstitialAd;
import tap.unclege.autoclick.autotap.analytics.AppAnalytics;
import tap.unclege.autoclick.autotap.core.packages.PackageHelper;
import tap.unclege.autoclick.autotap.core.client.PluginInstaller;
import tap.unclege.autoclick.autotap.core.helper.ArchChecker;
import tap.unclege.autoclick.autotap.core.log.Logger;
import tap.unclege.autoclick.autotap.deeptown.R;
import tap.unclege.autoclick.autotap.event.EventRecordUtil;
import tap.unclege.autoclick.autotap.event.PluginEventController;
import tap.unclege.autoclick.autotap.fragment.eventlist.EventListFragment;
import tap.unclege.autoclick.autotap.process.RamBoosterActivity;
import tap.unclege.autoclick.autotap.util.GmsInstaller;
import tap.unclege.autoclick.autotap.util.PackageUtils;
import tap.unclege.autoclick.autotap.util.Preferences;
import tap.unclege.autoclick.autotap.util.UpgradeDialogs;
import tap.unclege.autoclick.autotap.util.iab.IabHelper;
import tap.unclege.autoclick.autotap.widget.Dialogs;
import tap.unclege.autoclick.autotap.widget.dialog.GooglePlayDialog;

public class MainActivity extends BaseActivity {
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Horizontal progress dialog that cannot be cancelled by the user. It is shown while the
     * plugin install runs, updated by onProgress, and cancelled on success or failure.
     */
    private ProgressDialog installDialog;
    /**
     * Created lazily by showGooglePlayDialog, and dismissed and cleared in onResume once the game
     * is found on the device.
     */
    private GooglePlayDialog googlePlayDialog;
    /**
     * Set when an interstitial loads and cleared when ads are removed; when it is non-null, back
     * press shows the ad before exiting.
     */
    private InterstitialAd interstitialAd;

    /**
     * Visible only on the first launch, as recorded in preferences.
     */
    @BindView(R.id.promptStart)
    TextView mPromptStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialised here so that AdsManager is ready before onResume loads an interstitial.
        AdsManager.INSTANCE.init();

        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);

        final String gameName = "Deep Town: Mining Factory";

        setTitle(String.format(getString(R.string.title_main), gameName));

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setCustomView(R.layout.actionbar);
            actionBar.setDisplayShowCustomEnabled(true);
        }

        // Configured once here and reused for every plugin install started by launchGameRunnable.
        installDialog = new ProgressDialog(this);

        installDialog.setTitle(R.string.message_prepare_game);
        installDialog.setCancelable(false);
        installDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // An intent with the "action_update" action only reloads the event list, by calling the
        // fragment's onResume, and skips the store check, the first-launch prompt and the ad load.
        if (getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals("action_update")) {
            EventListFragment eventFragment =
                    ((EventListFragment)getSupportFragmentManager().findFragmentById(R.id.frame_layout));
            eventFragment.onResume();
            return;
        }

        // Each resume checks again for the game, so the store dialog goes away once the user has
        // installed it.
        if (PackageUtils.isDeepTownInstalled(this, "com.rockbite.deeptown")) {
            if (googlePlayDialog != null) {
                googlePlayDialog.dismiss();
                googlePlayDialog = null;
            }
        } else {
            showGooglePlayDialog();
        }

        // The preference defaults to true and is set to false on the first read, so the prompt
        // appears once.
        if (Preferences.getBoolean(this, "pref_b_first_launch", true)) {
            mPromptStart.setVisibility(View.VISIBLE);
            Preferences.putBoolean(this, "pref_b_first_launch", false);
        } else {
            mPromptStart.setVisibility(View.GONE);
        }

        // A fresh interstitial is requested on each resume; on success it is kept, and a listener
        // clears it if ads are removed.
        AdsManager.INSTANCE.loadInterstitial("ca-app-pub-0000000000000000/0000000000", new InterstitialAd.InterstitialAdListener() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                MainActivity.this.interstitialAd = interstitialAd;

                AdsManager.INSTANCE.addAdsRemovedListener(new AdsManager.AdsRemovedListener() {
                    @Override
                    public void onAdsRemoved() {
                        MainActivity.this.interstitialAd = null;
                    }
                });
            }

            @Override
            public void onAdFailedToLoad() {
            }
        });
    }

    @OnClick(R.id.action_account)
    protected void navigateToAccount() {
        AccountManager.showAccount(this);
    }

    @OnClick(R.id.action_create_event)
    protected void navigateToCreateEvent() {

        // A non-premium user who already has one or more saved events gets the upgrade dialog
        // instead; a null or empty list always allows creation.
        List<EventRecordUtil.EventSetting> eventSettings =
                PluginEventController.getInstance(this).getAllEventSettings();
        boolean isPremium = IabHelper.getInstance(this).isPremium();

        if (eventSettings != null && eventSettings.size() > 0 && !isPremium) {
            UpgradeDialogs.showUpgradeDialog(this, UpgradeDialogs.UpgradeType.Event);
        } else {
            showEventDialog(EventRecordUtil.EventSetting.createEmpty(false));
        }
    }

    /**
     * The edit dialog for saveSetting: a new one from the create button, or a listed one from the
     * list's edit action.
     */
    public void showEventDialog(final EventRecordUtil.EventSetting saveSetting) {
        // Premium status is read once, when the dialog opens, and captured by every listener
        // below.
        final boolean isPremium = IabHelper.getInstance(this).isPremium();
        {
            Dialogs.ButtonStyleDialogBuilder builder = new Dialogs.ButtonStyleDialogBuilder(MainActivity.this);
            builder.setView(R.layout.event_edit_dialog);

            final AlertDialog dialog = builder.create();

            // The views are looked up in onShow because they exist only once the dialog is shown;
            // if any is missing, the dialog stays up without setup.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {
                    final EditText editEventName = dialog.findViewById(R.id.eventName);
                    final Spinner speedList = dialog.findViewById(R.id.speed);
                    final EditText editRepeat = dialog.findViewById(R.id.repeat);
                    TextView buttonOk = dialog.findViewById(R.id.buttonOk);
                    TextView buttonCancel = dialog.findViewById(R.id.buttonCancel);
                    if (editEventName == null || speedList == null ||
                        editRepeat == null || buttonOk == null ||
                        buttonCancel == null) {
                        return;
                    }

                    editEventName.setText(saveSetting.mProfileName);

                    // A repeat count of 0 means endless and is shown as the infinity symbol; the
                    // OK button turns that symbol back into 0.
                    if (saveSetting.mRepeatTimes == 0) {
                        editRepeat.setText(getText(R.string.infinity_symbol));
                    } else {
                        editRepeat.setText(Integer.toString(saveSetting.mRepeatTimes));
                    }

                    editRepeat.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) { }

                        @Override
                        public void afterTextChanged(Editable s) {
                            String string = s.toString();
                            // For non-premium users, empty text is ignored, and text that does not
                            // parse keeps the preset 100, so it passes. A value of 0 or above 100
                            // is replaced by "100" and opens the upgrade dialog. Example: typing
                            // 150 becomes 100. The replacement fires the watcher again with "100",
                            // which passes. The initial text is set before the watcher is attached
                            // and is not checked.
                            if (!isPremium && !string.equals("")) {
                                int repeatTimes = 100;
                                try {
                                    repeatTimes = Integer.parseInt(string);
                                } catch (NumberFormatException e) {
                                    // May throw an Exception when parsing a string
                                }
                                if (repeatTimes == 0 || repeatTimes > 100) {
                                    editRepeat.setText(Integer.toString(100));
                                    UpgradeDialogs.showUpgradeDialog(MainActivity.this, UpgradeDialogs.UpgradeType.Repeat);
                                }
                            }
                        }
                    });

                    // selectedIndex ends as the last index whose value equals the saved speed, or
                    // 0 if none matches.
                    final int[] speedOptions = getResources().getIntArray(R.array.ga_speed_options);
                    final List<Integer> options = new ArrayList<>();

                    int selectedIndex = 0;
                    for (int i = 0; i < speedOptions.length; i++) {
                        int speed = speedOptions[i];

                        if (speed == saveSetting.mForwardSpeed) {
                            selectedIndex = i;
                        }

                        options.add(speed);
                    }

                    // Both the closed and the open views label each speed with label_speed_format.
                    // In the dropdown, speeds above 4 are grayed out for non-premium users but
                    // remain selectable.
                    ArrayAdapter<Integer> optionAdapter =
                            new ArrayAdapter<Integer>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item) {
                                @Override
                                @NonNull
                                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                    TextView textView = (TextView) super.getView(position, convertView, parent);
                                    textView.setText(textView.getResources()
                                            .getString(R.string.label_speed_format, getItem(position)));
                                    return textView;
                                }

                                @Override
                                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                                    TextView dropDownView = (TextView) super.getDropDownView(position, convertView, parent);
                                    dropDownView.setText(dropDownView.getResources()
                                            .getString(R.string.label_speed_format, getItem(position)));
                                    if (!isPremium && getItem(position) > 4) {
                                        dropDownView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorDisabled));
                                    } else {
                                        dropDownView.setTextColor(ContextCompat.getColor(getContext(), R.color.textColorPrimary));
                                    }
                                    return dropDownView;
                                }
                            };
                    optionAdapter.addAll(options);
                    speedList.setAdapter(optionAdapter);
                    speedList.setSelection(selectedIndex);

                    speedList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            int speed = options.get(position);
                            // A non-premium choice above 4 opens the speed upgrade dialog.
                            if (!isPremium && speed > 4) {
                                int i = 0;
                                while (position < speedOptions.length) {
                                    if (speedOptions[i] == 4) {
                                        speedList.setSelection(i);
                                        break;
                                    }
                                    i++;
                                }
                                UpgradeDialogs.showUpgradeDialog(MainActivity.this, UpgradeDialogs.UpgradeType.Speed);
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) { }
                    });

                    buttonOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Empty text shows an error and keeps the dialog open. Otherwise the
                            // repeat count, name and speed are written into saveSetting, saved,
                            // the list is reloaded and the dialog is closed.
                            String repeatString = editRepeat.getText().toString();
                            if (repeatString.equals("")) {
                                editRepeat.setError(getString(R.string.error_repeat_empty));
                            } else {
                                if (repeatString.equals(getString(R.string.infinity_symbol))) {
                                    saveSetting.mRepeatTimes = 0;
                                } else {
                                    // A count that is no int, such as one too large, is refused
                                    // like an empty one.
                                    try {
                                        saveSetting.mRepeatTimes = Integer.parseInt(repeatString);
                                    } catch (NumberFormatException e) {
                                        editRepeat.setError(getString(R.string.error_repeat_empty));
                                        return;
                                    }
                                }
                                saveSetting.mProfileName = editEventName.getText().toString();

                                // The spinner position indexes options, which holds the speeds in
                                // the same order as speedOptions.
                                saveSetting.mForwardSpeed = options.get(speedList.getSelectedItemPosition());

                                PluginEventController.getInstance(getApplicationContext()).updateSettings(saveSetting);

                                EventListFragment eventFragment =
                                        ((EventListFragment)getSupportFragmentManager().findFragmentById(R.id.frame_layout));
                                // Calling the fragment's onResume directly makes the list reload,
                                // including the setting just saved.
                                eventFragment.onResume();

                                dialog .dismiss();
                            }
                        }
                    });

                    buttonCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Cancel leaves saveSetting untouched, because its fields are written
                            // only by the OK handler.
                            dialog.cancel();
                        }
                    });
                }
            });

            dialog.show();
        }
    }

    @OnClick(R.id.main_button)
    protected void startGame() {
        // The checks run in order: game on the device, the game's 64-bit need, then GMS's 64-bit
        // need. The first one that fails shows a prompt and stops the launch.
        if (!PackageUtils.isDeepTownInstalled(this, "com.rockbite.deeptown")) {
            Logger.error(TAG, "start game and need installation");
            showGooglePlayDialog();
            return;
        }

        // The plugin environment's record is preferred; the system package manager is the
        // fallback, and if neither knows the package the launch stops.
        ApplicationInfo applicationInfo = PackageHelper.getInstance().getApplicationInfo("com.rockbite.deeptown", 0);
        if (applicationInfo == null) {
            try {
                applicationInfo = getPackageManager().getApplicationInfo("com.rockbite.deeptown", 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, "no game package is found");
                return;
            }
        }

        if (ArchChecker.requires64Bit(applicationInfo.publicSourceDir)) {
            if (!GmsInstaller.isHost64Bit(this) && !GmsInstaller.isPluginHostInstalled(this)) {
                Logger.info(TAG, "need install 64 bits host (game need 64 bits host)");
                // A null continuation makes the prompt show the game-needs-64-bit text with a
                // plain cancel button.
                showHostInstallPrompt(null);
                return;
            }
        }

        if (GmsInstaller.gmsNeeds64BitHost()) {
            if (!GmsInstaller.isHost64Bit(this) && !GmsInstaller.isPluginHostInstalled(this)) {
                Logger.info(TAG, "need install 64 bits host (gms need 64 bits host)");
                // Here launchGameRunnable is handed to the prompt, which shows host-install text
                // with an install-later button.
                showHostInstallPrompt(launchGameRunnable);
                return;
            }
        }

        launchGameRunnable.run();
    }

    private void showGooglePlayDialog() {
        if (googlePlayDialog == null) {
            googlePlayDialog = new GooglePlayDialog();
        }

        // The same dialog instance is reused, and canShow decides whether it may be added again.
        // commitAllowingStateLoss lets the transaction go through even after the activity state
        // has been saved.
        if (googlePlayDialog.canShow() && getSupportFragmentManager() != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(googlePlayDialog, "gp");
            transaction.commitAllowingStateLoss();
        }
    }

    private void showHostInstallPrompt(Runnable runnable) {
        // The two labels are chosen together by whether a continuation is given, as traced in
        // startGame.
        UpgradeDialogs.showInstallConfirmDialog(
                this,
                runnable == null ?
                        getString(R.string.game_need_64_bits, "Deep Town: Mining Factory") :
                        getString(R.string.host_plugin_installation),
                runnable == null ?
                        getString(android.R.string.cancel) :
                        getString(R.string.button_upgrade_install_later),
                runnable);
    }

    /**
     * Starts the plugin copy if it is installed. Otherwise it installs the copy from the APK path
     * of the game installed on the device, then starts it and records the result in analytics. If
     * the device package is gone, the store dialog is shown instead.
     */
    private Runnable launchGameRunnable = new Runnable() {
            @Override
            public void run() {
                if (PackageHelper.getInstance().isInstalled("com.rockbite.deeptown")) {
                    Logger.info(TAG, "startApplication: %s", "com.rockbite.deeptown");
                    GmsInstaller.startApplication(MainActivity.this, "com.rockbite.deeptown");
                } else {
                    Logger.info(TAG, "install game plugin: %s", "com.rockbite.deeptown");

                    MainActivity.this.installDialog.show();

                    PackageManager pm = MainActivity.this.getPackageManager();
                    final PackageHelper pHelper = PackageHelper.getInstance();

                    PackageInfo packageInfo;
                    try {
                        packageInfo = pm.getPackageInfo("com.rockbite.deeptown", 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        Logger.error(TAG, "%s not installed!, go to google play", "com.rockbite.deeptown");
                        showGooglePlayDialog();
                        return;
                    }

                    pHelper.installPackage(
                            packageInfo.applicationInfo.publicSourceDir,
                            0,
                            new PluginInstaller.InstallListener() {
                                @Override
                                public void onProgress(String pkg, int progress) throws RemoteException {
                                    Logger.info(TAG, "install progress %d", progress);
                                    // The progress value from the installer is passed unchanged to
                                    // the dialog bar.
                                    installDialog.setProgress(progress);
                                }

                                @Override
                                public void onInstalled(String pkg) throws RemoteException {
                                    Logger.info(TAG, "install completed");

                                    installDialog.cancel();

                                    Logger.info(TAG, "startApplication: %s", "com.rockbite.deeptown");

                                    GmsInstaller.startApplication(MainActivity.this, "com.rockbite.deeptown");
                                    AppAnalytics.INSTANCE.trackAppInstalled("com.rockbite.deeptown");
                                }

                                @Override
                                public void onFailed(String pkg, int resultCode) throws RemoteException {
                                    Logger.info(TAG, "install failed");

                                    installDialog.cancel();

                                    AppAnalytics.INSTANCE.trackAppInstallFailed("com.rockbite.deeptown");
                                }
                            });
                }
            }
        };

    @Override
    public void onBackPressed() {
        // With no interstitial, back works as usual. With one, the ad is shown and the activity
        // finishes whether the ad closes or fails, so back always leaves the screen.
        if (interstitialAd == null) {
            super.onBackPressed();
        } else {
            interstitialAd.show(new InterstitialAd.InterstitialShowListener() {
                @Override
                public void onClosed() {
                    MainActivity.this.finish();
                }

                @Override
                public void onFailed() {
                    MainActivity.this.finish();
                }
            });
        }
    }

    @OnClick(R.id.speedup_button)
    protected void speedup() {
        RamBoosterActivity.launch(this);
    }
}
